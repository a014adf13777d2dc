/*
 * Exercises the recipient field of AdHocMessageFragment with two loaded contacts, Ann Lee and Bob
 * Stone. setUp installs the contacts, sets up the phone through Activation, opens the screen and
 * keeps its ContactsBubbleEditText in the field to. The type helper appends text and advances the
 * main looper 300 ms before the test asserts. Tests then read the bubbles back by name, along with
 * the transition label, toasts and dialogs. Some tests first change engine configuration limits,
 * and contactId looks names up in the engine's contact service.
 */
package com.sellalor.wificall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.PhoneContacts;
import com.sellalor.wificall.R;
import com.sellalor.wificall.SettingsUi;
import com.sellalor.wificall.ui.adhoc.data.AdHocContact;
import com.sellalor.wificall.ui.factory.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A new message's recipients: typed, searched and picked ones become bubbles; a duplicate, invalid text and one too many are refused. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageTest {
    private Application app;
    /**
     * Set anew by newMessage before each test; to is the recipient field found on it.
     */
    private AdHocMessageFragment screen;
    private ContactsBubbleEditText to;

    @Before public void newMessage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Two contacts with distinct numbers. Tests find them by name, and contactId fails with an
        // AssertionError if one is missing.
        PhoneContacts.installLoaded(app, "Ann Lee", "+15555550123", "Bob Stone", "+15555550199");
        Activation.phone(app);
        screen = (AdHocMessageFragment) Activation.show(new Intent(app, AdHocMessageFragment.class));
        to = (ContactsBubbleEditText) screen.findViewById(R.id.search_contact);
    }

    @Test public void typedSearchedAndPickedRecipientsBecomeBubbles() throws Exception {
        // A trailing comma ends the entry, so the typed number becomes a bubble whose name is the
        // number itself.
        type("5551234,");

        // No comma here: "stone" is a search. It matches only Bob Stone and lists him as the one
        // suggestion.
        type("stone");
        ListView suggestions = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(1, suggestions.getAdapter().getCount());
        // The suggestion's view is built from the adapter and its search_detail is clicked. Once
        // the looper runs, Bob Stone is added as a bubble.
        suggestions.getAdapter().getView(0, null, suggestions).findViewById(R.id.search_detail).performClick();
        ShadowLooper.idleMainLooper();

        Activation.click(screen, R.id.add_recipient);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The contact picker is answered with Ann Lee's contact URI, built from her id in the
        // engine's contact list.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId("Ann Lee"))));
        ShadowLooper.idleMainLooper();

        // Bubbles keep the order they were added in: typed, then searched, then picked.
        assertEquals(Arrays.asList("5551234", "Bob Stone", "Ann Lee"), bubbles());
        // With three recipients the label reads as MMS. With one, as in the duplicate test, it
        // reads as SMS.
        assertEquals(app.getString(R.string.transition_text_mms), SettingsUi.text(screen, R.id.transition_text_adhoc));
    }

    @Test public void aTypedNumberOfAContactWithTwoStaysTheRecipientsNumber() {
        // Finds Ann Lee's phone number list. The loop keeps the last match, and stays null if she
        // is absent, in which case the add below fails.
        List<NgnPhoneNumber> numbers = null;
        for (NgnContact contact : Engine.getInstance().getContactService().getObservableContacts().getList()) {
            numbers = contact.getDisplayName().equals("Ann Lee") ? contact.getPhoneNumbers() : numbers;
        }
        // Gives Ann a second number at index 1, which is removed again after typing.
        numbers.add(new NgnPhoneNumber(NgnPhoneNumber.PhoneType.WORK, "5555550777", null));
        type("5555550123,");
        numbers.remove(1); // the contact service outlives the test
        // Typing her first number keeps that exact number as the bubble's number, even though she
        // now has two.
        assertEquals("5555550123", ((AdHocContact) to.getObjects().get(0)).getContactNumber());
    }

    @Test public void theDefaultNumberDialogIsShownAgainAfterARotation() {
        // A separate controller is built, instead of using the screen from newMessage, so that it
        // can be recreated as a rotation would.
        ActivityController<AdHocMessageFragment> c = Robolectric.buildActivity(AdHocMessageFragment.class, new Intent(app, AdHocMessageFragment.class)).setup();
        DialogFactory.getDefaultCallingNumber(c.get(), contactId("Ann Lee"), Arrays.asList(new NgnPhoneNumber("5555550123")), "Ann Lee")
                .show(c.get().getSupportFragmentManager(), "default");
        // The dialog fragment is committed before recreate, so the fragment manager has it to
        // restore on the new activity.
        c.get().getSupportFragmentManager().executePendingTransactions();
        c.recreate();
        assertEquals("Ann Lee", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.contact_name)).getText().toString());
    }

    @Test public void aRecipientAddedTwiceIsRefusedWithAToast() {
        type("5551234,");
        // The second identical entry is refused. One bubble and the duplicate toast remain, and
        // the label stays SMS for the single recipient.
        type("5551234,");
        assertEquals(Arrays.asList("5551234"), bubbles());
        assertEquals(app.getString(R.string.str_duplicate_recipient), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.transition_text_sms), SettingsUi.text(screen, R.id.transition_text_adhoc));
    }

    @Test public void textThatIsNoRecipientShowsTheErrorAndNothingIsSent() {
        type("5551234,");
        // "nobody" matches no contact and is not a number, so no bubble is added and an error
        // dialog shows str_error_msg.
        type("nobody,");
        assertEquals(Arrays.asList("5551234"), bubbles());
        assertEquals(app.getString(R.string.str_error_msg), errorText());

        // After the error is dismissed, a send attempt must not go through: a dialog shows again,
        // the screen stays open and no activity is started.
        ShadowDialog.getLatestDialog().findViewById(R.id.default_ok).performClick();
        ((TextView) screen.findViewById(R.id.editText)).setText("hello");
        SettingsUi.click(screen.findViewById(R.id.send_message));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test public void noMoreRecipientsThanTheLimitAllows() {
        // The limit is written to the configuration service before typing, under the entry name
        // plus the class suffix; here it allows 3 recipients.
        Engine.getInstance().getConfigurationService()
                .putInt("ACTIVATION_MAX_GROUP_RECIPIENTS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 3);
        type("5550001,5550002,");
        assertTrue(screen.findViewById(R.id.add_recipient).isClickable());
        // Two more after two: 5550003 reaches the limit of 3 and 5550004 is dropped. The add
        // button then stops being clickable.
        type("5550003,5550004,");
        assertEquals(Arrays.asList("5550001", "5550002", "5550003"), bubbles());
        assertFalse(screen.findViewById(R.id.add_recipient).isClickable());

        // Deleting back into the last bubble offers its removal; after it another recipient may be added.
        to.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // The dialog opened by DEL lists a removal option. Item 0 removes the last bubble,
        // 5550003, leaving two.
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.number_list);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("5550001", "5550002"), bubbles());
        assertTrue(screen.findViewById(R.id.add_recipient).isClickable());
    }

    @Test public void aRefusedTextKeepsTheComposer() {
        // The number has 21 digits after the plus. Sending with it raises the max-digit toast, and
        // the typed text stays in the composer.
        to.addObject(new AdHocContact("Far Away", "+123456789012345678901", 0));
        TextView text = (TextView) screen.findViewById(R.id.editText);
        text.setText("hello");
        SettingsUi.click(screen.findViewById(R.id.send_message));
        assertEquals(app.getString(R.string.str_max_digit_crossed), ShadowToast.getTextOfLatestToast());
        assertEquals("hello", text.getText().toString());
    }

    @Test public void textPastedPastTheLimitIsCutBackToWhatWasTyped() {
        // The limit is 10 characters. "hello" is 5, and appending " and goodbye" (12) would make
        // 17, so the whole append is undone instead of being cut to 10.
        Engine.getInstance().getConfigurationService()
                .putInt("GENERAL_TEXT_LIMIT_PER_MESSAGE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 10);
        TextView text = (TextView) screen.findViewById(R.id.editText);
        text.setText("hello");
        text.append(" and goodbye");
        assertEquals("hello", text.getText().toString());
    }

    /**
     * The main looper is advanced 300 ms so that delayed processing of the entry has run before
     * the caller asserts.
     */
    private void type(String text) {
        to.append(text);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads the field's objects in order as AdHocContact names; a number typed without a contact
     * shows as its digits.
     */
    private List<String> bubbles() {
        List<String> names = new ArrayList<String>();
        for (Object recipient : to.getObjects()) {
            names.add(((AdHocContact) recipient).getContactName());
        }
        return names;
    }

    /**
     * Body text of the newest dialog. It throws if no dialog was shown or the dialog has no
     * body_text view.
     */
    private static String errorText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.body_text)).getText().toString();
    }

    /**
     * Linear search of the engine's contacts by display name. Returns the first match's id, or
     * throws AssertionError so that a wrong name fails the test clearly.
     */
    private static int contactId(String name) {
        for (NgnContact contact : Engine.getInstance().getContactService().getObservableContacts().getList()) {
            if (name.equals(contact.getDisplayName())) {
                return contact.getId();
            }
        }
        throw new AssertionError("no contact " + name);
    }
}
