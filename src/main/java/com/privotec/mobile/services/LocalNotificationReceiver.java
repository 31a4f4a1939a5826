package com.privotec.mobile.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/*
 * Receives the alarms LocalNotificationService sets and posts their notification with the scheduled
 * message. Tapping it opens the application's launcher activity with the alarm's extras, from which
 * the activity tells the native game which notification was tapped.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "local_notifications";

	@Override
	public void onReceive(Context context, Intent intent) {
		// This value is both the notification id and the request code, so alarms with different
		// ids keep separate tap intents; a missing extra gives 0.
		int uniqueId = intent.getIntExtra("notification_id_numeric", 0);
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());

		// the running activity gets the tap through onNewIntent, else the application starts
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity reads notification_id, notification_message and extra_params from these
		// copied extras.
		launch.putExtras(intent);
		launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A pending intent with the same request code gets these extras in place of its old ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context, uniqueId, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName,
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(appName)
				.setContentText(intent.getStringExtra("notification_message"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// Posting with the same id replaces a notification that is still shown.
		manager.notify(uniqueId, builder.build());
	}
}
