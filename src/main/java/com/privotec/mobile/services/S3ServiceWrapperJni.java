package com.privotec.mobile.services;

/**
 * Tells the native side how a remote resource request of S3Service ended.
 */
public class S3ServiceWrapperJni {
	/**
	 * This is implemented by the native library, which must be loaded before the call.
	 */
	public native void notifyWrapper(String event, String resource);
}
