package com.selnevan.ello;

import static com.sellalor.wificall.Messaging.*;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.ui.ConversationLists;
import com.selnevan.ello.ngn.NgnWorkerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * An SMS to the activated phone while its engine is stopped (its own JVM: activation does not register after the
 * unactivated runs of SmsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class StoppedEngineSmsTest {
    @After public void leave() {
        closeScreens();
        Activation.stopServers();
    }

    @Test public void anSmsWhileTheEngineIsStoppedStartsItAndIsStoredListedAndNotified() throws Exception {
        phone(true);
        Activation.activateAndRegister(app());
        Engine.getInstance().stop();
        settle(); // a service busy on its thread stops when it is done
        Activation.held.add(NgnWorkerService.class.getName());
        deliverSms("+15555550144", "Engine was off");
        Activation.await("the text stored", new Activation.Condition() {
            @Override
            public boolean met() {
                return sms().contains("1|+15555550144|Engine was off");
            }
        });
        assertTrue(Engine.getInstance().isStarted());
        runService(NgnWorkerService.class);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<String>();
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            shown.add(Shadows.shadowOf(n).getContentText().toString());
        }
        assertTrue(shown.toString(), shown.toString().contains("5555550144"));
        assertTrue(rows(open(ConversationLists.class)).contains("5555550144 Engine was off unread"));

        // Stopped again, two texts come before the engine has started: both are stored.
        Engine.getInstance().stop();
        settle();
        Activation.held.add(NgnEngineStartService.class.getName());
        deliverSms("+15555550155", "First while off");
        deliverSms("+15555550166", "Second while off");
        // the platform runs every start queued for the service before what its onCreate posted (the engine's start)
        NgnEngineStartService starting = Robolectric.buildService(NgnEngineStartService.class).get();
        starting.onCreate();
        int startId = 0;
        for (Intent start : Activation.heldStarts) {
            if (NgnEngineStartService.class.getName().equals(start.getComponent().getClassName())) {
                starting.onStartCommand(start, 0, ++startId);
            }
        }
        Activation.await("both texts stored", new Activation.Condition() {
            @Override
            public boolean met() {
                return sms().containsAll(Arrays.asList("1|+15555550155|First while off", "1|+15555550166|Second while off"));
            }
        });
    }
}
