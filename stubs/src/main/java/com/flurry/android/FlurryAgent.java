/*
 * Stand-in for Flurry's analytics agent (com.flurry.android.FlurryAgent): it sends nothing, it logs and
 * records what it would send, in order, in SENT.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {

	public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

	private static boolean logEvents = false;
	private static String sessionKey = null;

	private static void send(String what) {
		Log.d("FlurryAgent", what);
		SENT.add(what);
	}

	public static void setLogEvents(boolean enabled) {
		logEvents = enabled;
	}

	public static void onStartSession(Context context, String apiKey) {
		sessionKey = apiKey;
		send("startSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		send("endSession " + sessionKey);
		sessionKey = null;
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		if (logEvents && sessionKey != null) {
			send("event " + eventId + " " + new TreeMap<String, String>(parameters) + (timed ? " timed" : ""));
		}
	}

	public static void endTimedEvent(String eventId) {
		if (sessionKey != null) {
			send("endTimedEvent " + eventId);
		}
	}

	public static void onPageView() {
		if (sessionKey != null) {
			send("pageView");
		}
	}
}
