package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.inject.Guice;
import com.privotec.mobile.services.di.DI;
import com.privotec.newbaby.MainActivity;
import com.privotec.stubs.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationServiceTest {

    private ActivityController<MainActivity> game;
    private LocalNotificationService service;
    private ShadowAlarmManager alarms;

    @Before
    public void start() {
        NativeGame.reset();
        game = Robolectric.buildActivity(MainActivity.class).setup();
        service = DI.getRootInjector().getInstance(LocalNotificationService.class);
        alarms = shadowOf((AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE));
    }

    // "id message at" for each scheduled alarm, in trigger order
    private List<String> scheduled() {
        List<String> result = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            result.add(intent.getStringExtra("notification_id") + " " + intent.getIntExtra("notification_id_numeric", 0)
                    + " " + intent.getStringExtra("notification_message") + " " + alarm.getTriggerAtMs());
        }
        return result;
    }

    @Test
    public void tapOnTheNotificationTellsTheGame() throws Exception {
        service.scheduleNotification("feed", 2000000000, "Feed the baby", null, "scene=2");
        alarms.getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Feed the baby", shadowOf(notification).getContentText());

        game.pause().stop();
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(game.get()).getNextStartedActivity();
        System.out.println(tap);
        game.newIntent(tap);
        System.out.println(NativeGame.CALLS);
    }

    @Test
    public void schedulesReschedulesAndRemoves() {
        service.scheduleNotification("feed", 2000000000, "Feed the baby", null, "");
        service.scheduleNotification("bath", 2000000100, "Bath time", null, "");
        service.scheduleNotification("feed", 2000000200, "Feed again", null, "");
        System.out.println(scheduled());
        service.removeNotification("bath");
        System.out.println(scheduled());
        LocalNotificationService restarted = Guice.createInjector(b -> b.bind(Context.class).toInstance(game.get().getApplicationContext()))
                .getInstance(LocalNotificationService.class);
        restarted.setMainActivity(game.get());
        restarted.scheduleNotification("nap", 2000000300, "Nap", null, "");
        System.out.println(scheduled());
        restarted.removeAllNotification();
        System.out.println(scheduled());
    }
}
