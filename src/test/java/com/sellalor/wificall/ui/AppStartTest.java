/*
 * Drives a fresh install from SIM insertion to the first launch, checking each hand-off in turn.
 * First the engine reports both start phases and broadcasts a started state event. Then the
 * NativeService it asked for is created and run by hand, so that it in turn asks for the logger
 * service. Last, the app's own launch intent opens MessagesLauncher, which finishes and forwards
 * to service activation with the start_dialer flag set.
 */
package com.sellalor.wificall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.sellalor.wificall.AppRun;
import com.sellalor.wificall.Device;
import com.sellalor.wificall.activation.ui.ServiceActivationStart;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.logging.LoggerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A fresh install starts: the engine comes up in two phases, NativeService runs, the launcher opens service activation. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void freshInstallStartsTheEngineAndOpensServiceActivation() {
        Application app = RuntimeEnvironment.getApplication();
        Device.insertSim(app);

        assertTrue(Engine.getInstance().isPhase1Started() && Engine.getInstance().isPhase2Started());
        // The state event is looked for across every broadcast sent so far, since other broadcasts
        // may come before or after it; only one whose started extra is true counts.
        boolean stateEvent = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            stateEvent |= NativeService.ACTION_STATE_EVENT.equals(sent.getAction()) && sent.getBooleanExtra("started", false);
        }
        assertTrue("engine state event sent", stateEvent);

        Intent nativeService = AppRun.nextStartedService(app, NativeService.class);
        assertNotNull("engine starts NativeService", nativeService);
        // Robolectric does not run a started service by itself, so the service is built from the
        // very intent the engine used and given one start command, which is what makes it ask for
        // the logger.
        Robolectric.buildService(NativeService.class, nativeService).create().startCommand(0, 1);
        assertNotNull("NativeService starts the logger", AppRun.nextStartedService(app, LoggerService.class));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent comes from the package manager, so this is the launcher as the home
        // screen would open it, not a chosen class.
        Activity launcher = Robolectric.buildActivity(MessagesLauncher.class, launch).setup().get();
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ServiceActivationStart.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("start_dialer", false));
    }
}
