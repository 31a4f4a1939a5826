/*
 * Singleton entry point for analytics. start picks the Flurry or the Google provider once and
 * starts it with mainActivity, so setMainActivity should be called first. Each logging, timing and
 * view method forwards to the chosen provider, and the call is silently dropped while no provider
 * is set, that is, before start or after stop. The FLURRY_* fields are shared event, parameter and
 * value name strings; none of them is read inside this class. stop ends the provider and clears
 * it, so a later start can choose again.
 */
package com.privotec.mobile.services;

import android.app.Activity;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Singleton
public class AnalyticsService {
	public static String FLURRY_PARAM_PAGE_NUMBER = "Page Number";
    public static String FLURRY_EVENT_OWN_ADS_BUTTON_CLICKED = "Own Ads Button Clicked";
    public static String FLURRY_EVENT_TIMEZONE = "TimeZone";
    public static String FLURRY_EVENT_TIMEZONE_US = "TimeZoneUS";
    public static String FLURRY_PARAM_AD_IMAGE_NAME = "Ad Image Name";
    public static String FLURRY_PARAM_ZONE = "Zone";

	public static String FLURRY_EVENT_APPLICATION_SHELF_APP_STORE = "Application Shelf - Open App Store";
	public static String FLURRY_EVENT_APPLICATION_SHELF_INSTALLED = "Application Shelf - Open Installed App";
	public static String FLURRY_PARAM_APP_NUMBER = "App Number";
	public static String FLURRY_PARAM_APP_NAME = "App Name";
	
	//playing with money
	public static String FLURRY_EVENT_TOTAL_INAPP_PURCHASE = "Total In-App Purchase";
	public static String FLURRY_EVENT_ON_PURCHASE = "On Purchase";
	public static String FLURRY_EVENT_INAPP_PURCHASE_PREFIX = "In-App Purchase";
	public static String FLURRY_EVENT_MULTIPLE_PURCHASE = "Multiple Purchase";
	public static String FLURRY_EVENT_INSTALLED_APPS_NUM = "Number Of Installed Apps";
	public static String FLURRY_PARAM_INAPP_ACTION = "Action";
	// How many times the game was activated.
	public static String FLURRY_PARAM_NUM_SESSION_ACTIVATION = "Game Session Number";
	public static String FLURRY_PARAM_SESSION_DURATION = "Session duration";
	public static String FLURRY_PARAM_LOCAL_TIME = "Local Time";
	
	// Session with purchase > time interval between two purchases
	public static String FLURRY_PARAM_TIME_DIFF_PURCHASES = "Time Diff Between purchases";
	
	public static String FLURRY_EVENT_SCENE_NAME_PREFIX = "Scene Name";
	public static String FLURRY_EVENT_SCENE_DURATION = "Scene Duration";
	public static String FLURRY_PARAM_GAME_DURATION = "Game duration";
	
	
	//App rater event
	public static String FLURRY_EVENT_APP_RATER_GOOGLE = "App Rater Google Play"; 
	public static String FLURRY_EVENT_APP_RATER_AMAZON = "App Rater Amzon"; 
	
	public static String FLURRY_VALUE_CANCELED_NO_INTERNET = "Canceled - no Internet connection";
	public static String FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE = "Purchase completed successfully - after purchase request";
	public static String FLURRY_VALUE_PURCHASE_COMPLETED_SUCCESSFUL = "Purchase completed successfully";
	public static String FLURRY_VALUE_PURCHASE_COMPLETED_ALREADY_ENTITLED = "Purchase already entitled";
	public static String FLURRY_VALUE_PURCHASE_INVALID_SKU = "Purchase failed due to invalid SKU";
	public static String FLURRY_VALUE_PURCHASE_FAILED = "Purchase failed";
	public static String FLURRY_VALUE_BILLING_NOT_SUPPORTED = "Google Play billing not supported";
	
	//Exit Dialog
	public static String FLURRY_EVENT_BACK_PRESSED = "Back Pressed";
	public static String FLURRY_PARAM_OPERATION_TYPE = "Operation Type";
	public static String FLURRY_VALUE_SHOW_EXIT_DIALOG = "show exit dialog";
	public static String FLURRY_VALUE_START_BOOKSHELF = "start bookshelf";
	public static String FLURRY_VALUE_HIDE_EXIT_DIALOG = "hide exit dialog";
	
	public static String FLURRY_EVENT_EXIT_DIALOG_YES = "exit dialog - user pressed yes";
	public static String FLURRY_EVENT_EXIT_DIALOG_NO = "exit dialog - user pressed no";
	public static String FLURRY_EVENT_EXIT_ON_SECOND_BACK = "exit - user pressed back twice";
	
	
	//Screen Resolution
	public static String FLURRY_EVENT_SCREEN_RESOLUTION = "Screen Resolution";
	public static String FLURRY_PARAM_SCREEN_WIDTH = "Screen width";
	public static String FLURRY_PARAM_SCREEN_HEIGHT = "Screen height";

	
	//Device Info
	public static String FLURRY_EVENT_DEVICE_INFO = "Device Info";
	public static String FLURRY_PARAM_DEVICE_IDIOM = "Device Idiom";
	public static String FLURRY_PARAM_DEVICE_MODEL = "Device Model";
	public static String FLURRY_PARAM_DEVICE_SYSTEM_VERSION = "System Version";	
	public static String FLURRY_VALUE_DEVICE_IDIOM_TABLET = "Tablet";
	public static String FLURRY_VALUE_DEVICE_IDIOM_MINI_TABLET = "Mini Tablet";
	public static String FLURRY_VALUE_DEVICE_IDIOM_PHONE = "Phone";
	
	//Mute Alert
	public static String FLURRY_EVENT_MUTE_ALERT = "Mute Pop-up Button Clicked";
	public static String FLURRY_PARAM_MUTE_ALERT_BUTTON = "Button Name";
	public static String FLURRY_VALUE_MUTE_ALERT_BUTTON_OK = "Ok";
	public static String FLURRY_VALUE_MUTE_ALERT_BUTTON_DONT_SHOW_AGAIN = "Don't Show Again";
	
	@Inject
	ApplicationService applicationService;
	
	Activity mainActivity;
	
	/**
	 * Null until start and again after stop; every forwarding method checks it before use.
	 */
	private IAnalyticsInterface analytics = null;

	public void setMainActivity(Activity mainActivityIn) {
		mainActivity = mainActivityIn;
	}
	
	public void start(final String key, final boolean flurry)
	{
		// A second start while a provider is active is ignored, even if it passes a different key
		// or provider flag.
		if (analytics == null)	{
			if (flurry)	{
				analytics = new AnalyticsFlurryService();
			}
			else 		{
				analytics = new AnalyticsGoogleService();
			}
			analytics.start(key, mainActivity);
		}
	}
	
	public void logEvent(String log, boolean timed)	{
		if (analytics != null)
			analytics.logEvent(log, timed);
	}
	
	public void logEventWithParam(String log, String key, String value, boolean timed)	{
		if (analytics != null)
			analytics.logEventWithParam(log, key, value, timed);
	}
	
	public void logEventWithParamsDict(String log, List<String> keys, List<String> values, boolean timed)	{
		if (analytics != null)
			analytics.logEventWithParams(log, keys, values, timed);
	}	
	public void logEventWithParams(String log, String keys, String values, boolean timed) {
		if (analytics != null) {
			// Splitting is on bare commas with no trimming. For example, keys "a,b" and values
			// "1,2" give a=1 and b=2, but "a, b" gives the key " b". String.split drops trailing
			// empty items, so values "1," become ["1"] and only a=1 is paired, because the
			// providers pair entries by index up to the shorter list.
			List<String> keysList = Arrays.asList(keys.split(","));
			List<String> valuesList = Arrays.asList(values.split(","));
			analytics.logEventWithParams(log, keysList, valuesList, timed);
		}		
	}
	
	public void logEventWithParam2(String log, String key1, String value1, String key2, String value2, boolean timed)	{
		if (analytics != null)
			analytics.logEventWithParam2(log, key1, value1, key2, value2, timed);
	}
	
	public void logEventWithParam3(String log, String key1, String value1, String key2, String value2, String key3, String value3, boolean timed)	{
		if (analytics != null)
			analytics.logEventWithParam3(log, key1, value1, key2, value2, key3, value3, timed);
	}
	
	public void endTimedEvent(String log)	{
		if (analytics != null)
			analytics.endTimedEvent(log);
	}

	// The publishing SDK's form: a null map logs the event without parameters
	public void logEvent(String log, Map<String, String> params, boolean timed) {
		if (params == null) {
			logEvent(log, timed);
		} else {
			// The lists are paired by index downstream. This relies on keySet and values of the
			// same unmodified map iterating in the same order, as they do for the JDK's map
			// classes.
			logEventWithParamsDict(log, new ArrayList<String>(params.keySet()), new ArrayList<String>(params.values()), timed);
		}
	}

	// The publishing SDK's form: the providers end a timed event by its name alone
	public void endLogEvent(String log, Map<String, String> params) {
		// params is not used. Both providers end a timed event by name only; the Google provider,
		// for example, sends the timings it stored when the event started.
		endTimedEvent(log);
	}
	
	public void sendView(String screen)	{
		if (analytics != null)
			analytics.sendView(screen);
	}
	
	public void stop() {
		
		if (analytics != null) {
			analytics.stop(mainActivity);
			// Clearing the field lets a later start create a fresh provider. Because the Google
			// provider's stop is empty, its pending timed events are dropped along with the
			// instance.
			analytics = null;
		}
		
	}
}
