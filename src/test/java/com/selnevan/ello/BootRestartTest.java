/*
 * Checks that a boot broadcast starts NativeService only once the app is activated, and that the
 * app-restart alarm action brings a stopped Engine back. setUp inserts a SIM and empties
 * Robolectric's queue of started services, and the boot test empties it again after activation.
 * That way AppRun.nextStartedService sees only the starts caused by the broadcast under test.
 */
package com.selnevan.ello;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.sellalor.wificall.Activation;
import com.sellalor.wificall.AppRun;
import com.sellalor.wificall.Device;
import com.selnevan.ello.logging.LoggerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** After boot NativeService comes up once the app is set up (activated); the restart alarm brings a stopped engine back. */
@RunWith(RobolectricTestRunner.class)
public class BootRestartTest {
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.insertSim(app);
        // getNextStartedService removes each start it returns, so the empty loop drains the queue.
        while (shadowOf(app).getNextStartedService() != null) { }
    }

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void bootStartsNativeServiceOnceTheAppIsSetUp() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Before activation the boot broadcast must produce no NativeService start.
        assertNull("not set up yet: boot starts nothing", AppRun.nextStartedService(app, NativeService.class));

        Activation.activateAndRegister(app);
        while (shadowOf(app).getNextStartedService() != null) { }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent nativeService = AppRun.nextStartedService(app, NativeService.class);
        assertNotNull(nativeService);
        // The start must say it came from boot through its boot_complete extra.
        assertTrue(nativeService.getBooleanExtra("boot_complete", false));
        // Running that start with startId 1 must in turn start LoggerService.
        Robolectric.buildService(NativeService.class, nativeService).create().startCommand(0, 1);
        assertNotNull(AppRun.nextStartedService(app, LoggerService.class));
    }

    @Test public void restartAlarmStartsAStoppedEngine() {
        Engine.getInstance().stop();
        assertFalse(Engine.getInstance().isStarted());
        // The action is broadcast directly, so no scheduled alarm is needed for this test.
        app.sendBroadcast(new Intent("com.selnevan.ello.ALARM_APP_RESTART_TIMER"));
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.getInstance().isStarted());
        assertNotNull("the started engine runs NativeService", AppRun.nextStartedService(app, NativeService.class));
    }
}
