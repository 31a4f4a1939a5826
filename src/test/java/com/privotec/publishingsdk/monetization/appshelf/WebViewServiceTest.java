package com.privotec.publishingsdk.monetization.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.privotec.newbaby.MainActivity;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewServiceTest {

    /**
     * The name of the timed analytics event that spans the shelf's time on screen.
     */
    private static final String SHELF = "Application Shelf Usage / Duration";

    private Activity activity;
    /**
     * Delegate calls in order, so tests can check both sequence and count.
     */
    private final List<String> told = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared after setup, so the activity's own start-up events are not counted.
        FlurryAgent.SENT.clear();
        told.clear();
    }

    // The caller's part: opens the shelf with its delegate
    private WebView open(WebViewService shelf) {
        // "google" picks the store, which shows up as the Play URL in the first test.
        shelf.openWebViewWithUrl("http://localhost/shelf.html", activity, "google");
        return overlay();
    }

    /**
     * Looks for the overlay among the root view's direct children and returns null once it has
     * been removed.
     */
    private WebView overlay() {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) {
                return (WebView) root.getChildAt(i);
            }
        }
        return null;
    }

    private WebViewService shelf() {
        return new WebViewService(new LocationInternalDelegate() {
            public void onShown(String location, String message) {
                told.add("shown");
            }

            public void onClosed(String location, String message) {
                told.add("closed");
            }
        });
    }

    @Test
    public void shelfShowsAndItsLinkOpensTheStore() {
        WebView webView = open(shelf());
        ShadowWebView shadow = shadowOf(webView);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Width and height are pixels divided by density and truncated; for example 480 px at
        // density 1.5 would give width=320.
        assertEquals("http://localhost/shelf.html?width=" + (int) (dm.widthPixels / dm.density)
                + "&height=" + (int) (dm.heightPixels / dm.density), shadow.getLastLoadedUrl());
        // Robolectric loads no page, so the page-finished callback is triggered here by hand, and
        // only then is "shown" reported.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertEquals(Arrays.asList("shown"), told);

        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/next.html"));
        // With an empty link, the store page is built from the id; the appName, appNumber,
        // totalAppsCount, promoBoxType and skinType values are what the Open App event carries.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "privotec://appshelf?id=com.privotec.other"
                + "&link=&appName=Other&appNumber=2&totalAppsCount=5&promoBoxType=big&scroll=yes&skinType=blue"));
        assertNull(overlay());
        assertEquals(Arrays.asList("shown", "closed"), told);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.privotec.other", store.getDataString());
        assertEquals(Arrays.asList("event " + SHELF + " {} timed", "endTimedEvent " + SHELF,
                "event Application Shelf - Open App {App Name=Other, App Number=2, App Shelf Skin Type=blue,"
                        + " Promo Box Type=big, Total Apps Count=5}",
                "event AppShelf Closed {App Shelf Skin Type=blue, Scroll=yes}"), FlurryAgent.SENT);
    }

    @Test
    public void installedAppOpensAndCloseOrBackRemoveTheShelf() {
        WebView webView = open(shelf());
        // An id naming an installed app, this app itself, launches its MainActivity rather than
        // following the link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "privotec://appshelf?id=com.privotec.newbaby&link=https%3A%2F%2Fexample.org%2Fx");
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        webView = open(shelf());
        // close=yes removes the overlay and starts no activity.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "privotec://appshelf?close=yes&scroll=no");
        assertNull(overlay());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Cleared so the events asserted below come only from the third shelf.
        FlurryAgent.SENT.clear();
        WebViewService byBack = shelf();
        webView = open(byBack);
        // the device hands the back key to the focused overlay's key listener (Robolectric's web view takes no focus)
        Object listeners = ReflectionHelpers.getField(webView, "mListenerInfo");
        View.OnKeyListener onKey = ReflectionHelpers.getField(listeners, "mOnKeyListener");
        // true means the listener took the key.
        assertTrue(onKey.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(overlay());
        assertTrue(byBack.isClosedByBackButton());
        // One "closed" for each of the three shelves; "shown" never appears because no page finish
        // was triggered in this test.
        assertEquals(Arrays.asList("closed", "closed", "closed"), told);
        // Without skin and scroll parameters, the close event reports both as "unknown".
        assertEquals(Arrays.asList("event " + SHELF + " {} timed", "endTimedEvent " + SHELF,
                "event AppShelf Closed {App Shelf Skin Type=unknown, Scroll=unknown}"), FlurryAgent.SENT);
    }
}
