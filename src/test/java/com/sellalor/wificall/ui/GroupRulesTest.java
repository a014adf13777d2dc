/*
 * Checks the save rules of the new-group form and of the group profile. The Done button is refused
 * when there are fewer than two members, when the name is already taken, or when another group has
 * the same members in any order. A refusal shows a dialog whose text starts with the rule's title,
 * and the screen stays open. newGroup opens the form by intent and adds members through picked,
 * which hands back numbers as the picker would. names and position find saved groups again in the
 * Groups tab. Saves last through the rest of a test, so each later step depends on the earlier
 * ones.
 */
package com.sellalor.wificall.ui;

import static com.sellalor.wificall.ui.GroupMessaging.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules a new group and a group's profile keep: a free name, two members at least, no second group of the same people. */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest {
    /**
     * The application shared by the helpers and assertions of each test.
     */
    private Application app;

    @Before public void phone() {
        app = RuntimeEnvironment.getApplication();
        // Only Activation.phone is called here, with no startServers, so this class has no @After.
        Activation.phone(app);
    }

    @Test public void aGroupNeedsAFreeNameTwoMembersAndPeopleNoNamedGroupHas() throws Exception {
        // With one member the form must refuse to save, whatever the name.
        Activity group = newGroup("Hikers", "5550101");
        Activation.click(group, R.id.done);
        assertRefused(group, R.string.add_group_alert_dialog_title_group_members);

        // A second number makes "Hikers" valid, and it is saved.
        picked(group, "5550102");
        Activation.click(group, R.id.done);
        assertTrue(group.isFinishing());

        // The same name with other people is refused for the name alone.
        group = newGroup("Hikers", "5550103", "5550104");
        Activation.click(group, R.id.done);
        assertRefused(group, R.string.add_group_alert_dialog_title_group_name);
        // A dialog's texts are joined by "|", so the title comes first and then the message.
        assertTrue(dialogTexts(), dialogTexts().startsWith("Group name in use|A group with this name already exists."));

        // These are Hikers' two numbers in reverse order, so member order does not make a new
        // group, and the message names the group that already has them.
        group = newGroup("Climbers", "5550102", "5550101");
        Activation.click(group, R.id.done);
        assertRefused(group, R.string.add_group_alert_dialog_title_duplicate_group);
        assertTrue(dialogTexts().contains(app.getString(R.string.add_group_alert_dialog_message_duplicate_group, "Hikers")));
    }

    @Test public void aMemberTakenOutBeforeSavingIsNotInTheGroup() throws Exception {
        Activity group = newGroup("Runners", "5550201", "5550202", "5550203");
        ListView members = (ListView) group.findViewById(android.R.id.list);
        // Removes the second picked member, 5550202, before the form is saved.
        row(members, 1).findViewById(R.id.delete_member).performClick();
        assertEquals(app.getString(R.string.group_member_count, 2), texts(group.findViewById(R.id.member_count)));
        Activation.click(group, R.id.done);
        assertTrue(group.isFinishing());

        // A tap on a row's photo opens that group's profile, found by name because list positions
        // are not fixed.
        row(groupsList(), position("Runners")).findViewById(R.id.photo).performClick();
        Activity profile = Activation.show(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
        // Only the two numbers that were kept are listed, in the order they were picked.
        assertEquals("5550201|5550203", texts(profile.findViewById(android.R.id.list)));
    }

    @Test public void theProfileRenamesTheGroupToAFreeNameAndDeletesIt() throws Exception {
        Activation.click(newGroup("Skiers", "5550301", "5550302"), R.id.done);
        Activation.click(newGroup("Divers", "5550303", "5550304"), R.id.done);

        // Renaming to the name of another saved group is refused just as it is on a new group.
        Activity profile = profile("Skiers");
        ((TextView) profile.findViewById(R.id.group_name)).setText("Divers");
        Activation.click(profile, R.id.done);
        assertRefused(profile, R.string.add_group_alert_dialog_title_group_name);
        // The refusal dialog is dismissed so the profile can be saved again.
        ShadowDialog.getLatestDialog().dismiss();
        ((TextView) profile.findViewById(R.id.group_name)).setText("Snow crew");
        Activation.click(profile, R.id.done);
        assertTrue(profile.isFinishing());
        assertTrue(names().contains("Snow crew"));
        // A rename replaces the old name and does not add a second group.
        assertFalse(names().contains("Skiers"));

        profile = profile("Divers");
        Activation.click(profile, R.id.delete_group);
        // Deleting asks for approval in a dialog, and nothing is removed until approve is tapped.
        ShadowDialog.getLatestDialog().findViewById(R.id.approve_button).performClick();
        assertTrue(profile.isFinishing());
        assertFalse(names().contains("Divers"));
    }

    /**
     * Returns the form still open with its name and members set, so each caller decides when to
     * tap Done.
     */
    private Activity newGroup(String name, String... numbers) throws Exception {
        Activity group = Activation.show(new Intent(app, AddGroupFragment.class));
        ((TextView) group.findViewById(R.id.group_name)).setText(name);
        for (String number : numbers) {
            picked(group, number);
        }
        return group;
    }

    /**
     * Taps the photo of the named group's row and shows the activity that tap started.
     */
    private Activity profile(String name) throws Exception {
        row(groupsList(), position(name)).findViewById(R.id.photo).performClick();
        return Activation.show(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
    }

    /**
     * A refusal keeps the screen open and shows a dialog that starts with the title string, and
     * the failure message shows the whole dialog.
     */
    private void assertRefused(Activity screen, int title) {
        assertFalse(screen.isFinishing());
        assertTrue(dialogTexts(), dialogTexts().startsWith(app.getString(title)));
    }

    /**
     * Reopens the lists on every call, so the names reflect the latest save, rename or delete.
     */
    private static List<String> names() throws Exception {
        ListView groups = groupsList();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            names.add(texts(row(groups, i).findViewById(R.id.contact_name)));
        }
        return names;
    }

    /**
     * Fails with every current name when the group is missing, rather than returning -1.
     */
    private static int position(String name) throws Exception {
        int i = names().indexOf(name);
        if (i < 0) {
            throw new AssertionError("no group " + name + " in " + names());
        }
        return i;
    }
}
