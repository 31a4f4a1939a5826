/*
 * Stand-in for Google Analytics v2's tracker: it logs and records what it would send, in order, in SENT.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {

	public final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	private void send(String what) {
		Log.d("GoogleAnalytics", trackingId + ": " + what);
		SENT.add(what);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		send("event " + category + "/" + action + "/" + label + "=" + value);
	}

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		send("timing " + category + "/" + name + "/" + label + "=" + intervalInMilliseconds);
	}

	public void sendView(String appScreen) {
		send("view " + appScreen);
	}
}
