/*
 * Declares the analytics operations a concrete back end supplies: starting and stopping a session
 * around an activity, logging events with zero to three named pairs or with lists, ending timed
 * events and reporting views.
 */
package com.privotec.mobile.services;

import android.app.Activity;

import java.util.List;

public abstract class IAnalyticsInterface
{
	abstract public void start(final String apiKey, final Activity activity);
	abstract public void stop(final Activity activity);
	
	abstract public void logEvent(final String eventId, final boolean timedEvent);
	abstract public void logEventWithParam(final String eventId, final String param, final String value, final boolean timedEvent);
	abstract public void logEventWithParam2(final String eventId,
			final String param1, final String value1,
			final String param2, final String value2,
			final boolean timedEvent);
	abstract public void logEventWithParam3(final String eventId,
			final String param1, final String value1, final String param2, final String value2,
			final String param3, final String value3,
			final boolean timedEvent);
	/**
	 * Parameter names and values arrive as two separate lists rather than a map.
	 */
	abstract public void logEventWithParams(final String eventId,
			final List<String> params,
			final List<String> values,
			final boolean timedEvent);
	abstract public void endTimedEvent(final String eventId);
	
	abstract public void sendView(final String viewName);

}
