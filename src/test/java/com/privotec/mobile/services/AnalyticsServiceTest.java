/*
 * Tests of AnalyticsService with Flurry and Google Analytics, checked through the records of what
 * each one sent. Events sent before start or after stop are dropped, a second start before stop
 * sends nothing, keys without values are left out, and timed events are reported when they end.
 * The default time zone is saved and put back after each test, because the CopaHelper test changes
 * it.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.privotec.mobile.services.di.DI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {

    private final TimeZone timeZone = TimeZone.getDefault();
    private AnalyticsService analytics;

    @Before
    public void setUp() {
        FlurryAgent.SENT.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The injector is built for this plain Activity, and the activity is handed to the service
        // before any call.
        analytics = DI.createInjector(activity).getInstance(AnalyticsService.class);
        analytics.setMainActivity(activity);
    }

    @After
    public void restore() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void sendsEventsThroughFlurry() {
        analytics.logEvent("ignored before the start", false);
        analytics.start("flurry-key", true);
        // Ignored: only one startSession appears in the expected list.
        analytics.start("other-key", false);
        analytics.logEvent("Launch", false);
        analytics.logEventWithParam("Page", "Page Number", "2", false);
        analytics.logEventWithParams("Pairs", "a,b", "1,2", false);
        // Values are paired with keys by position; b has no value and is dropped, which leaves
        // {a=1}.
        analytics.logEventWithParams("Short", "a,b", "1", false);
        // With true as the last argument the event is timed, and Flurry records it with a trailing
        // timed.
        analytics.logEventWithParam2("Scene", "Name", "kitchen", "Time", "4", true);
        analytics.endTimedEvent("Scene");
        analytics.sendView("Kitchen");
        analytics.stop();
        analytics.logEvent("ignored after the stop", false);

        assertEquals(Arrays.asList("startSession flurry-key", "event Launch {}", "event Page {Page Number=2}",
                "event Pairs {a=1, b=2}", "event Short {a=1}", "event Scene {Name=kitchen, Time=4} timed", "endTimedEvent Scene",
                "pageView", "endSession flurry-key"), FlurryAgent.SENT);
    }

    @Test
    public void sendsEventsAndTimingsThroughGoogle() throws Exception {
        analytics.start("UA-google", false);
        analytics.logEventWithParam2("Scene", "Name", "kitchen", "Time", "4", false);
        analytics.logEventWithParam3("Timed", "a", "1", "b", "2", "c", "3", true);
        analytics.logEventWithParam("Once", "k", "v", true);
        analytics.endTimedEvent("Never started");
        // The sleeps let time pass between the start and the end of the timed events.
        Thread.sleep(5);
        analytics.endTimedEvent("Timed");
        analytics.endTimedEvent("Timed");
        analytics.sendView("Kitchen");
        // keys without a value are left out
        analytics.logEventWithParams("Short", "a,b", "1", false);
        analytics.logEventWithParams("Short", "a,b", "1", true);
        Thread.sleep(5);
        analytics.endTimedEvent("Short");

        List<String> sent = GoogleAnalytics.getInstance(null).getTracker("UA-google").SENT;
        // Eight hits: two events for Scene's two parameters, three timings for Timed's three, the
        // view, and an event and a timing for Short. The timed Once that never ends, the end of an
        // unknown event and the second end of Timed add nothing.
        assertEquals(8, sent.size());
        assertEquals("event Short/a/1=1", sent.get(6));
        assertTrue(sent.get(7).startsWith("timing Short/a/1="));
        assertEquals("event Scene/Name/kitchen=1", sent.get(0));
        assertEquals("event Scene/Time/4=0", sent.get(1));
        assertTrue(sent.get(2).startsWith("timing Timed/a/1="));
        assertTrue(sent.get(4).startsWith("timing Timed/c/3="));
        assertEquals("view Kitchen", sent.get(5));
    }

    @Test
    public void logsTheTimeZoneUnderItsCoppaEvent() {
        analytics.start("flurry-key", true);
        // With a US zone CopaHelper reports isUS and logs under TimeZoneUS; with the London zone
        // it logs under TimeZone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        CopaHelper copaHelper = new CopaHelper();
        assertTrue(copaHelper.isUS());
        copaHelper.writeAnalitics();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        new CopaHelper().writeAnalitics();

        // Entry 0 is startSession, so the two zone events come after it.
        assertEquals("event TimeZoneUS {Zone=America/Chicago}", FlurryAgent.SENT.get(1));
        assertEquals("event TimeZone {Zone=Europe/London}", FlurryAgent.SENT.get(2));
    }
}
