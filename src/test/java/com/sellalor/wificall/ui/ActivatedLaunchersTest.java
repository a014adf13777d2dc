package com.sellalor.wificall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sellalor.wificall.Activation;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ui.util.FeaturesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The launchers once activation is complete: the conversation lists, the Wi-Fi calling settings, or About with IP calling. */
@RunWith(RobolectricTestRunner.class)
public class ActivatedLaunchersTest {
    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void launchersOpenTheAppOnceActivated() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        Activation.activateAndRegister(app);

        assertEquals(ConversationLists.class.getName(), route(MessagesLauncher.class).getComponent().getClassName());
        assertEquals(WiFiCallingSettingsScreen.class.getName(), route(WiFiCallingLauncher.class).getComponent().getClassName());

        // The engine is down (the app shut it): the launcher starts it and routes on its state event.
        Engine.getInstance().stop();
        Intent lists = route(MessagesLauncher.class);
        assertTrue(Engine.getInstance().isStarted());
        assertEquals(ConversationLists.class.getName(), lists.getComponent().getClassName());

        // The operator grants Wi-Fi calling over LTE too (IP calling): its launcher opens About.
        Activation.server().setVoiceCallAccess(9);
        Activation.server().setVersion(2);
        Activation.fireAlarm(app, "com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER");
        Activation.await("IP calling on", new Activation.Condition() {
            @Override
            public boolean met() {
                return FeaturesUtil.isIPCallingEnabled();
            }
        });
        Intent about = route(WiFiCallingLauncher.class);
        assertEquals(AboutView.class.getName(), about.getComponent().getClassName());
        assertTrue(about.getBooleanExtra("isDefaultSMSApp", false));
    }

    /** The launcher started from the home screen; the screen it asks for once it finishes. */
    private static Intent route(Class<? extends Activity> launcher) {
        Activity a = Robolectric.buildActivity(launcher).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }
}
