/*
 * Robolectric tests of interstitials: InterstitialAdGeneratorService accepts one request at a
 * time, tells the native game whether the load worked, shows the ad as a dialog and reports its
 * close, and only then accepts a new request. told() keeps just the recorded native calls that are
 * about interstitials, so the assertions check their order.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.privotec.mobile.services.di.DI;
import com.privotec.newbaby.MainActivity;
import com.privotec.stubs.NativeGame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdMobInterstitialAdGeneratorServiceTest {

    private ActivityController<MainActivity> controller;
    private InterstitialAdGeneratorService game;

    @Before
    public void start() {
        NativeGame.reset();
        // The controller is kept so that the tests can pause and resume this same activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = DI.getRootInjector().getInstance(InterstitialAdGeneratorService.class);
    }

    // What the native game was told of interstitials
    private static List<String> told() {
        return Arrays.stream(NativeGame.CALLS.toArray(new String[0])).filter(c -> c.contains("Interstitial")).collect(Collectors.toList());
    }

    @Test
    public void requestedAdIsShownAndItsCloseReported() {
        DI.getRootInjector().getInstance(ConfigurationService.class).set("testDevice", "not a list");
        // The testDevice value, which is not a list, must not stop the request.
        assertTrue(game.requestInterstitialAd());
        assertFalse(game.requestInterstitialAd());   // one request at a time
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("onInterstitialAdReceived true"), told());
        // A request stays in use from the time it is made until the shown ad closes, so a loaded
        // ad that has not been shown still blocks a new one.
        assertFalse(game.requestInterstitialAd());   // loaded, not yet shown and closed

        game.showInterstitialAd();
        ShadowLooper.idleMainLooper();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("onInterstitialAdReceived true", "onInterstitialAdClose"), told());
        assertTrue(game.requestInterstitialAd());
    }

    @Test
    public void failedLoadFreesTheRequestAndResumeClosesTheShownAdOnce() {
        // setDelegate swaps in an AdMob delegate with a null key; its load fails and is reported
        // as false, and showing it then opens no dialog.
        game.setDelegate(new AdMobInterstitialAdGeneratorService(controller.get(), null));   // no key in config
        assertTrue(game.requestInterstitialAd());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("onInterstitialAdReceived false"), told());
        game.showInterstitialAd();
        ShadowLooper.idleMainLooper();
        assertEquals(null, ShadowDialog.getLatestDialog());

        // A delegate with a key, and a cleared call record, so only the second round's calls are
        // checked.
        game.setDelegate(new AdMobInterstitialAdGeneratorService(controller.get(), "newbaby-interstitial"));
        NativeGame.reset();
        // Pausing and resuming with no ad on screen reports nothing.
        controller.pause().resume();   // nothing shown: nothing to close
        assertEquals(0, told().size());
        assertTrue(game.requestInterstitialAd());
        ShadowLooper.idleMainLooper();
        game.showInterstitialAd();
        ShadowLooper.idleMainLooper();
        // Pausing and resuming while the ad is shown counts as coming back from it and reports the
        // close.
        controller.pause().resume();   // back from the ad
        assertEquals(Arrays.asList("onInterstitialAdReceived true", "onInterstitialAdClose"), told());
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        // Dismissing the dialog afterwards must not report a second close.
        assertEquals(1, Collections.frequency(told(), "onInterstitialAdClose"));
        assertTrue(game.requestInterstitialAd());
    }
}
