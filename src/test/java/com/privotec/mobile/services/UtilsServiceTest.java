/*
 * Robolectric tests of UtilsService: turning pixel arrays into bitmaps and back, decoding PNG data
 * to a target size with optional rotation, the scale factors between Android screen coordinates
 * and the Cocos design size, and permission checks with a toast. Each test resets NativeGame,
 * builds MainActivity and only then takes the service from DI's root injector. The coordinate test
 * changes the orientation in ConfigurationService and checks that the next call already uses it.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Gravity;

import com.privotec.mobile.services.di.DI;
import com.privotec.newbaby.MainActivity;
import com.privotec.stubs.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsServiceTest {

    /**
     * The activity passed wherever the coordinate helpers need the screen.
     */
    private MainActivity game;
    private UtilsService utils;

    @Before
    public void start() {
        // Clears NativeGame statics left by an earlier test before a new activity starts.
        NativeGame.reset();
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        utils = DI.getRootInjector().getInstance(UtilsService.class);
    }

    /**
     * Prints a bitmap as "WxH" and appends " recycled" once it is freed, so one string comparison
     * checks both the size and that the returned bitmap is still usable.
     */
    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight() + (bitmap.isRecycled() ? " recycled" : "");
    }

    @Test
    public void transformsTheGamesPictures() throws Exception {
        // 80 * 40 = 3200 pixels, all opaque red, so any crop or scale still yields red.
        int[] red = new int[80 * 40];
        Arrays.fill(red, Color.RED);
        Bitmap picture = utils.getBitmap(red, 80, 40);
        // The round trip must give back exactly the ints that went in.
        assertArrayEquals(red, utils.getBitmapPixels(picture));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the thumbnail's pixels can be compared exactly with pure red below.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();

        // decoded at a quarter (20x10), scaled to cover 10x10 and cut in the middle
        Bitmap thumbnail = utils.transformBitmapData(new ByteArrayInputStream(bytes), new Point(10, 10), false, 0);
        // Covering 10x10 from 20x10 needs the factor max(10/20, 10/10) = 1, so only the crop to
        // the middle 10 of 20 columns changes the size.
        assertEquals("10x10", size(thumbnail));
        int[] expected = new int[100];
        Arrays.fill(expected, Color.RED);
        assertArrayEquals(expected, utils.getBitmapPixels(thumbnail));

        // With the boolean argument true, a 20x10 target also comes back as 20x10.
        assertEquals("20x10", size(utils.transformBitmapData(bytes, new Point(20, 10), true, 0)));
        // A 90-degree turn swaps the sides, so the 20x10 decode comes back as 10x20.
        assertEquals("10x20", size(utils.transformBitmapData(bytes, new Point(20, 10), false, 90)));
        // 0x0 keeps the size, and what comes back is not freed with the intermediate bitmaps
        assertEquals("20x10", size(utils.transformBitmapData(bytes, new Point(0, 0), false, 0)));
        // 270 degrees swaps the sides just as 90 does.
        assertEquals("10x20", size(utils.transformBitmapData(bytes, new Point(0, 0), false, 270)));
        // The plain 20x10 case is checked again after the size-keeping calls, so those calls are
        // expected to leave later results unchanged.
        assertEquals("20x10", size(utils.transformBitmapData(bytes, new Point(20, 10), false, 0)));
    }

    @Test
    public void coordinateFactorsFollowTheConfiguredOrientation() {
        // the host's screen is 320x470, held upright; config.json says landscape
        PointF toCocos = utils.getFactorFromAndroidToCocos(game);
        // In landscape the 1024-wide design is set against the screen's long side: x = 1024/470 ≈
        // 2.179 and y = 768/320 = 2.4.
        assertEquals(1024 / 470f, toCocos.x, 1e-6);
        assertEquals(768 / 320f, toCocos.y, 1e-6);
        // The Cocos-to-Android factors are the reciprocals of the ones above.
        PointF toAndroid = utils.getFactorFromCocosToAndroid(game);
        assertEquals(470 / 1024f, toAndroid.x, 1e-6);
        assertEquals(320 / 768f, toAndroid.y, 1e-6);

        // The new orientation is used from the next call on, so the axes trade design sides. This
        // also holds for the androidToCocos check below: x = 160 × 768/320 = 384, and y = 0 from
        // the top becomes (470 − 0) × 1024/470 = 1024 from the bottom.
        DI.getRootInjector().getInstance(ConfigurationService.class).set("orientation", "portrait");
        toCocos = utils.getFactorFromAndroidToCocos(game);
        assertEquals(768 / 320f, toCocos.x, 1e-6);
        assertEquals(1024 / 470f, toCocos.y, 1e-6);
        toAndroid = utils.getFactorFromCocosToAndroid(game);
        assertEquals(320 / 768f, toAndroid.x, 1e-6);
        assertEquals(470 / 1024f, toAndroid.y, 1e-6);

        // Android counts y from the top, Cocos from the bottom
        assertEquals(new PointF(384, 1024), UtilsService.androidToCocos(game, new PointF(160, 0)));
    }

    @Test
    public void permissionsComeFromTheManifest() {
        // The expected results follow the test's premise that hasPermission reflects what the
        // app's manifest declares, with CAMERA not declared.
        assertTrue(utils.hasPermission(Manifest.permission.INTERNET));
        assertTrue(utils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(utils.hasPermission(Manifest.permission.CAMERA));

        // The name passed in is expected to be the whole toast text, shown centred.
        utils.showMissingPermissions("Camera");
        assertEquals("Camera", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }
}
