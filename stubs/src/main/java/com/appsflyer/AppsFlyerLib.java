/*
 * Stand-in for the AppsFlyer install-tracking SDK (com.appsflyer.AppsFlyerLib): it sends nothing, it
 * logs and records the tracking it would send.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsFlyerLib {

	public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

	private static String appsFlyerKey = null;

	public static void setAppsFlyerKey(String key) {
		appsFlyerKey = key;
	}

	public static void sendTracking(Context context) {
		String what = "tracking " + context.getPackageName() + " key " + appsFlyerKey;
		Log.d("AppsFlyerLib", what);
		SENT.add(what);
	}
}
