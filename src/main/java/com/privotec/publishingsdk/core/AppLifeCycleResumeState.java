package com.privotec.publishingsdk.core;

/**
 * How the application came back to the foreground: RESUME after it was only paused, RESTART_APP after
 * it was stopped (the activity restarted).
 */
public enum AppLifeCycleResumeState {
	/**
	 * Reordering these changes their ordinals and compareTo order.
	 */
	RESUME,
	RESTART_APP
}
