/*
 * Robolectric tests of MainActivity: starting its services, loading remote configuration from a
 * local RemoteConfigServer, the analytics session running from start to destroy, the back key
 * going to the game, and surviving two orientation changes with its banner and Play billing
 * intact. NativeGame and the sent analytics events are cleared before each test. The second test
 * also resets the billing statics and registers the Play stub before the activity is built.
 */
package com.privotec.newbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.billing.BillingHost;
import com.privotec.mobile.services.billing.google.GoogleInAppPurchaseService;
import com.privotec.mobile.services.di.DI;
import com.privotec.stubs.NativeGame;
import com.privotec.stubs.PlayBillingService;
import com.privotec.stubs.RemoteConfigServer;
import com.privotec.stubs.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void reset() {
        NativeGame.reset();
        FlurryAgent.SENT.clear();
    }

    @Test
    public void startsTheServicesAndLoadsTheRemoteConfiguration() throws Exception {
        // The config server starts before the activity and is stopped in finally, so a failing
        // assertion does not leave it running for the next test.
        RemoteConfigServer server = new RemoteConfigServer(RemoteConfigServer.FOLDER, RemoteConfigServer.PORT);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // Waits up to 10 s for the game call that marks the remote configuration as loaded.
            StartApp.runUntil("remoteConfigUpdateDone ", 10000);

            ConfigurationService configuration = DI.getRootInjector().getInstance(ConfigurationService.class);
            // "specific" is the value the served configuration supplies.
            assertEquals("specific", configuration.get("remoteConfigVersion"));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            // The session starts first, and a TimeZone event follows right after it.
            assertEquals("startSession newbaby-analytics", FlurryAgent.SENT.get(0));
            assertTrue(FlurryAgent.SENT.get(1).startsWith("event TimeZone"));

            // Back is passed to the game as backButtonPressed and does not finish the activity.
            activity.onBackPressed();
            assertTrue(NativeGame.CALLS.contains("backButtonPressed"));
            assertTrue(!activity.isFinishing());

            controller.pause().stop().destroy();
            // Destroying the activity closes the analytics session as the last event.
            assertEquals("endSession newbaby-analytics", FlurryAgent.SENT.get(FlurryAgent.SENT.size() - 1));
        } finally {
            server.stop();
        }
    }

    @Test
    public void orientationChangeKeepsTheActivityItsBannerAndBilling() throws Exception {
        // Clears the billing statics, because this test starts Play billing for real.
        BillingHost.reset();
        PlayBillingService play = PlayBillingService.register(RuntimeEnvironment.getApplication());
        play.prices.put("com.privotec.newbaby_cat", "0,99 €");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The content root's first child is the frame, and its second child holds the ads; two
        // children there means the banner has been added.
        ViewGroup ads = (ViewGroup) frame.getChildAt(1);
        assertTrue(StartApp.runUntil(() -> ads.getChildCount() == 2 && BillingHost.billingReady(), 5000));

        // the device turns to the landscape the game asks for, and back
        for (int orientation : new int[] {Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT}) {
            // Copying the current configuration keeps everything but the orientation the same.
            Configuration turned = new Configuration(activity.getResources().getConfiguration());
            turned.orientation = orientation;
            controller.configurationChange(turned);
        }
        // The same instance means the activity handled the change itself and was not recreated.
        assertSame(activity, controller.get());
        assertTrue(ads.getChildAt(1) instanceof AdView);

        // the buyer leaves Play's purchase screen without paying
        DI.getRootInjector().getInstance(GoogleInAppPurchaseService.class).purchase("shop", "inAppProduct_cat");
        // Play's stub is not set to pay, so leaving the purchase screen ends in a refund.
        play.finishPurchase(activity);
        assertTrue(NativeGame.CALLS.contains("inAppPurchaseRefund"));
    }
}
