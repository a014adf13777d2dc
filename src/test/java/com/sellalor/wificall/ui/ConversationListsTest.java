/*
 * Runs the conversation list screen the way a user would, against a phone set up before each test
 * with two saved contacts and two stored texts. One text comes from a saved contact and one from
 * an unsaved number, so rows differ in name and menu. Taps and long presses go to rows, menus and
 * tabs, and the test then reads the started intents, menu entries, rows and tab contents.
 * GroupMessaging tab 1 serves as People and tab 2 as Favorites. closeScreens after each test
 * leaves no screen open for the next.
 */
package com.sellalor.wificall.ui;

import static com.sellalor.wificall.Messaging.*;
import static com.sellalor.wificall.SettingsUi.click;
import static com.sellalor.wificall.SettingsUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.wificall.PhoneContacts;
import com.sellalor.wificall.R;
import com.selnevan.ello.ngn.NgnEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The conversation list as a user runs it: the stored conversations, its option menu, a row's long-press menu, the People and Favorites tabs, search. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListsTest {
    private ConversationLists lists;

    /**
     * Ann's number matches a saved contact, so her row shows her name; +15555550123 has no contact
     * and shows as digits without the +1. Bob is saved but has no conversation, which the People
     * and Favorites tests rely on.
     */
    @Before public void messages() {
        phone(true);
        PhoneContacts.install(app());
        PhoneContacts.add("Ann Lee", "+15555550177");
        PhoneContacts.add("Bob Stone", "+15555550188");
        storeSms("+15555550123", "Hello \uD83D\uDE00", 1);
        storeSms("+15555550177", "See you", 2);
        lists = open(ConversationLists.class);
    }

    @After public void leave() {
        closeScreens();
    }

    @Test public void storedConversationsAreListedNewestFirstAndOpenOnATap() {
        // Ann's conversation is row 0 and the unsaved number is row 1, each followed by its last
        // text.
        assertEquals(Arrays.asList("Ann Lee See you", "5555550123 Hello \uD83D\uDE00"), rows(lists));

        // Only the contact_info part of the row is tapped; entry 1 of bubbles() holds the stored
        // text, and the part before the first "|" is its body.
        click(row(1).findViewById(R.id.contact_info));

        ConversationDetailFragment conversation = openStarted(lists, ConversationDetailFragment.class);
        assertEquals("Hello \uD83D\uDE00", bubbles(conversation).get(1).split("\\|")[0]);
    }

    @Test public void anEmojiInTheLastMessageIsShownAsItsImage() {
        // The snippet is read as a Spanned because the emoji is drawn by an ImageSpan; one emoji
        // gives exactly one span, and its drawable must come from emo_1f600.
        Spanned snippet = (Spanned) ((TextView) row(1).findViewById(R.id.snipet)).getText();
        ImageSpan[] emoji = snippet.getSpans(0, snippet.length(), ImageSpan.class);
        assertEquals(1, emoji.length);
        assertEquals(R.drawable.emo_1f600, Shadows.shadowOf(emoji[0].getDrawable()).getCreatedFromResId());
    }

    @Test public void optionMenuOffersAddGroupOnlyWithGroupChat() {
        click(lists.findViewById(R.id.conversation_list_settings));
        assertEquals(Arrays.asList("Add contact", "Settings"), menu());
        choose("Settings");
        assertEquals(SettingsScreen.class.getName(), started().getComponent().getClassName());

        // Each key is the entry name plus the configuration-entry suffix; once these four flags
        // are on, the same menu also offers Add group.
        for (String key : new String[] {"GROUP_CHAT_SERVICE_SETTINGS_PREFS", "GROUP_CHAT_SERVICE_ENGMENU_PREFS",
                "CHAT_SERVICE_SETTING_PREFS", "CHAT_SERVICE_ENGMENU_PREFS"}) {
            NgnEngine.getInstance().getConfigurationService().putBoolean(key + ".com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
        }
        click(lists.findViewById(R.id.conversation_list_settings));
        assertEquals(Arrays.asList("Add contact", "Add group", "Settings"), menu());
        choose("Add group");
        assertEquals(AddGroupFragment.class.getName(), started().getComponent().getClassName());
        click(lists.findViewById(R.id.conversation_list_settings));
        choose("Add contact");
        // Add contact starts a platform insert intent rather than an app screen, so only its
        // action is checked.
        assertEquals(Intent.ACTION_INSERT, started().getAction());
    }

    @Test public void longPressFavouritesAContactAndTakesItBack() {
        // Row 0 is a saved contact, so its menu has contact details and a favourites entry; the
        // unsaved number in row 1 gets Add to contacts instead.
        row(0).findViewById(R.id.contact_info).performLongClick();
        assertEquals(Arrays.asList("View contact details", "Create shortcut", "Add to favorites"), menu());
        choose("Add to favorites");
        row(0).findViewById(R.id.contact_info).performLongClick();
        // The third entry switches between Add and Remove with the favourite state, so reading it
        // after each choice checks the toggle both ways.
        assertEquals("Remove from favorites", menu().get(2));
        choose("Remove from favorites");
        row(0).findViewById(R.id.contact_info).performLongClick();
        assertEquals("Add to favorites", menu().get(2));
    }

    @Test public void aPersonWithNoConversationYetOpensFromFavoritesAndPeopleAndCanBeTexted() throws Exception {
        // Bob has no conversation, so he is reached through People; making him a favourite puts
        // him under Favorites, and a tap there opens an empty conversation that must not finish at
        // once.
        person(GroupMessaging.tab(lists, 1), "Bob Stone").performLongClick();
        choose("Add to favorites");
        person(GroupMessaging.tab(lists, 2), "Bob Stone").performClick();
        ConversationDetailFragment empty = openStarted(lists, ConversationDetailFragment.class);
        assertFalse(empty.isFinishing());
        empty.getWindow().getDecorView().dispatchWindowFocusChanged(true); // as the platform does when it shows

        person(GroupMessaging.tab(lists, 1), "Bob Stone").performClick();
        ConversationDetailFragment conversation = openStarted(lists, ConversationDetailFragment.class);
        assertFalse(conversation.isFinishing());
        ((EditText) conversation.findViewById(R.id.editText)).setText("Hi Bob");
        click(conversation.findViewById(R.id.send_message));
        // The shadow SmsManager only records the send; firing its first sent PendingIntent with
        // RESULT_OK plays the success report, after which the text is stored with a leading 2 at
        // index 2 and Bob's conversation tops the list.
        Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0)
                .send(app(), Activity.RESULT_OK, null);
        settle();
        assertEquals("2|+15555550188|Hi Bob", sms().get(2));
        assertEquals("Bob Stone Hi Bob", rows(lists).get(0));
        person(GroupMessaging.tab(lists, 2), "Bob Stone").performLongClick();
        choose("Remove from favorites"); // the app's database outlives the test
    }

    @Test public void aPersonMadeFavouriteShowsUnderFavoritesAtOnceAndGoesWhenTakenBack() throws Exception {
        // settle() after each choice lets the Favorites adapter refresh, so the change shows
        // without reopening the screen.
        assertEquals(0, GroupMessaging.tab(lists, 2).getAdapter().getCount());
        person(GroupMessaging.tab(lists, 1), "Bob Stone").performLongClick();
        choose("Add to favorites");
        settle();
        assertEquals("Bob Stone", texts(GroupMessaging.row(GroupMessaging.tab(lists, 2), 0).findViewById(R.id.contact_name)));
        person(GroupMessaging.tab(lists, 1), "Bob Stone").performLongClick();
        choose("Remove from favorites");
        settle();
        assertEquals(0, GroupMessaging.tab(lists, 2).getAdapter().getCount());
    }

    @Test public void longPressMakesAHomeScreenShortcutThatOpensTheConversation() {
        row(1).findViewById(R.id.contact_info).performLongClick();
        // For a number with no contact the menu has no favourites entry, only adding to contacts
        // and the shortcut.
        assertEquals(Arrays.asList("Add to contacts", "Create shortcut"), menu());
        choose("Create shortcut");
        List<Intent> broadcasts = Shadows.shadowOf(app()).getBroadcastIntents();
        // The shortcut request is the last broadcast sent; its name is the number as shown in the
        // list.
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("5555550123", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // The inner EXTRA_SHORTCUT_INTENT is fed to HandleShortcut to prove it leads back to the
        // same conversation.
        HandleShortcut shortcut = open(HandleShortcut.class, (Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        ConversationDetailFragment conversation = openStarted(shortcut, ConversationDetailFragment.class);
        assertEquals("Hello \uD83D\uDE00", bubbles(conversation).get(1).split("\\|")[0]);
    }

    @Test public void searchFindsAContactByAnyWordOfItsNameAndOpensItsConversation() {
        SearchConversationFragment search = open(SearchConversationFragment.class,
                new Intent(app(), SearchConversationFragment.class).putExtra("getContact", false));
        // With no query the search lists contacts under letter headers; Ann's entry carries her
        // last text, Bob's has none.
        assertEquals(Arrays.asList("A", "Ann Lee|See you", "B", "Bob Stone"), found(search));

        ((EditText) search.getActionBar().getCustomView().findViewById(R.id.search_txt)).setText("lee");
        settle();
        // "lee" in lower case matches the second word of the name, and the matched name comes back
        // as two text parts.
        assertEquals(Arrays.asList("A", "Ann|Lee|See you"), found(search));

        ListView list = (ListView) search.findViewById(R.id.search_list);
        // Position 1 is Ann's row, just under the "A" header at 0.
        touch(list.getAdapter().getView(1, null, list).findViewById(R.id.contact_info));
        ConversationDetailFragment conversation = openStarted(search, ConversationDetailFragment.class);
        assertEquals("See you", bubbles(conversation).get(1).split("\\|")[0]);
    }

    /** The rows the search shows, without their time stamps. */
    private static List<String> found(SearchConversationFragment search) {
        ListView list = (ListView) search.findViewById(R.id.search_list);
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The pattern strips a leading run of digits, slashes, colons, spaces and the letters
            // a, p, m up to the first "|", the time stamp; e.g. "3:05 pm|Ann Lee|See you" becomes
            // "Ann Lee|See you", and headers are left as they are.
            found.add(texts(list.getAdapter().getView(i, null, list)).replaceFirst("^[0-9/:apm ]+\\|", ""));
        }
        return found;
    }

    /** The tappable part of the row showing that name. */
    private static View person(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View contact = GroupMessaging.row(list, i).findViewById(R.id.contact_info);
            // startsWith lets the row carry more text after the name; views with no contact_info,
            // such as headers, are skipped.
            if (contact != null && texts(contact).startsWith(name)) {
                return contact;
            }
        }
        // The failure lists the whole tab's text, so the message shows which names were there.
        throw new AssertionError("no " + name + " in " + texts(list));
    }

    private View row(int i) {
        ListView list = (ListView) lists.findViewById(R.id.conversation_list);
        // getView with no view to reuse builds a fresh row from the adapter's current data,
        // whether or not the ListView has laid it out.
        return list.getAdapter().getView(i, null, list);
    }

    private Intent started() {
        // Each call takes the next intent the list started, so successive checks see successive
        // screens.
        return Shadows.shadowOf(lists).getNextStartedActivity();
    }
}
