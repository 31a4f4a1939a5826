package com.privotec.mobile.core.error;

import android.util.Log;

/*
 * Error reporting of the services
 */
public class ErrorCode {

	public static class Trace {
		/**
		 * Writes the message at debug level under the tag "Trace" and keeps nothing else.
		 */
		public static void print(String message) {
			Log.d("Trace", message);
		}
	}
}
