/*
 * Tests recovery: the RecoveryOptionUI prompt that starts when the app's database is newer than
 * the app, what approving it deletes, how RecoveryService.doStart counts starts, and the start
 * that follows a recovery. setUp inserts a SIM and empties the started-activity queue, so each
 * check sees only what the test itself triggers. tearDown resets the two static flags on
 * RecoveryOptionUI, which would otherwise carry over into the next test. openAppDatabase mimics an
 * app start: it drops the helper singleton and queries through a freshly set-up provider, which
 * opens the database file again. assertPromptStarted consumes the next started intent, so two
 * calls check two separate starts.
 */
package com.sellalor.wificall.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;
import com.sellalor.wificall.AppRun;
import com.sellalor.wificall.Device;
import com.sellalor.wificall.R;
import com.sellalor.wificall.provider.KinetoAppProvider;
import com.sellalor.wificall.recovery.impl.RecoveryOptionUI;
import com.sellalor.wificall.recovery.impl.StartLogger;
import com.sellalor.wificall.recovery.impl.StartState;
import com.sellalor.wificall.ui.MessagesLauncher;
import com.sellalor.wificall.ui.WiFiCallingLauncher;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Recovery: the prompt when the app can't go on, what approving it does, and the start after it. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.insertSim(app);
        // The loop body is empty because getNextStartedActivity removes each intent as it returns
        // it, so the loop stops once the queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    @After public void tearDown() {
        RecoveryOptionUI.isRecoveryPending = false;
        RecoveryOptionUI.isRecoveryUIBackPress = false;
    }

    @Test public void aDatabaseFromANewerVersionAsksTheUserAndHoldsTheLaunchers() {
        openAppDatabase();
        // Opens the helper's file directly, without the helper, to raise its stored version one
        // above the one the app just wrote.
        SQLiteDatabase newer = SQLiteDatabase.openDatabase(app.getDatabasePath(SmartChatDatabaseHelper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        newer.setVersion(newer.getVersion() + 1);
        newer.close();
        // The second open meets the newer version, sets the pending flag and starts the prompt.
        openAppDatabase();
        assertTrue(RecoveryOptionUI.isRecoveryPending);
        assertPromptStarted();

        // While recovery is pending, the messages launcher starts the prompt again instead of
        // routing on.
        ActivityController<MessagesLauncher> messages = Robolectric.buildActivity(MessagesLauncher.class).setup();
        assertPromptStarted();
        assertNull("no routing while recovery is pending", shadowOf(messages.get()).getNextStartedActivity());
        // The Wi-Fi launcher finishes without starting anything.
        Activity wifi = Robolectric.buildActivity(WiFiCallingLauncher.class).setup().get();
        assertTrue(wifi.isFinishing());
        assertNull(shadowOf(wifi).getNextStartedActivity());

        ActivityController<RecoveryOptionUI> prompt = Robolectric.buildActivity(RecoveryOptionUI.class).setup();
        assertEquals(app.getString(R.string.recovery_dialog_title), ((TextView) prompt.get().findViewById(R.id.alert_title)).getText().toString());
        assertEquals(app.getString(R.string.recovery_dialog_alert), ((TextView) prompt.get().findViewById(R.id.alert_message)).getText().toString());
        // After back on the prompt, the launcher is paused and resumed and then finishes.
        prompt.get().onBackPressed();
        messages.pause().resume();
        assertTrue("back on the prompt closes the launcher", messages.get().isFinishing());
    }

    /** The app opens its database as on a start: a new helper through its provider. */
    private void openAppDatabase() {
        // Drops the cached helper, so the query below builds a new one that opens the file again.
        SmartChatDatabaseHelper.resetInstance();
        Robolectric.setupContentProvider(KinetoAppProvider.class, KinetoAppProvider.MY_AUTHORITY);
        // The cursor is closed at once; the query only serves to open the database.
        app.getContentResolver().query(Uri.parse("content://smart-chat/sms"), null, null, null, null).close();
    }

    private void assertPromptStarted() {
        // Takes the intent off the queue, so each call checks a start that has not been checked
        // before.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertNotNull("recovery prompt", prompt);
        assertEquals(RecoveryOptionUI.class.getName(), prompt.getComponent().getClassName());
    }

    @Test public void approvingThePromptWipesTheAppAndEndsIt() throws Exception {
        // The flag is set directly, so the prompt can be built without first making the database
        // newer.
        RecoveryOptionUI.isRecoveryPending = true;
        // Opening the database creates the file that the wipe must delete.
        openAppDatabase();
        final RecoveryOptionUI prompt = Robolectric.buildActivity(RecoveryOptionUI.class).setup().get();
        File cached = new File(app.getCacheDir(), "cached");
        // A file in the cache directory, which the wipe must remove.
        assertTrue(cached.createNewFile());
        File prefsDir = new File(app.getApplicationInfo().dataDir, "shared_prefs");
        // The configuration preferences must be deleted by the wipe, while the start-log
        // preferences next to them must stay.
        File config = new File(prefsDir, "com.ixvolia.ello.ngn.utils.NgnConfigurationEntry.xml");
        File startLog = new File(prefsDir, StartLogger.class.getName() + ".xml");
        assertTrue(config.exists() && startLog.exists() && app.getDatabasePath(SmartChatDatabaseHelper.DATABASE_NAME).exists());

        // Clicking OK ends the app, and exitStatusOf reports the status it ended with, which must
        // be 0.
        Integer status = AppRun.exitStatusOf(new Runnable() {
            public void run() { prompt.findViewById(R.id.ok_button).performClick(); }
        });

        assertEquals(Integer.valueOf(0), status);
        assertTrue(prompt.isFinishing());
        assertFalse(RecoveryOptionUI.isRecoveryPending);
        // Approving the prompt also starts RecoveryService.
        assertNotNull("recovery service marks the recovery", AppRun.nextStartedService(app, RecoveryService.class));
        assertFalse(app.getDatabasePath(SmartChatDatabaseHelper.DATABASE_NAME).exists());
        assertFalse(config.exists());
        assertTrue("the start log survives", startLog.exists());
        assertFalse(cached.exists());
    }

    @Test public void tenStartsWithinThreeMinutesAreAllowedTheNextAsksTheUser() {
        // The app's own start has been logged; nine more come.
        for (int i = 0; i < 9; i++) assertFalse(RecoveryService.doStart());
        assertTrue(RecoveryService.doStart());
        assertPromptStarted();
        // Once recovery has been triggered, the next start returns false.
        assertFalse("starts after the recovery count afresh", RecoveryService.doStart());

        List<StartState> old = new ArrayList<StartState>();
        // Each start time lies 1000 ms past the window, so all twenty fall outside it.
        long longAgo = System.currentTimeMillis() - StartLogger.MAX_START_INTERVAL_MS - 1000;
        for (int i = 0; i < 20; i++) old.add(new StartState(longAgo, StartState.State.START));
        StartLogger.saveStartLog(old);
        assertFalse("starts older than three minutes don't count", RecoveryService.doStart());
        // The stale entries are dropped, leaving only the start just made.
        assertEquals(1, StartLogger.getStartLog().size());
    }

    @Test public void theStartAfterARecoveryRelaunchesTheLauncher() {
        // A running RecoveryService is what marks this start as the one after a recovery.
        ActivityManager.RunningServiceInfo recovery = new ActivityManager.RunningServiceInfo();
        recovery.service = new ComponentName(app, RecoveryService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(recovery));

        // doStart returns false, relaunches MessagesLauncher and stops RecoveryService.
        assertFalse(RecoveryService.doStart());
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagesLauncher.class.getName(), launcher.getComponent().getClassName());
        assertEquals(RecoveryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
