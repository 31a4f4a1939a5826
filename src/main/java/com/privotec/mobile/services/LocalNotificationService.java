/*
 * Schedules and cancels alarm-driven notifications. Each caller string id is mapped to a numeric
 * request code, which is stored in UserDataService under the "LocalNotification_" prefix. Codes
 * start at 1000, and the next one is persisted under maxUniqueId and reloaded by setMainActivity.
 * setMainActivity must run first because it also supplies the Context for intents and
 * AlarmManager. Scheduling an id again reuses its code, so the matching PendingIntent gets the new
 * extras through FLAG_UPDATE_CURRENT and its alarm is replaced.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

@Singleton
public class LocalNotificationService {

	/**
	 * removeAllNotification finds notification entries by this prefix among all user data keys.
	 */
	private static String mUserDataPrefix = "LocalNotification_";

	public static String getUserDataPrefix () {
		return mUserDataPrefix;
	}

	// main activity instance
	private Activity mMainActivity;
	
	//the user data service
	@Inject
	private UserDataService mUserDataService;
	
	//next unique id, used as the pending intent request code
	private int mNextUniqueId = -1;
	
	/**
	 * Loads the counter only while it is still negative, that is, once. A missing stored value
	 * starts numbering at 1000, and a non-numeric one makes parseInt throw.
	 */
	private void checkNextUniqueId ()
	{
		if (mNextUniqueId < 0) {
			String uniqueIdStr = mUserDataService.get(mUserDataPrefix + "maxUniqueId");
			if (uniqueIdStr != null)
				mNextUniqueId = Integer.parseInt (uniqueIdStr);
			else
				mNextUniqueId = 1000;
		}
	}

	/**
	 * Stores the counter only when it grows, so lowering it in memory never overwrites a higher
	 * stored value.
	 */
	private void setNextUniqueId(int nextUniqueId)
	{
		if (nextUniqueId > mNextUniqueId) {
			mUserDataService.put (mUserDataPrefix + "maxUniqueId", Integer.toString(nextUniqueId));
			mUserDataService.save();
		}
		mNextUniqueId = nextUniqueId;
	}
	
	public void setMainActivity(Activity mainActivity) {
		mMainActivity = mainActivity;
		checkNextUniqueId ();
	}
	
	/**
	 * timestamp is in seconds since the epoch. It is cast to long before multiplying by 1000
	 * because any value above 2,147,483 would overflow int milliseconds.
	 */
	public void scheduleNotification(String notificationId, int timestamp , String message, String soundFile,String userData) {
		int uniqueIdNumeric;
		
		//get existing notification id if available
		String uniqueIdStr = mUserDataService.get(mUserDataPrefix + notificationId);
		// A new id takes the current counter value, which is saved before the counter advances by
		// one.
		if (uniqueIdStr == null) {
			mUserDataService.put(mUserDataPrefix + notificationId, Integer.toString(mNextUniqueId));
			mUserDataService.save();
			uniqueIdNumeric = mNextUniqueId;
			setNextUniqueId (mNextUniqueId + 1);
		} else
			uniqueIdNumeric = Integer.parseInt(uniqueIdStr);

		//add notification
		Intent intent = new Intent(mMainActivity.getBaseContext(), LocalNotificationReceiver.class);
		intent.putExtra("notification_id_numeric", uniqueIdNumeric);
		intent.putExtra("notification_id", notificationId);
		intent.putExtra("notification_message", message);
		intent.putExtra("notification_sound",soundFile);
		intent.putExtra("extra_params",userData);
		// The request code tells PendingIntents apart, so each notification id keeps its own
		// alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mMainActivity.getBaseContext(),
				uniqueIdNumeric, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) mMainActivity.getBaseContext().getSystemService(Activity.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		am.set( AlarmManager.RTC_WAKEUP, (long)timestamp*1000, pendingIntent);
	}
	
	/**
	 * Drops the id mapping, then looks up the PendingIntent with FLAG_NO_CREATE, which returns
	 * null instead of creating one when none matches. Only a match is cancelled, and an unknown id
	 * does nothing.
	 */
	public void removeNotification(String notificationId) {
		//get existing notification id if available
		String uniqueIdStr = mUserDataService.get(mUserDataPrefix + notificationId);
		if (uniqueIdStr != null) {
			//remove the notification and update the user data
			mUserDataService.remove(mUserDataPrefix + notificationId);
			int uniqueIdNumeric = Integer.parseInt(uniqueIdStr);
			
			//cancel alarm
			Intent intent = new Intent(mMainActivity.getBaseContext(), LocalNotificationReceiver.class);
			// Intent matching ignores extras, so a bare intent to the same receiver with the same
			// request code finds the scheduled one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mMainActivity.getApplicationContext(),
					uniqueIdNumeric, intent, PendingIntent.FLAG_NO_CREATE);
			if (pendingIntent != null) {
				pendingIntent.cancel();
			}
			
		}
	}
	public void removeAllNotification()
	{
		//Remove all notification
		Map<String, Object> mapData = mUserDataService.getAll();
		if(mapData!=null)
		{
			for(String key : mapData.keySet())
			{
				// Only keys strictly longer than the prefix qualify, and the remainder after the
				// prefix is passed on as the notification id.
				if(key.length() > mUserDataPrefix.length() &&  key.substring(0,mUserDataPrefix.length()).compareTo( mUserDataPrefix)== 0)
				{
					removeNotification(key.substring(mUserDataPrefix.length()));
				}
				
			}
		}
		
	}
	
	
}
