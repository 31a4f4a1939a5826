/*
 * Stand-in for Flurry's ad sizes (com.flurry.android.FlurryAdSize): only the one the app asks for.
 */
package com.flurry.android;

public enum FlurryAdSize {
	FULLSCREEN
}
