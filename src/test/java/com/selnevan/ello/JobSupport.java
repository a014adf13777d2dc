package com.selnevan.ello;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The platform's part in the job tests: alarms coming due, started services run, background work awaited. */
public final class JobSupport {
    private JobSupport() {}

    /** Fires the alarm the app set for the broadcast action, as the platform does when it comes due. */
    public static void fireAlarm(String action) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no alarm set for " + action);
    }

    /** Runs the service of that class that the app asked to start, as the platform would. */
    public static <T extends Service> T runStartedService(Class<T> type) {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                ShadowLooper.idleMainLooper();
                return service;
            }
        }
        fail("no start of " + type.getSimpleName());
        return null;
    }

    /** Waits (up to 30 s, for a loaded machine) for work on the app's own threads, running the main looper meanwhile. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
