/*
 * Stand-in for Flurry's ad types (com.flurry.android.FlurryAdType): the stand-in's ads are videos.
 */
package com.flurry.android;

public enum FlurryAdType {
	VIDEO
}
