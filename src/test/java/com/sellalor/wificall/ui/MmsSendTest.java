package com.sellalor.wificall.ui;

import static com.sellalor.wificall.ui.GroupMessaging.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A picture from the gallery attached in a conversation goes out as an MMS, shown sent. */
@RunWith(RobolectricTestRunner.class)
public class MmsSendTest {
    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aPictureChosenInAConversationIsSentAsAnMms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        activated(false);
        // The smsto: URI with BOB's number routes MessagesLauncher straight to BOB's conversation,
        // and startNext then opens it.
        Activation.show(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + BOB)).setClass(app, MessagesLauncher.class));
        Activity conversation = Activation.startNext(ConversationDetailFragment.class);

        Activation.click(conversation, R.id.share_button);
        choose("Choose picture");
        ShadowActivity.IntentForResult gallery = shadowOf(conversation).getNextStartedActivityForResult();
        // The gallery request is answered in place of a real picker, with an 80 by 60 PNG file as
        // the result data.
        shadowOf(conversation).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(pictureFile("lake.png", 80, 60)));
        // settle runs pending work so the attachment is in place before the caption is set and
        // send is clicked.
        settle();
        ((TextView) conversation.findViewById(R.id.editTextAttach)).setText("The lake");
        Activation.click(conversation, R.id.send_message);
        settle();
        ListView bubbles = (ListView) conversation.findViewById(R.id.conversation_list);
        // The caption comes first in the row's joined texts, followed by '|' and whatever else the
        // row shows.
        assertTrue(texts(row(bubbles, 1)).startsWith("The lake|"));
        assertTrue(((ImageView) row(bubbles, 1).findViewById(R.id.attached_thumbnail)).getDrawable() instanceof BitmapDrawable);
        assertEquals("bubble_mo_smsmms", bubbleState(row(bubbles, 1)));

        // msg_box 2 selects the sent box, so exactly one row means the send produced a single MMS.
        Cursor mms = app.getContentResolver().query(Uri.parse("content://mms"), null, "msg_box = 2", null, null);
        assertEquals(1, mms.getCount());
        mms.moveToFirst();
        Uri sent = Uri.parse("content://mms/" + mms.getLong(mms.getColumnIndex("_id")));
        mms.close();
        // Only address rows of type 151 are read. One matching row gives BOB followed by a single
        // '|'.
        assertEquals(BOB + "|", column(app, Uri.withAppendedPath(sent, "addr"), "address", "type = 151"));
        // Two parts in this order: a text part, then a JPEG image. So the PNG chosen from the
        // gallery is stored as JPEG.
        assertEquals("text/plain|image/jpeg|", column(app, Uri.withAppendedPath(sent, "part"), "ct", null));
    }

    /**
     * Runs the query and appends each row's value of the column followed by '|'. So n rows give n
     * separators, and no rows give an empty string. The cursor is closed before returning.
     */
    private static String column(Application app, Uri uri, String column, String selection) {
        Cursor rows = app.getContentResolver().query(uri, null, selection, null, null);
        StringBuilder values = new StringBuilder();
        while (rows.moveToNext()) {
            values.append(rows.getString(rows.getColumnIndex(column))).append('|');
        }
        rows.close();
        return values.toString();
    }
}
