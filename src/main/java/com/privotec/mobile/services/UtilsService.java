/*
 * Provides Android helpers built around a fixed design resolution of 1024 by 768, or 768 by 1024
 * in portrait. It converts between raw ARGB pixel arrays and bitmaps, and decodes, scales, crops
 * and rotates image bytes. It also maps screen coordinates and scale factors into the design
 * space, and checks or reports permissions. The scale-factor methods re-run member injection on
 * each call, read the orientation from the configuration service, and store the results in the
 * four size fields.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.services.di.DI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

public class UtilsService {

    /**
     * Written by initializeWidthAndHeight. The design pair is fixed by the configured orientation,
     * and the screen pair is in pixels.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private int mDesignWidth;
    private int mDesignHeight;

    /**
     * data holds one ARGB int per pixel, row by row, and must have at least width * height
     * entries.
     */
    public Bitmap getBitmap(int[] data, int width, int height) {
        Log.d("getBitmap", "data.length = " + data.length);
        Bitmap bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
        return bitmap;
    }

    /**
     * Reads with a stride equal to the width, so the array is packed row by row and can go back
     * into getBitmap with the same width and height.
     */
    public int[] getBitmapPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];

        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        return pixels;
    }

    @Inject
    private ConfigurationService mConfigurationService;

    /**
     * Buffers the whole stream in 1024-byte chunks before decoding. The stream is read to its end
     * but not closed, so the caller still owns it.
     */
    public Bitmap transformBitmapData(InputStream inputStream,
                                      Point imageSizeAfterRotation, boolean invertWidth, int rotation)
            throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];
        while ((nRead = inputStream.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }

        return transformBitmapData(buffer.toByteArray(),
                imageSizeAfterRotation, invertWidth, rotation);
    }

    /**
     * The bytes must decode to an image. inSampleSize 4 decodes at a quarter of each side, so a
     * 4000x3000 source becomes 1000x750. The larger of the two scale factors is used so the scaled
     * image covers the target, and the overflow on the other axis is split evenly for a centred
     * crop. For a 500x500 target, the factors are 0.5 and 0.667, the image is resized to 666x500,
     * and the x offset is (666 - 500) / 2 = 83.
     */
    public Bitmap transformBitmapData(byte[] srcInArray, Point destSizesRotated, boolean invertWidth, int rotation) {
        Point resize = null;
        Point positionInResizedImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeByteArray(srcInArray, 0, srcInArray.length, options);
        Matrix matrix = new Matrix();

        Point actualSize = new Point(bitmap.getWidth(), bitmap.getHeight());
        matrix.postRotate(rotation);

        positionInResizedImage = new Point(0, 0);
        // A target size of 0x0 means no resize
        if (destSizesRotated.x == 0 && destSizesRotated.y == 0) {
            resize = new Point(actualSize.x, actualSize.y);
            destSizesRotated = new Point(actualSize.x, actualSize.y);
        } else if (actualSize.x == destSizesRotated.x && actualSize.y == destSizesRotated.y) {
            resize = new Point(destSizesRotated.x, destSizesRotated.y);
        } else {
            float resizeFactorWidth = (float) destSizesRotated.x / actualSize.x;
            float resizeFactorHeight = (float) destSizesRotated.y / actualSize.y;

            float resizeFactor;
            if (resizeFactorWidth > resizeFactorHeight) {
                resizeFactor = resizeFactorWidth;
            } else {
                resizeFactor = resizeFactorHeight;
            }

            resize = new Point((int) (actualSize.x * resizeFactor),
                    (int) (actualSize.y * resizeFactor));

            // When the two factors are equal, no offset is needed and neither branch runs.
            if (resizeFactorWidth > resizeFactorHeight) {
                positionInResizedImage.y = (resize.y - destSizesRotated.y) / 2;
            } else if (resizeFactorWidth < resizeFactorHeight) {
                positionInResizedImage.x = (resize.x - destSizesRotated.x) / 2;
            }
        }

        // Mirrors the image horizontally, before the rotation
        if (invertWidth) {
            matrix.preScale(-1, 1);
        }

        Bitmap dstbit = Bitmap.createScaledBitmap(bitmap, resize.x, resize.y, true);
        // Cropping happens after the resize, with the rotation applied to the cropped region.
        Bitmap thumbnail = Bitmap.createBitmap(
                dstbit,
                positionInResizedImage.x,
                positionInResizedImage.y,
                destSizesRotated.x,
                destSizesRotated.y,
                matrix,
                true);

        // Both intermediate bitmaps are freed, unless createBitmap handed one of them back as the
        // thumbnail (a full-size crop with no rotation or mirror).
        if (bitmap != thumbnail) {
            bitmap.recycle();
        }
        if (dstbit != thumbnail) {
            dstbit.recycle();
        }

        return thumbnail;
    }


    /**
     * Picks the design size from the current screen shape: wider than tall gives 1024x768, and
     * square or taller gives 768x1024. It then flips y so it grows upward from the bottom edge. On
     * a 1920x1080 screen, (960, 270) maps to (512, (1080 - 270) * 768 / 1080 = 576).
     */
    public static PointF androidToCocos(Context context, PointF point) {
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
    	int designWidth, designHeight;
    	
    	if(dm.widthPixels > dm.heightPixels)
    	{
    		designWidth = 1024;
    		designHeight = 768;
    	}
    	else
    	{
    		designWidth = 768;
    		designHeight = 1024;
    	}
    	
    	PointF res = new PointF(point.x * designWidth / dm.widthPixels, (dm.heightPixels - point.y) * designHeight / dm.heightPixels); 
    	return res;
    }

	/**
	 * Injects this instance's fields anew on every call; if that throws, the failure is only
	 * logged. Screen sides follow the configured orientation, not the current rotation: landscape
	 * takes the longer side as width, and portrait takes the shorter. For example, portrait
	 * configured while the display reports 1920x1080 gives width 1080 and height 1920.
	 */
	private void initializeWidthAndHeight(Context context)
	{
		try
		{
			Injector injector = DI.createInjector(context);
			injector.injectMembers(this);
		}
		catch (Exception e)
		{
			if (Cocos2dxActivity.LOG_ENABLE)
				System.out.println("UtilsService - Injector failed.");
		}
	
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if(mConfigurationService.isLandscapeOrientation())
		{
			mDesignWidth = 1024;
			mDesignHeight = 768;
			
			if(dm.heightPixels > dm.widthPixels)
			{
				mScreenWidth = dm.heightPixels;
				mScreenHeight = dm.widthPixels;
			}
			else
			{
				mScreenWidth = dm.widthPixels;
				mScreenHeight = dm.heightPixels;
			}
		}
		else
		{
			mDesignWidth = 768;
			mDesignHeight = 1024;
			
			if(dm.heightPixels > dm.widthPixels)
			{
				mScreenHeight = dm.heightPixels;
				mScreenWidth = dm.widthPixels;
			}
			else
			{
				mScreenHeight = dm.widthPixels;
				mScreenWidth = dm.heightPixels;
			}
		}
	  
	}
    
    /**
     * Design units per screen pixel on each axis. For a portrait 1080x1920 screen this is
     * 768/1080, about 0.711, and 1024/1920, about 0.533.
     */
    public PointF getFactorFromAndroidToCocos(Context context) {	
    	initializeWidthAndHeight(context);
    	
    	PointF res = new PointF();
    	res.x = mDesignWidth / (float)mScreenWidth;
    	res.y = mDesignHeight / (float)mScreenHeight;
    	
    	return res;
    }

    /**
     * Reciprocal of getFactorFromAndroidToCocos, giving screen pixels per design unit: about 1.406
     * and 1.875 for the same 1080x1920 screen.
     */
    public PointF getFactorFromCocosToAndroid(Context context) {	
    	initializeWidthAndHeight(context); 
    	
    	PointF res = new PointF();
    	res.x = mScreenWidth / (float)mDesignWidth;
    	res.y = mScreenHeight / (float)mDesignHeight; 
    	
    	return res;
    }
    
    @Inject
    private ApplicationService applicationService;
    
    /**
     * Checks the permissions the package requests in its manifest, as listed in
     * requestedPermissions, rather than whether the user granted them. Any lookup error counts as
     * missing.
     */
    public Boolean hasPermission(String permission)
    {
    	Log.d("UtilsService", "UtilsService::hasPermission -  check for permission "+ permission );
    	try {
            final Context context = applicationService.getContext();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) {
                for (String p : pi.requestedPermissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    	Log.d("UtilsService", "UtilsService::hasPermission -  has no "+ permission +"permission:");
        return false;
    }
    
    /**
     * Shows the given text as a long toast centred on screen. Toast needs the calling thread to
     * have a Looper, normally the main thread.
     */
    public void showMissingPermissions(String missingPremissions)
    {
    	Context context = applicationService.getContext();
    	Toast toast = Toast.makeText(context, missingPremissions, Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.CENTER,0,0);
    	toast.show();
    }
    
}
