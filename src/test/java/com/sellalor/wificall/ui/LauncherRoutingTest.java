/*
 * Drives the two launcher activities through Robolectric on a phone with a SIM inserted but no
 * activation, and checks where each one routes. The first test stops the shared engine before each
 * launcher is created, so that creating the launcher starts it and shows a dialog. The helper then
 * idles the main looper and checks that the dialog closed and that ServiceActivationStart was
 * started. engineTimeoutSet scans the shadow AlarmManager for the engine start timeout alarm. That
 * alarm must be scheduled while WiFiCallingLauncher waits and gone once it routes. The other tests
 * cover a full setup without a stopped engine, and the EXIT extra.
 */
package com.sellalor.wificall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import com.sellalor.wificall.Device;
import com.sellalor.wificall.activation.ui.ServiceActivationStart;
import com.selnevan.ello.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The two launchers on a fresh install (no activation yet); recovery pending: RecoveryTest. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRoutingTest {
    /**
     * Set fresh in setUp before each test; engineTimeoutSet reads its AlarmManager.
     */
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts from a device with a SIM inserted, and the launchers' routing is
        // checked only in that state.
        Device.insertSim(app);
    }

    @Test public void launchersWaitForTheEngineStateEventBeforeRouting() {
        // The engine is down, as after the app shut it (Utils.terminateApp): the launcher starts it.
        Engine.getInstance().stop();
        // Only create() runs, not setup(). The helper's assertions therefore see the launcher
        // still waiting until the helper idles the main looper.
        Activity messages = Robolectric.buildActivity(MessagesLauncher.class).create().get();
        assertWaitsThenOpensServiceActivation(messages);

        // Stopped again because the Messages launcher's check left the engine started (the helper
        // asserts isStarted). Without this, WiFiCallingLauncher would not have to start it afresh.
        Engine.getInstance().stop();
        Activity wifi = Robolectric.buildActivity(WiFiCallingLauncher.class).create().get();
        // Checked right after create, before the looper runs: the timeout alarm must already be
        // scheduled while the launcher waits.
        assertTrue(engineTimeoutSet());
        assertWaitsThenOpensServiceActivation(wifi);
        assertFalse("engine start timeout cancelled", engineTimeoutSet());
    }

    /**
     * Expects a launcher that has only been created, with the engine stopped beforehand. The order
     * matters: the started engine and the open dialog are checked first. idleMainLooper then
     * delivers the pending work, after which the dialog must be closed, the launcher finishing,
     * and its next started activity ServiceActivationStart.
     */
    private static void assertWaitsThenOpensServiceActivation(Activity launcher) {
        assertTrue(Engine.getInstance().isStarted());
        assertFalse("waits for the state event", launcher.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(launcher.isFinishing());
        assertEquals(ServiceActivationStart.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns true if any scheduled alarm's PendingIntent carries the engine-not-yet-started
     * action. Other alarms are ignored, and an empty schedule gives false.
     */
    private boolean engineTimeoutSet() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("com.selnevan.ello.ALARM_ENGINE_NOT_YET_STARTED".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return true;
        }
        return false;
    }

    @Test public void wifiCallingLauncherSendsAFreshInstallToServiceActivation() {
        // Unlike the first test, the engine is not stopped. setup() runs the whole
        // create-start-resume sequence, so the launcher has already finished and routed when get()
        // returns.
        Activity wifi = Robolectric.buildActivity(WiFiCallingLauncher.class).setup().get();
        assertTrue(wifi.isFinishing());
        Intent next = shadowOf(wifi).getNextStartedActivity();
        assertEquals(ServiceActivationStart.class.getName(), next.getComponent().getClassName());
        // The extra is read with a default of false, so this assert fails both when the launcher
        // omits start_dialer and when it sets it to false.
        assertTrue(next.getBooleanExtra("start_dialer", false));
    }

    @Test public void exitExtraClosesTheLaunchers() {
        // Both launchers get the same intent, and the loop asserts that each one finishes without
        // starting any other activity.
        Intent exit = new Intent().putExtra("EXIT", true);
        for (Class<? extends Activity> launcher : new Class[] {MessagesLauncher.class, WiFiCallingLauncher.class}) {
            Activity a = Robolectric.buildActivity(launcher, exit).setup().get();
            assertTrue(a.isFinishing());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }
}
