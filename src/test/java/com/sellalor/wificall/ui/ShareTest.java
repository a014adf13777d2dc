/*
 * Drives the app's share handling through Robolectric: each test builds an ACTION_SEND intent with
 * a stream Uri and checks the new-message screen, the toast or the finishing activity that
 * results. share() resolves the intent against the manifest and runs AdHocMessageFragment up to
 * visible unless it finishes in onCreate. assertPictureAndText() polls until the attachment
 * appears, then checks the thumbnail and the text. picture() writes a real 40 × 30 PNG into the
 * cache directory so the shown width can be matched. Activation.phone runs before each test and
 * Activation.stopServers after it.
 */
package com.sellalor.wificall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.sellalor.wificall.SettingsUi;
import com.selnevan.ello.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

/** Sharing from another app: a picture opens a new message with it; refusals as the app says. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Set in phone() before each test and used for resources, the cache directory and broadcasts.
     */
    private Application app;

    @Before public void phone() {
        app = RuntimeEnvironment.getApplication();
        Activation.phone(app);
    }

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aSharedPictureOpensANewMessageWithIt() throws Exception {
        // The sms_body extra carries the text expected in editTextAttach next to the picture.
        final Activity screen = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture()).putExtra("sms_body", "Look at this"));
        assertPictureAndText(screen);
        // Compared with the string resource rather than a literal, so the check follows the
        // resource.
        assertEquals(app.getString(R.string.transition_text_mms), SettingsUi.text(screen, R.id.transition_text_adhoc));
    }

    @Test public void aShareHandedToProcessSharedMmsOpensANewMessageWithTheEngineRunningOrStopped() throws Exception {
        Activation.activateAndRegister(app);
        // Runs the same share twice: first with the engine as activateAndRegister left it, then
        // after stopping it, so the share must open the message screen in both states.
        for (boolean stopped : new boolean[] {false, true}) {
            if (stopped) {
                Engine.getInstance().stop();
            }
            // Sent as an explicit broadcast to ProcessSharedMMS rather than through share(), so
            // the receiver path is exercised instead of activity resolution.
            app.sendBroadcast(new Intent(Intent.ACTION_SEND).setClass(app, ProcessSharedMMS.class).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, picture()).putExtra("sms_body", "Look at this"));
            assertPictureAndText(Activation.startNext(AdHocMessageFragment.class));
        }
    }

    @Test public void aShareWhileAnotherAppSendsTheMessagesIsTurnedAway() throws Exception {
        // Another package as the default SMS app is the condition under which the refusal is
        // expected.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        Activity screen = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(app.getCacheDir(), "none.png"))));
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.toast_ello_is_not_a_default_app), ShadowToast.getTextOfLatestToast());
    }

    @Test public void aSoundLargerThanAnMmsTakesIsRefused() throws Exception {
        File song = new File(app.getCacheDir(), "song.mp3");
        RandomAccessFile file = new RandomAccessFile(song, "rw");
        // setLength gives the file 307201 bytes without writing content; only its size matters
        // here.
        file.setLength(307201);
        file.close();
        Activity screen = share(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(song)));
        assertEquals(app.getString(R.string.toast_file_not_supported), ShadowToast.getTextOfLatestToast());
        // The attachment area staying GONE shows the sound was not attached after the toast.
        assertEquals(View.GONE, screen.findViewById(R.id.attachment_layout).getVisibility());
    }

    /**
     * Writes a 40 × 30 ARGB_8888 bitmap as PNG at quality 100 to beach.png, replacing any earlier
     * file of that name, and returns its file Uri.
     */
    private Uri picture() throws Exception {
        File picture = new File(app.getCacheDir(), "beach.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(picture);
    }

    private static void assertPictureAndText(final Activity screen) throws Exception {
        // Attaching may finish after the screen is shown, so this waits for the attachment layout
        // to become visible instead of checking at once.
        Activation.await("the picture attached", new Activation.Condition() {
            @Override
            public boolean met() {
                return screen.findViewById(R.id.attachment_layout).getVisibility() == View.VISIBLE;
            }
        });
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.attached_thumbnail)).getDrawable()).getBitmap();
        // Width 40 matches the bitmap picture() wrote, which ties the shown thumbnail to the
        // shared file.
        assertEquals(40, shown.getWidth());
        assertEquals("Look at this", SettingsUi.text(screen, R.id.editTextAttach));
    }

    /** The platform starts the app's activity that takes the share (one that finishes in onCreate goes no further). */
    private Activity share(Intent send) throws Exception {
        // Asks the package manager which manifest activity accepts the intent; a null result fails
        // with the intent in the message.
        ResolveInfo target = app.getPackageManager().resolveActivity(send, 0);
        assertNotNull("no activity takes " + send, target);
        send.setComponent(new ComponentName(app, target.activityInfo.name));
        // The intent now names the resolved component, and AdHocMessageFragment is built with it
        // and created.
        ActivityController<AdHocMessageFragment> screen = Robolectric.buildActivity(AdHocMessageFragment.class, send).create();
        // An activity that finished in onCreate is destroyed rather than started, as the platform
        // would take it no further.
        if (screen.get().isFinishing()) {
            screen.destroy();
        } else {
            screen.start().postCreate(null).resume().visible();
        }
        // Runs the work the activity posted to the main looper before handing it back.
        ShadowLooper.idleMainLooper();
        return screen.get();
    }
}
