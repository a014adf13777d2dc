/*
 * Runs one user journey end to end: a phone activated with two contacts and discovery builds a
 * group from the settings menu, then the conversation lists are reopened and every tab is checked.
 * The test adds two members through the people picker, stars the group, answers the photo request
 * itself, and saves. It then checks the Groups row, the profile and a rename. Ann is added to the
 * favourites from People, and taps on People, Recents and Favorites must all open her
 * conversation. The GroupMessaging helpers act on the latest dialog, so each choose must follow
 * the click that opens its menu.
 */
package com.sellalor.wificall.ui;

import static com.sellalor.wificall.ui.GroupMessaging.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.Messaging;
import com.sellalor.wificall.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Creating a group: a name, members from the people picker, a photo and the favourite star; the group is listed under
 * the Groups tab of the conversation lists, beside the Recents, People and Favorites tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {
    /**
     * Stops the servers that activated started, so no test inherits a running one.
     */
    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aGroupMadeOfPickedPeopleWithPhotoAndStarIsListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With discovery on, activated waits until the engine's configuration marks discovery as
        // finished, so Ann and Bob are known when the lists come back.
        Activity lists = activated(true);

        // The settings button opens a menu dialog, and choose taps "Add group" in the latest
        // dialog shown.
        Activation.click(lists, R.id.conversation_list_settings);
        choose("Add group");
        // startNext takes the screen the menu choice started, which is the empty new-group form.
        Activity group = Activation.startNext(AddGroupFragment.class);
        ((TextView) group.findViewById(R.id.group_name)).setText("Hikers");
        pick(group, "Ann Lee");
        // Only the picker of the second pick is kept, because its list must already show Ann as a
        // member after the first pick.
        Activity picker = pick(group, "Bob Stone");
        // texts joins a row's views with "|", so this is Ann's name followed by the already-member
        // label.
        assertTrue(texts(picker.findViewById(android.R.id.list)).contains("Ann Lee|" + app.getString(R.string.already_group_member)));
        // The star set here is checked again in the profile, after the group has been saved and
        // reloaded.
        Activation.click(group, R.id.favorite);
        Activation.click(group, R.id.add_group_photo);
        choose("Choose picture");
        // Choosing a picture starts a request for a result rather than a plain activity, so the
        // shadow holds it for the test to answer.
        ShadowActivity.IntentForResult gallery = shadowOf(group).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The answer is RESULT_OK with a 96 by 96 bitmap under the "data" extra, which the group
        // screen must use as the photo.
        shadowOf(group).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        // Lets the work that handles the result run before the member count is read.
        ShadowLooper.idleMainLooper();
        // The member count is 2 (Ann and Bob), formatted through the same string resource the
        // screen uses.
        assertEquals(app.getString(R.string.group_member_count, 2), texts(group.findViewById(R.id.member_count)));
        Activation.click(group, R.id.done);
        // Done is accepted because the name is set and there are two members, so the form closes.
        assertTrue(group.isFinishing());

        // Gives Ann a stored SMS so that she has a conversation in Recents at position 0 later on.
        Messaging.storeSms(ANN, "See you", 1);

        Activation.show(new Intent(app, MessagesLauncher.class));
        // Relaunching through MessagesLauncher gives a fresh ConversationLists, so the new group
        // is read back from storage.
        lists = Activation.startNext(ConversationLists.class);
        assertEquals("Recents|People|Favorites|Groups", texts(lists.findViewById(R.id.conversation_list_tabs)));
        // tab clicks the fourth tab, asserts that the pager moved to it and returns that page's
        // list.
        ListView groups = tab(lists, 3);
        assertEquals("Hikers", texts(row(groups, 0)));
        ImageView photo = (ImageView) row(groups, 0).findViewById(R.id.photo);
        // A BitmapDrawable means the row shows the picked picture, not a resource icon.
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        // The long press on the row's contact info opens the row menu that holds "View group
        // profile".
        row(groups, 0).findViewById(R.id.contact_info).performLongClick();
        choose("View group profile");
        Activity profile = Activation.startNext(GroupProfileFragment.class);
        // The favourite icon is the ic_favorite resource, which proves the star from the form was
        // saved.
        assertEquals(R.drawable.ic_favorite, shadowOf(((ImageView) profile.findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId());
        assertTrue(profile.findViewById(R.id.add_group_photo).getBackground() instanceof BitmapDrawable);
        ListView members = (ListView) profile.findViewById(android.R.id.list);
        // The members appear in the order they were picked, each as name and formatted number.
        assertEquals(Arrays.asList("Ann Lee|(555) 555-0123", "Bob Stone|(555) 555-0199"),
                Arrays.asList(texts(row(members, 0)), texts(row(members, 1))));
        ((TextView) profile.findViewById(R.id.group_name)).setText("Walkers");
        // The rename is saved here, and it is checked at 96 after the lists are reopened.
        Activation.click(profile, R.id.done);

        ListView people = tab(lists, 1);
        // The test expects Ann at position 1 of the People tab.
        assertEquals("Ann Lee", texts(row(people, 1).findViewById(R.id.contact_name)));
        row(people, 1).findViewById(R.id.contact_info).performLongClick();
        // Adding Ann to the favourites from the long-press menu is what puts her at row 0 of
        // Favorites at 100.
        choose("Add to favorites");
        row(people, 1).findViewById(R.id.contact_info).performClick();
        assertEquals("Ann Lee", opened(ConversationDetailFragment.class).getIntent().getStringExtra("contact_name"));
        row(tab(lists, 0), 0).findViewById(R.id.contact_info).performClick();
        // Recents row 0 opens Ann because of the SMS stored at 65.
        assertEquals("Ann Lee", opened(ConversationDetailFragment.class).getIntent().getStringExtra("contact_name"));

        Activation.show(new Intent(app, MessagesLauncher.class));
        lists = Activation.startNext(ConversationLists.class);
        assertEquals("Walkers", texts(row(tab(lists, 3), 0).findViewById(R.id.contact_name)));
        row(tab(lists, 3), 0).findViewById(R.id.contact_info).performClick();
        // A group row opens GroupConversationDetailFragment, not the single-person conversation
        // screen.
        opened(GroupConversationDetailFragment.class);
        ListView favorites = tab(lists, 2);
        assertEquals("Ann Lee", texts(row(favorites, 0).findViewById(R.id.contact_name)));
        row(favorites, 0).findViewById(R.id.contact_info).performClick();
        assertEquals("Ann Lee", opened(ConversationDetailFragment.class).getIntent().getStringExtra("contact_name"));
    }

    /** The conversation a tap on a row started, its window given the focus as the platform does when it shows. */
    private static Activity opened(Class<? extends Activity> screen) throws Exception {
        // The tapped row started the screen, so startNext only brings it up and hands it over.
        Activity conversation = Activation.startNext(screen);
        // Any work the screen does on gaining focus has run before the caller reads its intent.
        conversation.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        return conversation;
    }
}
