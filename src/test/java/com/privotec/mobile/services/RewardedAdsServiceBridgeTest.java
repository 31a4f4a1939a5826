package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.flurry.android.FlurryAds;
import com.jirbo.adcolony.AdColony;
import com.privotec.newbaby.MainActivity;
import com.privotec.stubs.NativeGame;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsServiceBridgeTest {

    @Before
    public void setUp() {
        NativeGame.reset();
    }

    // the ad calls the game was told since the last look (the remote config round tells its own)
    private static void expect(String... calls) {
        List<String> told = new ArrayList<String>();
        // toArray takes a snapshot, so calls added while filtering don't disturb the loop.
        for (String call : NativeGame.CALLS.toArray(new String[0])) {
            // Calls starting with "ads" come from the remote config round and are left out.
            if (call.startsWith("ad") && !call.startsWith("ads")) {
                told.add(call);
            }
        }
        assertEquals(Arrays.asList(calls), told);
        // Cleared so each expect sees only the calls made after it.
        NativeGame.CALLS.clear();
    }

    @Test
    public void eachProviderShowsItsAdAndTellsTheGame() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        RewardedAdsServiceBridge ads = new RewardedAdsServiceBridge();
        assertFalse(ads.isAdReady());

        // AdColony, watched to the end; the ad turned the screen, its close turns it back
        AdColony.adLoaded("newbaby-adcolony-zone");
        assertTrue(ads.isAdReady());
        ads.showAd();
        // Plays the ad turning the screen to portrait. Its close must turn it back to landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AdColony.adEnded(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The order of these calls differs per provider and is checked exactly.
        expect("adIsReady", "adWillShow", "adIsNotReady", "adShouldReward", "adDidClose");

        // Flurry, closed before the video's end
        FlurryAds.adLoaded("newbaby-flurry-video");
        assertTrue(ads.isAdReady());
        ads.showAd();
        FlurryAds.adEnded(false);
        expect("adIsReady", "adWillShow", "adDidClose", "adShouldNotReward");
        // After one show, Flurry is not ready again until another ad is loaded.
        assertFalse(ads.isAdReady());
        // the space is supplied again: a second Flurry ad, watched to the end
        FlurryAds.adLoaded("newbaby-flurry-video");
        assertTrue(ads.isAdReady());
        ads.showAd();
        FlurryAds.adEnded(true);
        expect("adIsReady", "adWillShow", "adShouldReward", "adDidClose");

        // Supersonic plays in its own screen, which pauses the game
        SupersonicAdsPublisherAgent supersonic = SupersonicAdsPublisherAgent.getInstance(activity);
        supersonic.campaignsLoaded(1);
        ads.showAd();
        // The pause and resume stand for Supersonic's own screen. adDidClose is expected last.
        app.pause();
        supersonic.adEnded(true);
        app.resume();
        expect("adIsReady", "adWillShow", "adShouldReward", "adIsNotReady", "adDidClose");
        assertFalse(ads.isAdReady());
    }
}
