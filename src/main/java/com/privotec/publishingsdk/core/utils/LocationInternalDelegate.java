package com.privotec.publishingsdk.core.utils;

/**
 * Told when content shown at a location of the game (the app shelf) is shown and when it is closed.
 * Either argument may be null: the app shelf overlay passes none.
 */
public interface LocationInternalDelegate {
	/**
	 * Implementations must accept null for both location and message.
	 */
	void onShown(String location, String message);
	void onClosed(String location, String message);
}
