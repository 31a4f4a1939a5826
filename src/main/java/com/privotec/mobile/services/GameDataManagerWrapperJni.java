package com.privotec.mobile.services;

/*
 * Providing a JNI wrapper around the game data manager
 */
public class GameDataManagerWrapperJni {
	/**
	 * Native score store keyed by string.
	 */
	public native void setScore(String key, int value);
	public native boolean scoreExists(String key);
	public native int getScore(String key);
}
