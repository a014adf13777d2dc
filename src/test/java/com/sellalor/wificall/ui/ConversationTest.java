/*
 * Runs single conversations end to end. Each test makes the phone the default SMS app or not,
 * stores a text, and opens the conversation through the list or another app's intent. It then
 * types, sends, long-presses bubbles or reads rows. A send completes only when the test fires the
 * sent PendingIntent the shadow SmsManager recorded. After that, sms() lists stored texts as a
 * leading number, the address and the body joined by "|". Limits are written straight into the
 * engine's configuration service.
 */
package com.sellalor.wificall.ui;

import static com.sellalor.wificall.Messaging.*;
import static com.sellalor.wificall.SettingsUi.click;
import static com.sellalor.wificall.SettingsUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.wificall.PhoneContacts;
import com.sellalor.wificall.R;
import com.sellalor.wificall.message.BaseDraftHelperService;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.provider.ProviderConstants.Call;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** One conversation as a user runs it: opened from other apps, texts typed, sent and their state shown. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    /**
     * Configuration keys are the entry name followed by this suffix, the same form
     * ConversationListsTest uses.
     */
    private static final String CFG = ".com.ixvolia.ello.ngn.utils.NgnConfigurationEntry";

    @After public void leave() {
        closeScreens();
    }

    @Test public void smsSendtoFromAnotherAppOpensTheConversationAndTheTextGoesOutAsSms() throws Exception {
        phone(true);
        storeSms("+15555550123", "Hello there", 1);

        // The smsto number has spaces and dashes, yet it opens the stored +15555550123
        // conversation, so formatting is ignored when matching.
        MessagesLauncher launcher = open(MessagesLauncher.class, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+1 555-555-0123")));
        ConversationDetailFragment conversation = openStarted(launcher, ConversationDetailFragment.class);
        assertEquals("Hello there", bubbles(conversation).get(1).split("\\|")[0]);
        type(conversation, "Hi back");
        click(conversation.findViewById(R.id.send_message));

        ShadowSmsManager.TextMultipartParams sent = Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15555550123", sent.getDestinationAddress());
        assertEquals(Arrays.asList("Hi back"), sent.getParts());
        // On send the composer empties and the new bubble at position 2 shows the sending state
        // until the sent intent fires.
        assertEquals("", text(conversation, R.id.editText));
        assertEquals("Hi back", bubbles(conversation).get(2).split("\\|")[0]);
        assertEquals("bubble_mo_smsmms_sending", bubbleState(conversation, 2));
        // RESULT_OK on the recorded intent plays the success report; settle lets the app store the
        // text with a leading 2 and redraw the bubble as plain outgoing.
        sent.getSentIntents().get(0).send(app(), Activity.RESULT_OK, null);
        settle();
        assertEquals(Arrays.asList("1|+15555550123|Hello there", "2|+15555550123|Hi back"), sms());
        assertEquals("bubble_mo_smsmms", bubbleState(conversation, 2));
    }

    @Test public void outsideTheDefaultSmsAppTheTextIsHandedToIt() {
        phone(false);
        storeSms("+15555550123", "Hello there", 1);
        ConversationDetailFragment conversation = openFirst();
        type(conversation, "Hi back");
        click(conversation.findViewById(R.id.send_message));
        Intent handed = Shadows.shadowOf(conversation).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, handed.getAction());
        // When another app is the default, the text is handed to com.android.messaging via SENDTO
        // with sms_body and the number without +1. Nothing new is stored.
        assertEquals("smsto:5555550123", handed.getDataString());
        assertEquals("com.android.messaging", handed.getPackage());
        assertEquals("Hi back", handed.getStringExtra("sms_body"));
        assertEquals(Arrays.asList("1|+15555550123|Hello there"), sms());
    }

    @Test public void anEmptyTextCannotBeSentAndTooLongTextsOrTooManyEmojiAreCut() {
        phone(true);
        storeSms("+15555550123", "Hello there", 1);
        // Limits of 10 characters and 2 emoji make the cutting visible with short inputs.
        NgnEngine.getInstance().getConfigurationService().putInt("GENERAL_TEXT_LIMIT_PER_MESSAGE" + CFG, 10);
        NgnEngine.getInstance().getConfigurationService().putInt("GENERAL_EMOTICONS_LIMIT_PER_MESSAGE" + CFG, 2);
        ConversationDetailFragment conversation = openFirst();
        type(conversation, "");
        // The send button follows the composer: disabled when empty, enabled after one character.
        assertFalse(conversation.findViewById(R.id.send_message).isEnabled());
        type(conversation, "H");
        assertTrue(conversation.findViewById(R.id.send_message).isEnabled());

        type(conversation, "0123456789");
        // Eleven characters exceed the limit of 10, so the earlier 10-character text is kept and a
        // toast names the limit.
        type(conversation, "0123456789A");
        assertEquals("0123456789", text(conversation, R.id.editText));
        assertEquals("A message can hold at most 10 characters", ShadowToast.getTextOfLatestToast());
        type(conversation, "\uD83D\uDE00\uD83D\uDE01");
        // Three emoji take only 6 chars, well under 10, so it is the emoji limit of 2 alone that
        // keeps the text at two emoji.
        type(conversation, "\uD83D\uDE00\uD83D\uDE01\uD83D\uDE02");
        assertEquals("\uD83D\uDE00\uD83D\uDE01", text(conversation, R.id.editText));
        assertEquals("A message can hold at most 2 emoticons", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aDraftComesBackWhenTheConversationIsOpenedAgain() throws Exception {
        phone(true);
        storeSms("+15555550123", "Hello there", 1);
        ConversationDetailFragment conversation = openFirst();
        type(conversation, "Unfinished");
        closeScreens();
        // The draft service is run after each step so the draft work that step queued is done
        // before the row and composer are checked.
        runService(BaseDraftHelperService.class);
        ConversationLists lists = open(ConversationLists.class);
        runService(BaseDraftHelperService.class);
        assertEquals(Arrays.asList("5555550123 Unfinished draft"), rows(lists));
        conversation = openFirst();
        runService(BaseDraftHelperService.class);
        assertEquals("Unfinished", text(conversation, R.id.editText));
    }

    @Test public void aBubbleCanBeCopiedAndALockedOneIsNotDeleted() {
        phone(true);
        storeSms("+15555550123", "Hello there", 1);
        ConversationDetailFragment conversation = openFirst();
        longPress(conversation, 1);
        // A received, unlocked bubble offers copy, lock and delete; once locked, the middle entry
        // reads Unlock.
        assertEquals(Arrays.asList("Copy text", "Lock", "Delete"), menu());
        choose("Copy text");
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello there", clip.getText().toString());

        longPress(conversation, 1);
        choose("Lock");
        assertEquals(View.VISIBLE, bubble(conversation, 1).findViewById(R.id.locked_indicator).getVisibility());
        longPress(conversation, 1);
        assertEquals(Arrays.asList("Copy text", "Unlock", "Delete"), menu());
        choose("Delete");
        // Deleting a locked bubble leaves the text stored. Only after Unlock does Delete remove
        // it, leaving sms() empty and the list with one empty entry.
        assertEquals(Arrays.asList("1|+15555550123|Hello there"), sms());
        longPress(conversation, 1);
        choose("Unlock");
        assertEquals(View.GONE, bubble(conversation, 1).findViewById(R.id.locked_indicator).getVisibility());
        longPress(conversation, 1);
        choose("Delete");
        assertEquals(Arrays.asList(), sms());
        assertEquals(Arrays.asList(""), bubbles(conversation));
    }

    @Test public void aTextThatFailsIsShownFailedAndCanBeSentAgain() throws Exception {
        phone(true);
        storeSms("+15555550123", "Hello there", 1);
        ConversationDetailFragment conversation = openFirst();
        type(conversation, "Hi back");
        click(conversation.findViewById(R.id.send_message));
        ShadowSmsManager.TextMultipartParams sent = Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // RESULT_ERROR_NO_SERVICE makes the send fail: the stored row's leading field becomes 5,
        // the bubble shows the error state and its menu gains Resend.
        sent.getSentIntents().get(0).send(app(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
        settle();
        assertEquals("5|+15555550123|Hi back", sms().get(1));
        assertEquals("bubble_mo_smsmms_error", bubbleState(conversation, 2));
        longPress(conversation, 2);
        assertEquals(Arrays.asList("Copy text", "Resend", "Lock", "Delete"), menu());
        choose("Resend");
        // Resend puts the failed text back in the composer instead of sending it at once. The next
        // send stores a new row with a leading 4, and no success report follows it.
        assertEquals("Hi back", text(conversation, R.id.editText));
        click(conversation.findViewById(R.id.send_message));
        assertEquals("4|+15555550123|Hi back", sms().get(2));
    }

    @Test public void theCallButtonOfASavedContactsConversationCallsTheContact() throws Exception {
        phone(true);
        // installLoaded supplies a saved contact for the number, which is what the call button
        // acts on; the tel URI drops the +1 as smsto does.
        PhoneContacts.installLoaded(app(), "Ann Lee", "+15555550177");
        storeSms("+15555550177", "Call me", 1);
        ConversationDetailFragment conversation = openFirst();
        touch(conversation.findViewById(R.id.cellular_call_layout));
        Intent call = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5555550177", call.getDataString());
    }

    @Test public void anAnsweredCallIsShownAsACallWithItsDuration() {
        phone(true);
        storeSms("+15555550123", "Hello there", 1);
        // A 65-second outgoing call to the same number is written to the app's call provider and
        // appears as bubble 2 after the stored text.
        ContentValues call = new ContentValues();
        call.put(Call.NUMBER, "+15555550123");
        call.put(Call.CALL_TYPE, Call.CallType.MO);
        call.put(Call.CALL_DURATION, 65);
        call.put(Call.CALL_START_TIMESTAMP, System.currentTimeMillis());
        app().getContentResolver().insert(Call.CONTENT_URI, call);
        View row = bubble(openFirst(), 2);
        // The row view already holds its text, so the call rows can be removed before the check,
        // leaving the provider without them.
        app().getContentResolver().delete(Call.CONTENT_URI, null, null);
        assertEquals(UIUtils.formatDuration(65), ((TextView) row.findViewById(R.id.duration)).getText().toString());
    }

    /**
     * Builds a fresh view for that position from the adapter; it need not be on screen.
     */
    private static View bubble(Activity conversation, int position) {
        ListView list = (ListView) conversation.findViewById(R.id.conversation_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static void longPress(Activity conversation, int position) {
        ListView list = (ListView) conversation.findViewById(R.id.conversation_list);
        // Unlike bubble(), the long press has to go to the child the ListView actually laid out,
        // so the position is turned into a child index by subtracting the first visible position.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.message_block).performLongClick();
        settle();
    }

    private ConversationDetailFragment openFirst() {
        ConversationLists lists = open(ConversationLists.class);
        ListView list = (ListView) lists.findViewById(R.id.conversation_list);
        // The first row is opened; each test here stores a single conversation.
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.contact_info));
        return openStarted(lists, ConversationDetailFragment.class);
    }

    private static void type(Activity conversation, String text) {
        EditText composer = (EditText) conversation.findViewById(R.id.editText);
        // The composer is touched before the text is set, as a tap would; settle lets any work the
        // change posted finish before the caller checks.
        touch(composer);
        composer.setText(text);
        settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
