/*
 * Checks that LocalNotificationService schedules alarms keyed by a notification id and shows a
 * notification when an alarm fires. When the notification is tapped, the service tells the game in
 * one of three states. start builds MainActivity and gets the service from the root injector;
 * pending reads back what AlarmManager still holds. A second service built on a fresh injector
 * shows that request codes carry on across instances.
 */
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
import java.util.Arrays;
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

    // "id requestCode message time" of the alarms that can still fire
    private List<String> pending() {
        List<String> result = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Cancelled alarms stay in the scheduled list, so only those whose PendingIntent is
            // still live count as pending.
            if (!shadowOf(alarm.operation).isCanceled()) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                // Request codes are given per notification id, and the trigger time is in
                // milliseconds.
                result.add(intent.getStringExtra("notification_id") + " " + shadowOf(alarm.operation).getRequestCode()
                        + " " + intent.getStringExtra("notification_message") + " " + alarm.getTriggerAtMs());
            }
        }
        return result;
    }

    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // The tap is delivered through the main looper, so it is idled before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(game.get()).getNextStartedActivity();
    }

    @Test
    public void tapOnTheNotificationTellsTheGame() throws Exception {
        // The time is in seconds; it becomes 2000000000000 ms as an alarm.
        service.scheduleNotification("feed", 2000000000, "Feed the baby", null, "scene=2");
        // Fires the alarm at once instead of waiting for its time.
        alarms.getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id matches the first request code, 1000.
        Notification notification = shadowOf(manager).getNotification(1000);
        assertEquals("Feed the baby", shadowOf(notification).getContentText());
        assertEquals("New Baby", shadowOf(notification).getContentTitle());

        // the game in the background, then on screen under the notification shade, then not running
        game.pause().stop().restart();
        Intent intent = tap(notification);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        game.newIntent(intent);
        game.resume().pause();
        game.newIntent(tap(notification));
        // A new activity built from the tap intent stands for a game that was not running.
        Robolectric.buildActivity(MainActivity.class, tap(notification)).setup();
        List<String> told = new ArrayList<>(NativeGame.CALLS);
        // Keeps only the tap reports from the game's call log.
        told.removeIf(call -> !call.startsWith("notificationTapped"));
        assertEquals(Arrays.asList("notificationTapped feed Feed the baby scene=2 " + LocalNotificationCallback.stateBackground,
                "notificationTapped feed Feed the baby scene=2 " + LocalNotificationCallback.stateActive,
                "notificationTapped feed Feed the baby scene=2 " + LocalNotificationCallback.stateInactive), told);
    }

    @Test
    public void schedulesReschedulesAndRemoves() {
        service.scheduleNotification("feed", 2000000000, "Feed the baby", null, "");
        service.scheduleNotification("bath", 2000000100, "Bath time", null, "");
        service.scheduleNotification("feed", 2000000200, "Feed again", null, "");
        // feed got 1000 and bath 1001; scheduling feed again keeps code 1000 but replaces its
        // message and time, for example 2000000200 seconds becoming 2000000200000 ms.
        assertEquals(Arrays.asList("bath 1001 Bath time 2000000100000", "feed 1000 Feed again 2000000200000"), pending());
        service.removeNotification("bath");
        // Removing an unknown id changes nothing.
        service.removeNotification("never");
        assertEquals(Arrays.asList("feed 1000 Feed again 2000000200000"), pending());

        // after a restart the counter goes on from where it was
        LocalNotificationService restarted = Guice.createInjector(b -> b.bind(Context.class).toInstance(game.get().getApplicationContext()))
                .getInstance(LocalNotificationService.class);
        restarted.setMainActivity(game.get());
        restarted.scheduleNotification("nap", 2000000300, "Nap", null, "");
        restarted.scheduleNotification("feed", 2000000400, "Feed at night", null, "");
        assertEquals(Arrays.asList("nap 1002 Nap 2000000300000", "feed 1000 Feed at night 2000000400000"), pending());
        // Cancels every pending alarm, including those the first instance scheduled.
        restarted.removeAllNotification();
        assertEquals(Arrays.asList(), pending());
    }
}
