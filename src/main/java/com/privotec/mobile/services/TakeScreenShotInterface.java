package com.privotec.mobile.services;

import android.graphics.Bitmap;

/*
 * Takes a screenshot of a region of the display; the region is given in percent of the display
 */
public interface TakeScreenShotInterface {

	/**
	 * x and y place the region's top-left corner, and w and h give its size.
	 */
	Bitmap takeScreenShot(float x, float y, float w, float h);
}
