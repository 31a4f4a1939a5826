package com.privotec.newbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.flurry.android.FlurryAgent;
import com.privotec.mobile.services.ConfigurationService;
import com.privotec.mobile.services.di.DI;
import com.privotec.stubs.NativeGame;
import com.privotec.stubs.RemoteConfigServer;
import com.privotec.stubs.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        RemoteConfigServer server = new RemoteConfigServer(RemoteConfigServer.FOLDER, RemoteConfigServer.PORT);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            StartApp.runUntil("remoteConfigUpdateDone ", 10000);

            ConfigurationService configuration = DI.getRootInjector().getInstance(ConfigurationService.class);
            assertEquals("specific", configuration.get("remoteConfigVersion"));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            assertEquals("startSession newbaby-analytics", FlurryAgent.SENT.get(0));
            assertTrue(FlurryAgent.SENT.get(1).startsWith("event TimeZone"));

            activity.onBackPressed();
            assertTrue(NativeGame.CALLS.contains("backButtonPressed"));
            assertTrue(!activity.isFinishing());

            controller.pause().stop().destroy();
            assertEquals("endSession newbaby-analytics", FlurryAgent.SENT.get(FlurryAgent.SENT.size() - 1));
        } finally {
            server.stop();
        }
    }
}
