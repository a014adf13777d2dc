package com.sellalor.wificall.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the group tests share: the groups list, the people picker, menus in dialogs, the texts on screen. */
final class GroupUi {
    private GroupUi() {}

    /**
     * The list of groups (GroupsConversationFragment). No screen of the app hosts it (the conversation list's tabs are
     * not in the program), so a bare activity does.
     */
    static ListView groupsList() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GroupsConversationFragment groups = new GroupsConversationFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, groups).commitNow();
        ShadowLooper.idleMainLooper();
        return groups.getListView();
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps + on a group's member list, picks the person of that name in the people picker and returns to the group. */
    static Activity pick(Activity group, String name) throws Exception {
        group.findViewById(R.id.add_member).performClick();
        ShadowActivity.IntentForResult request = shadowOf(group).getNextStartedActivityForResult();
        Activity picker = Activation.show(request.intent);
        ListView people = (ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            View row = row(people, i);
            if (texts(row).startsWith(name)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                shadowOf(group).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
                ShadowLooper.idleMainLooper();
                return picker;
            }
        }
        throw new AssertionError("no " + name + " in the people picker");
    }

    /** The person the people picker hands back, as it does when that person is tapped. */
    static void picked(Activity group, String number) {
        group.findViewById(R.id.add_member).performClick();
        ShadowActivity.IntentForResult request = shadowOf(group).getNextStartedActivityForResult();
        shadowOf(group).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("number", number));
        ShadowLooper.idleMainLooper();
    }

    /** The entries of the list in the dialog showing (the app's menus). */
    static List<String> menu() {
        ListView list = menuList();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(texts(row(list, i)));
        }
        return items;
    }

    static void choose(String item) {
        ListView list = menuList();
        int i = menu().indexOf(item);
        if (i < 0) {
            throw new AssertionError("no " + item + " in " + menu());
        }
        list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
        ShadowLooper.idleMainLooper();
    }

    private static ListView menuList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            return ((AlertDialog) dialog).getListView();
        }
        View list = dialog.findViewById(R.id.alert_dialog_list);
        return (ListView) (list != null ? list : dialog.findViewById(R.id.number_list));
    }

    /** The texts of the dialog showing, joined by "|". */
    static String dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The texts shown in the view and its children, joined by "|". */
    static String texts(View v) {
        StringBuilder text = new StringBuilder();
        texts(v, text);
        return text.toString();
    }

    private static void texts(View v, StringBuilder text) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            text.append(text.length() > 0 ? "|" : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }
}
