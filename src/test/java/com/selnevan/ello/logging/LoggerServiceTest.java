/*
 * Tests LoggerService, which writes the app's log lines to files and reacts to dialled codes sent
 * as ordered outgoing-call broadcasts. One test sends the log by mail as a zip, one toggles the
 * log level and stores it in the configuration, and one fills the two log files past the
 * configured size. The service is started only by the tests that need it, and the test thread
 * drains the logger's handler thread by hand before reading its output. The debuggable flag is set
 * on the application info because dialled codes act only in a debuggable build.
 */
package com.selnevan.ello.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.HandlerThread;
import com.sellalor.wificall.Device;
import com.sellalor.wificall.ui.ProcessOutgoingCall;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** LoggerService keeps the app's log in files; dialled codes send it and switch the level. */
@RunWith(RobolectricTestRunner.class)
public class LoggerServiceTest {
    /**
     * The file lines must contain this tag followed by "(".
     */
    private static final String TAG = "SmartChat:LoggerServiceTest";
    private Application app;
    /**
     * Stays null in the level test, which never starts the service, so tearDown destroys only a
     * started logger.
     */
    private ServiceController<LoggerService> logger;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.insertSim(app);
    }

    @After public void tearDown() {
        if (logger != null) logger.destroy();
    }

    private void startLogger() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        logger = Robolectric.buildService(LoggerService.class, new Intent(app, LoggerService.class)).create().startCommand(0, 1);
    }

    /** Lets the logger's thread write what it has been given. */
    private static void idleLogger() {
        // Finds the logger's thread by name among all live threads; with no such thread nothing is
        // drained.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.isAlive() && "SmartChat:LoggerService".equals(t.getName())) {
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
    }

    /** The user dials a number; the platform asks the app first (an ordered broadcast). */
    private String dial(String number) {
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // A one-element array so the anonymous receiver can hand back the final result data.
        final String[] result = new String[1];
        // The number is both the initial result data and what the final receiver reads: null means
        // an app receiver consumed the code and no call is placed, and the unchanged number means
        // the call goes ahead.
        app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { result[0] = getResultData(); }
        }, null, 0, number, null);
        // Runs the main looper so the ordered broadcast reaches every receiver and then the final
        // one.
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    @Test public void dialledCodeMailsTheLogWithEveryLineTheAppLogged() throws Exception {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        startLogger();
        KinLog.e(TAG, "an error line");
        KinLog.v(TAG, "a verbose line");

        assertEquals("the call is not placed", null, dial("##7363**"));
        // The mail is only started once the logger's thread has handled the request.
        idleLogger();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertNotNull("log mail", mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip's path comes from the stream extra; the log is the entry whose name ends in
        // "/log0.txt".
        String log = zipped(new File(zip.getPath()), "log0.txt");
        assertTrue(log, log.contains(TAG + "(") && log.contains("an error line") && log.contains("a verbose line"));
    }

    /**
     * Returns "" when no entry matches, so the caller's assertion fails with the log text as its
     * message.
     */
    private static String zipped(File zip, String name) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().endsWith("/" + name)) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return "";
        } finally {
            in.close();
        }
    }

    @Test public void dialledCodeSwitchesTheLogcatLevelAndStoresIt() {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Starts from DEBUG so the code's toggle is seen: DEBUG goes to WARN, shown as " RELEASE".
        KinLog.set_loglevel(KinLog.DEBUG);
        dial("##564**");
        assertEquals(KinLog.WARN, KinLog.get_loglevel());
        assertEquals(app.getString(com.sellalor.wificall.R.string.toast_logLevelSet) + " RELEASE", ShadowToast.getTextOfLatestToast());
        assertEquals(KinLog.WARN, Engine.getInstance().getConfigurationService().getInt("LOG_LEVEL_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0));
        // Clears earlier output so only the two lines below are counted: at WARN the info line is
        // dropped and the warning kept.
        ShadowLog.clear();
        KinLog.i(TAG, "info");
        KinLog.w(TAG, "warning");
        List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag(TAG);
        assertEquals(1, logcat.size());
        assertEquals("warning", logcat.get(0).msg);

        // A second dial toggles back from WARN to DEBUG.
        dial("##564**");
        assertEquals(KinLog.DEBUG, KinLog.get_loglevel());

        // Without the debuggable flag the code is not consumed: the result data stays the number
        // and the level stays DEBUG.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("a release build places the call", "##564**", dial("##564**"));
        assertEquals(KinLog.DEBUG, KinLog.get_loglevel());
    }

    @Test public void logRollsOverBetweenTwoFilesOfTheSetSize() throws Exception {
        Engine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.LOGSIZE, 3);
        startLogger();
        for (int i = 1; i <= 7; i++) KinLog.i(TAG, "line " + i);
        idleLogger();
        List<String> log0 = Files.readAllLines(new File(app.getFilesDir(), "log0.txt").toPath());
        List<String> log1 = Files.readAllLines(new File(app.getFilesDir(), "log1.txt").toPath());
        assertEquals(1, log0.size());
        assertTrue(log0.get(0).endsWith("line 7"));
        assertEquals(3, log1.size());
        assertTrue(log1.get(0).endsWith("line 4") && log1.get(2).endsWith("line 6"));
    }
}
