/*
 * Receives an MMS with automatic retrieval switched off, then downloads it from its conversation
 * by tapping the download row. The flow runs through the shared GroupMessaging helpers: activated
 * sets up the phone, the MMS settings toggle turns auto-retrieve off, mmsFrom delivers the
 * message, and the conversation list opens ConversationDetailFragment. The first tap fails with a
 * toast because mobile data is off. After the shadow TelephonyManager reports data enabled for
 * subscription 1, a second tap shows the downloading state, and the test polls until the text and
 * picture appear. tearDown stops the servers Activation started, so none outlive a test.
 */
package com.sellalor.wificall.ui;

import static com.sellalor.wificall.ui.GroupMessaging.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

/** With automatic retrieval off an MMS waits as a notification; it downloads on a tap, over mobile data only. */
@RunWith(RobolectricTestRunner.class)
public class MmsDownloadTest {
    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void anMmsNotFetchedAtOnceDownloadsOnATapOverMobileData() throws Exception {
        Activity lists = activated(false);
        Activity settings = Activation.show(new Intent(RuntimeEnvironment.getApplication(), MMSSettingsScreen.class));
        // One click flips auto-retrieve off. It must happen before the MMS arrives, so that the
        // message waits for a tap instead of being fetched.
        Activation.click(settings, R.id.auto_retrieve_toggle);

        mmsFrom(BOB, "http://mmsc.polk.ims.test/m2", "Later", picture(64, 48), "+15555550100");
        ListView conversations = (ListView) lists.findViewById(R.id.conversation_list);
        row(conversations, 0).findViewById(R.id.contact_info).performClick();
        Activity conversation = Activation.startNext(ConversationDetailFragment.class);
        final ListView bubbles = (ListView) conversation.findViewById(R.id.conversation_list);
        // Row 1 of the bubble list is the message. The texts output is split on '|' further down,
        // so the two parts here are the label and the size.
        View download = row(bubbles, 1).findViewById(R.id.download_layout);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals("Download|1 KB", texts(download));

        download.performClick();
        // With mobile data still off, the tap only raises the failure toast, and the download row
        // stays available for another try.
        assertEquals(conversation.getString(R.string.mms_download_failed), ShadowToast.getTextOfLatestToast());

        // The user switches mobile data on (for the phone's one subscription).
        TelephonyManager phone = (TelephonyManager) conversation.getSystemService(Context.TELEPHONY_SERVICE);
        // Together, these three shadow settings make subscription 1 the default data subscription
        // and report its data as enabled.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(phone).setTelephonyManagerForSubscriptionId(1, phone);
        shadowOf(phone).setDataEnabled(true);
        // Fetched again so that the click goes to the view the list currently shows for row 1.
        download = row(bubbles, 1).findViewById(R.id.download_layout);
        download.performClick();
        // Only the label before the first '|' is compared with the downloading string; the size
        // part is not checked while downloading.
        assertEquals(conversation.getString(R.string.mms_downloading), texts(download).split("\\|")[0]);
        // The download completes asynchronously, so the test waits on a condition instead of
        // asserting at once. The condition is met when row 1's attachment text reads "Later".
        Activation.await("the MMS downloaded", new Activation.Condition() {
            @Override
            public boolean met() {
                return "Later".equals(texts(row(bubbles, 1).findViewById(R.id.attachment_text)));
            }
        });
        // A BitmapDrawable in the thumbnail shows that the 64 by 48 picture was decoded, not just
        // the text part.
        assertTrue(((ImageView) row(bubbles, 1).findViewById(R.id.attached_thumbnail)).getDrawable() instanceof BitmapDrawable);
    }
}
