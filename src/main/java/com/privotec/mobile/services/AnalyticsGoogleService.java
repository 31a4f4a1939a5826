/*
 * Reports analytics through a Google Analytics tracker obtained in start. Every send goes through
 * m_tracker, which is null until start runs. Non-timed events are sent at once, as one tracker
 * event per key/value pair. Timed events are instead stored in hashMap under their name, with a
 * start time per pair. endTimedEvent turns each stored pair into a timing hit and then forgets the
 * name. stop does nothing.
 */
package com.privotec.mobile.services;

import android.app.Activity;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnalyticsGoogleService extends IAnalyticsInterface {

	/**
	 * Holds one parameter pair of a timed event together with the moment it was recorded.
	 */
	private class eventData {
		eventData (String key, String value, long startTime) {
			m_key=key;
			m_value=value;
			m_startTime=startTime;
		}
		String m_key;
		String m_value;
		long m_startTime;
	}

	private Tracker m_tracker;
	private GoogleAnalytics m_instance;
	/**
	 * Maps an event name to its pending pairs. Starting the same timed event again replaces the
	 * earlier entry, so only the latest start is measured.
	 */
	private HashMap<String, List<eventData>> hashMap = new HashMap<String, List<eventData>>();

	@Override
	public void start(String key, Activity activity) {
		m_instance = GoogleAnalytics.getInstance(activity);
		m_tracker = m_instance.getTracker(key);
	}

	@Override
	public void logEvent(String log, boolean timed) {

		if (timed) {
			hashMap.remove(log);
			List<eventData> data = new ArrayList<eventData>();
			// A parameterless timed event still stores one entry, with null key and value, so that
			// endTimedEvent sends one timing for it.
			data.add(new eventData(null,null,System.currentTimeMillis()));
			hashMap.put(log, data);
		}
		else {
			m_tracker.sendEvent(log, null, null, 1L);
		}
	}

	@Override
	public void logEventWithParam(String log, final String key, 
			final String value,boolean timed) {

		if (timed) {
			hashMap.remove(log);
			List<eventData> data = new ArrayList<eventData>();
			data.add(new eventData(key,value,System.currentTimeMillis()));
			hashMap.put(log, data);
		}
		else {
			m_tracker.sendEvent(log, key, value, 1L);
		}
	}

	@Override
	public void logEventWithParams(String log, List<String> keys,
			List<String> values, boolean timed) {

		if (timed) {
			hashMap.remove(log);
			List<eventData> data = new ArrayList<eventData>();

			// Every entry gets its own timestamp; keys without a value are left out.
			for (int i = 0; i < keys.size() && i < values.size(); i++) 
				data.add(new eventData(keys.get(i),values.get(i),System.currentTimeMillis()));

			hashMap.put(log, data);
		}
		else {
			// Every pair here is sent with value 1. The fixed two- and three-pair forms send 1
			// only for the first pair.
			for (int i = 0; i < keys.size() && i < values.size(); i++)
				m_tracker.sendEvent(log, keys.get(i), values.get(i), 1L);
		}
	}

	@Override
	public void logEventWithParam2(String log, String key1,
			String value1, String key2, String value2, boolean timed) {

		if (timed) {
			hashMap.remove(log);
			List<eventData> data = new ArrayList<eventData>();
			data.add(new eventData(key1,value1,System.currentTimeMillis()));
			data.add(new eventData(key2,value2,System.currentTimeMillis()));
			hashMap.put(log, data);
		}
		else {
			m_tracker.sendEvent(log, key1, value1, 1L);
			// The values therefore total 1 per logged event, whereas logEventWithParams totals one
			// per pair.
			m_tracker.sendEvent(log, key2, value2, 0L);
		}
	}

	@Override
	public void logEventWithParam3(String log, String key1, String value1,
			String key2, String value2, String key3, String value3,
			boolean timed) {

		if (timed) {
			hashMap.remove(log);
			List<eventData> data = new ArrayList<eventData>();
			data.add(new eventData(key1,value1,System.currentTimeMillis()));
			data.add(new eventData(key2,value2,System.currentTimeMillis()));
			data.add(new eventData(key3,value3,System.currentTimeMillis()));
			hashMap.put(log, data);
		}
		else {
			m_tracker.sendEvent(log, key1, value1, 1L);
			m_tracker.sendEvent(log, key2, value2, 0L);
			m_tracker.sendEvent(log, key3, value3, 0L);
		} 
	}

	@Override
	public void endTimedEvent(String log) {

		long endTime = System.currentTimeMillis();
		List<eventData> data = hashMap.get(log);
		if (data != null) {

			for (int i = 0; i < data.size(); i++) {
				long timeInterval = endTime - data.get(i).m_startTime;
				// Intervals of zero or less, or of an hour (3,600,000 ms) or more, are skipped.
				// For example, a start at 1,000 ms and an end at 4,000 ms sends 3,000 ms, while a
				// start two hours earlier sends nothing.
				if (timeInterval > 0 && timeInterval < 3600000) {
					m_tracker.sendTiming(log, timeInterval, 
							data.get(i).m_key, data.get(i).m_value);
				}
			}
		}

		// The name is cleared whether or not any timing passed the filter, and also when no start
		// was recorded.
		hashMap.remove(log);
	}

	@Override
	public void sendView(String screen) {
		m_tracker.sendView(screen);
	}

	@Override
	public void stop(Activity activity) {
		
	}
}
