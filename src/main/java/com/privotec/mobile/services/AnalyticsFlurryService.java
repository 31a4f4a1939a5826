/*
 * Forwards analytics calls to the Flurry agent. start opens a session on the activity's
 * application context. The one-, two- and three-parameter log methods pack their pairs into
 * parallel key and value lists and hand them to logEventWithParams, which builds the parameter
 * map, writes a debug line and logs the event. Each overriding method except stop catches any
 * exception and only prints its stack trace, so a failing Flurry call never reaches the caller.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsFlurryService extends IAnalyticsInterface {

	@Override
	public void start(String key, Activity activity) {
		try {
				FlurryAgent.setLogEvents(true);
				FlurryAgent.onStartSession(activity.getApplicationContext(), key);
				FlurryAgent.setLogEvents(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void logEvent(String log, boolean timed) {
		try {
			List<String> keys = new ArrayList<String>();
			List<String> values = new ArrayList<String>();

			// Empty lists give a parameterless event and leave the "Params" part out of the debug
			// line.
			logEventWithParams(log, keys, values, timed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void logEventWithParam(String log, String key, String value,
			boolean timed) {
		try {
			List<String> keys = new ArrayList<String>();
			keys.add(key);
			List<String> values = new ArrayList<String>();
			values.add(value);
			
			logEventWithParams(log, keys, values, timed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void logEventWithParams(String log, List<String> keys,
			List<String> values, boolean timed) {
		try {	
			Map<String, String>params = new HashMap<String, String>();
			
			// Pass at most 10 parameters, and only keys with a value
			for (int i=0; i<keys.size() && i<values.size() && i<10 ; i++) {
				params.put(keys.get(i), values.get(i));
			}
			
			StringBuilder  analyticsLog = new StringBuilder();
			analyticsLog.append("Analytics event: '").append(log).append("'; Timed: ").append(timed);
			if (keys.size() > 0) {			
				// The debug line shows every pair, including any beyond the ten sent, but it is
				// blank when the list sizes differ.
				analyticsLog.append("; Params: ").append(paramsToString(keys, values));
			}
			Log.d("Analytics", analyticsLog.toString());
			
			FlurryAgent.logEvent(log, params, timed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void logEventWithParam2(String log, String key1, String value1,
			String key2, String value2, boolean timed) {
		try {
			
			List<String> keys = new ArrayList<String>();
			keys.add(key1);
			keys.add(key2);
			List<String> values = new ArrayList<String>();
			values.add(value1);
			values.add(value2);
			
			logEventWithParams(log, keys, values, timed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void logEventWithParam3(String log, String key1, String value1,
			String key2, String value2, String key3, String value3, boolean timed) {
		try {
			List<String> keys = new ArrayList<String>();
			keys.add(key1);
			keys.add(key2);
			keys.add(key3);
			List<String> values = new ArrayList<String>();
			values.add(value1);
			values.add(value2);
			values.add(value3);
			
			logEventWithParams(log, keys, values, timed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void endTimedEvent(String log) {
		try {
			
			StringBuilder  analyticsLog = new StringBuilder();
			analyticsLog.append("Analytics end timed event: '").append(log).append("'");
			Log.d("Analytics", analyticsLog.toString());
			FlurryAgent.endTimedEvent(log);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendView(String screen) {
		try {
			// The screen name is not passed on, so Flurry records only that a page view happened.
			FlurryAgent.onPageView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop(Activity activity) {
		// Unlike the other methods, this call has no try block, so an exception from the agent
		// reaches the caller.
		FlurryAgent.onEndSession(activity.getApplicationContext());
	}
	
	private String paramsToString(List<String> keys, List<String> values) {
		// With 3 keys and 2 values this returns "" rather than a partial list.
		if (keys.size() != values.size()) {
			return "";
		}
		
		StringBuilder paramsString = new StringBuilder();
		
		if (keys.size() > 0) {
			for (int i=0; i < keys.size(); i++) {
				paramsString.append(" '").append(keys.get(i)).append("'='").append(values.get(i)).append("';");
			}
		}
		
		return paramsString.toString();		
	}

}
