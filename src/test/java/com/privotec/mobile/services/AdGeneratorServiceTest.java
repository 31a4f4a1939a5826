/*
 * Robolectric tests of the ad layer MainActivity places over the game view: an AdMob banner with a
 * colored blocking view, its removal once remove-ads is bought, a failed banner coming back only
 * when the configuration rebuild changes the key, a house ad button that opens its app and is
 * logged, and a banner size that does not depend on orientation. Each test builds a new activity
 * with the network off, so only the values it sets into ConfigurationService apply. ads() finds
 * the layer inside the content view, and idleUntil waits until the layer holds a given number of
 * views.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.privotec.mobile.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.services.di.DI;
import com.privotec.newbaby.MainActivity;
import com.privotec.stubs.NativeGame;
import com.privotec.stubs.StartApp;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdGeneratorServiceTest {

    private MainActivity activity;
    private ConfigurationService config;

    @Before
    public void start() {
        // NativeGame, FlurryAgent and Cocos2dxActivity keep static state, so it is reset before
        // each activity is built; otherwise calls and the failed-ad flag from an earlier test
        // would leak into these assertions.
        NativeGame.reset();
        FlurryAgent.SENT.clear();
        Cocos2dxActivity.mFailedToGetAd = false;
        // offline: no remote config round rebuilds the configuration the tests set
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // setup() takes the activity through create, start and resume, so its own first banner
        // request has already happened before a test changes the config.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tests change this instance with set() and then call applyAds or updateConfig, so the
        // ad code reads the test's values.
        config = DI.getRootInjector().getInstance(ConfigurationService.class);
    }

    // The layer over the game view that holds the blocking view (first) and the banner
    private ViewGroup ads() {
        // The content view's first child is the frame; index 1 of that frame is the ad layer, and
        // the casts throw if the layout changes.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) frame.getChildAt(1);
    }

    // Runs the main looper until the ad layer holds count views (house ads come from their worker thread)
    private void idleUntil(int count) throws InterruptedException {
        // Polls for up to 5000 ms; a single idle would not do, because house ad views are added
        // only after a worker thread hands them back.
        StartApp.runUntil(() -> ads().getChildCount() == count, 5000);
    }

    @Test
    public void adMobBannerShowsWithBlockingViewAndGoesWhenRemoveAdsIsBought() throws Exception {
        // The string is parsed into the ARGB color 0xff336699, which is read back from the
        // blocking button's ColorDrawable.
        config.set("blockingAdsViewColor", "0xff336699");
        config.set("testDevice", "");   // set but empty: no test devices
        activity.applyAds(false);   // the start's banner goes, the next one is requested with these
        activity.applyAds(true);   // as billing does when remove-ads is not bought
        // Two views: the blocking button at index 0 and the AdView at index 1.
        idleUntil(2);
        Button blocking = (Button) ads().getChildAt(0);
        assertEquals(0xff336699, ((ColorDrawable) blocking.getBackground()).getColor());
        assertEquals(52, blocking.getLayoutParams().height);   // 50 dp banner + 2 dp margin, full width
        AdView banner = (AdView) ads().getChildAt(1);
        // A TextView reading Ad inside the AdView shows that content was loaded into the banner,
        // not just an empty view added.
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText());
        // The native game is told both ways: a call, and the shown variable, which is 1 here and 0
        // once the view is removed.
        assertTrue(NativeGame.CALLS.contains("adsBlockingViewAdded"));
        assertEquals(1f, NativeGame.VARS.get("adsBlockingViewShown"), 0f);

        // billing after the purchase: ads off, then message 18 hides the blocking view
        DI.getRootInjector().getInstance(UserDataService.class).put(InAppPurchaseServiceBase.IN_APP_PRODUCT_REMOVE_ADS, "1");
        activity.applyAds(false);
        Cocos2dxActivity.mHandler.sendEmptyMessage(18);
        // The posted message only runs when the main looper is idled, so the empty-layer check has
        // to come after this.
        ShadowLooper.idleMainLooper();
        assertEquals(0, ads().getChildCount());
        assertTrue(NativeGame.CALLS.contains("adsBlockingViewRemoved"));
        assertEquals(0f, NativeGame.VARS.get("adsBlockingViewShown"), 0f);
    }

    @Test
    public void bannerWithoutAdStaysDownUntilTheConfigRebuildChangesTheKey() throws Exception {
        // An empty key makes the banner load fail.
        config.set("adKey", "");
        activity.applyAds(true);
        idleUntil(1);
        assertTrue(Cocos2dxActivity.mFailedToGetAd);
        assertEquals(1, ads().getChildCount());   // the blocking view stays, the empty banner went
        // A second applyAds with the same empty key still leaves one view: applyAds by itself does
        // not bring the failed banner back.
        activity.applyAds(true);
        idleUntil(1);

        // the rebuild takes config.json's key back: message 5 removes the ads, 13 shows them anew
        config.gotGlobalExternalConfig = config.gotSpecificExternalConfig = true;
        config.gotGlobalExternalConfigUS = config.gotSpecificExternalConfigUS = true;
        config.updateConfig();
        idleUntil(2);
        assertFalse(Cocos2dxActivity.mFailedToGetAd);
        AdView banner = (AdView) ads().getChildAt(1);
        // One child inside the new AdView means the loaded content arrived.
        assertEquals(1, banner.getChildCount());

        // a key change removes the banner shown and brings one with the new key
        config.set("adKey", "newbaby-other");
        config.updateConfig();
        idleUntil(2);
        // assertNotSame checks that a new AdView object took the old one's place, rather than the
        // old one loading again.
        assertNotSame(banner, ads().getChildAt(1));
        assertEquals(1, ((AdView) ads().getChildAt(1)).getChildCount());
    }

    @Test
    public void houseAdButtonOpensItsAppAndIsCounted() throws Exception {
        // A real 32 by 5 PNG is written to the cache directory so that the button's background can
        // be decoded into a BitmapDrawable.
        File image = new File(activity.getCacheDir(), "houseAd.png");
        Bitmap art = Bitmap.createBitmap(32, 5, Bitmap.Config.ARGB_8888);
        art.eraseColor(0xff2e7d32);
        try (FileOutputStream out = new FileOutputStream(image)) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // NativeGame supplies the house ad's image path, its link, its app's bundle id and the
        // scene index that is logged as Page Number.
        NativeGame.HOUSE_AD_IMAGE = image.getPath();
        NativeGame.HOUSE_AD_LINK = "https://example.org/other-app";
        NativeGame.HOUSE_AD_BUNDLE_ID = "org.example.other";
        NativeGame.SCENE_INDEX = 4;
        // With a null key, index 1 of the layer is a house ad Button instead of an AdView.
        config.set("adKey", null);
        activity.applyAds(true);
        // The finally block turns the ads off even when an assertion fails, so that the house ad
        // worker stops.
        try {
            idleUntil(2);
            Button button = (Button) ads().getChildAt(1);
            assertTrue(button.getBackground() instanceof BitmapDrawable);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
            // The button takes a 320 by 50 size, not the 32 by 5 size of its image.
            assertEquals(320, params.width);
            assertEquals(50, params.height);
            assertTrue(button.performClick());
            // The click starts a VIEW intent for the link and logs a Flurry event whose Ad Image
            // Name is the link and whose Page Number is the scene index 4.
            Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://example.org/other-app", opened.getDataString());
            assertTrue(FlurryAgent.SENT.contains("event Own Ads Button Clicked"
                    + " {Ad Image Name=https://example.org/other-app, Page Number=4}"));

            // the next refresh: the ad's app is installed, and the mode lets it show but not be clicked
            NativeGame.HOUSE_AD_BUNDLE_ID = activity.getPackageName();
            // Sending the refresh message directly runs the refresh now instead of waiting for the
            // worker.
            Cocos2dxActivity.mHandler.sendEmptyMessage(3);
            idleUntil(2);
            ads().getChildAt(1).performClick();
            opened = shadowOf(activity.getApplication()).getNextStartedActivity();
            // Now that the bundle id is this app's own package, the click launches that installed
            // app's activity instead of opening the link.
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            config.set("houseAdsMode", "enableNonClickable");
            Cocos2dxActivity.mHandler.sendEmptyMessage(3);
            idleUntil(2);
            // Disabled rather than removed: the layer still holds two views.
            assertFalse(ads().getChildAt(1).isEnabled());

            // a refresh with no house ad leaves no button
            NativeGame.HOUSE_AD_IMAGE = null;
            Cocos2dxActivity.mHandler.sendEmptyMessage(3);
            idleUntil(1);
            assertEquals(1, ads().getChildCount());
        } finally {
            activity.applyAds(false);
        }
        // After applyAds(false) the layer is empty, and a refresh that arrives late must not bring
        // the button back.
        assertEquals(0, ads().getChildCount());
        Cocos2dxActivity.mHandler.sendEmptyMessage(3);   // a refresh its worker queued before it stopped
        ShadowLooper.idleMainLooper();
        assertEquals(0, ads().getChildCount());
    }

    @Test
    public void adSizeIsTheSameInBothOrientations() {
        AdGeneratorService game = DI.getRootInjector().getInstance(AdGeneratorService.class);
        // Each case gives one screen's landscape and portrait qualifiers and the expected size;
        // for example, a 640 by 360 dp screen gets 320x50 in both orientations.
        String[][] cases = {{"w640dp-h360dp-land-xhdpi", "w360dp-h640dp-port-xhdpi", "320x50"},
                {"w1024dp-h600dp-land-xhdpi", "w600dp-h1024dp-port-xhdpi", "468x60"},
                {"w1280dp-h800dp-land-mdpi", "w800dp-h1280dp-port-mdpi", "728x90"}};
        for (String[] c : cases) {
            for (int i = 0; i < 2; i++) {
                // setQualifiers changes the configuration in place, so the service reads the new
                // screen on each call without a new activity.
                RuntimeEnvironment.setQualifiers(c[i]);
                assertEquals(c[i], c[2], (int) game.getAdWidth() + "x" + (int) game.getAdHeight());
                // Density is 2 for xhdpi and 1 for mdpi, checked in the same configuration as the
                // size.
                assertEquals(c[i].endsWith("xhdpi") ? 2f : 1f, game.getDensity(), 0f);
            }
        }
        // With banners turned off in the config, width and height are both 0, so their sum is 0.
        config.set("showBannerAds", "no");
        assertEquals(0f, game.getAdWidth() + game.getAdHeight(), 0f);
    }
}
