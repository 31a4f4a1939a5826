package com.privotec.publishingsdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.flurry.android.FlurryAds;
import com.privotec.mobile.services.AppRewardedAdsDelegate;
import com.privotec.newbaby.MainActivity;
import com.privotec.stubs.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsServiceTest {

    @Before
    public void setUp() {
        // CALLS is static and shared across tests, and the assertions compare it whole, so it is
        // reset first.
        NativeGame.reset();
    }

    @Test
    public void providersWithMissingKeysStayOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("flurryVideoSpace", "space");
        keys.put("adColonyApplicationId", "app");
        keys.put("adColonyZoneId", "zone");
        keys.put("supersonicAdsApplicationKey", "app");
        RewardedAdsService service = new RewardedAdsService(activity, keys, new AppRewardedAdsDelegate(activity, false));

        // Supersonic (no user id) and AdColony (no store, no version) are not asked
        assertFalse(service.isAdReady());
        // With no provider ready, showing reports adIsNotReady to the game and nothing else.
        service.showAd();
        assertEquals(Arrays.asList("adIsNotReady"), NativeGame.CALLS);
        FlurryAds.adLoaded("space");
        assertTrue(service.isAdReady());
        assertEquals(Arrays.asList("adIsNotReady", "adIsReady"), NativeGame.CALLS);
    }

    @Test
    public void gamePauseWithoutAnAdIsNoAdShown() {
        // Supersonic reports every pause and resume as its ad showing and closing
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().restart().start().resume();
        for (String call : NativeGame.CALLS.toArray(new String[0])) {
            // Any call whose name starts with "ad" but not "ads" counts as an ad event and fails
            // the test, with the call itself as the message.
            assertFalse(call, call.startsWith("ad") && !call.startsWith("ads"));
        }
    }
}
