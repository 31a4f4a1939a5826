package com.privotec.publishingsdk.monetization.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Starts with the URL extra and gives the window focus, as happens on a device once the
     * activity appears.
     */
    private ActivityController<WebViewActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, "http://localhost/shelf.html");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().windowFocusChanged(true);
    }

    /**
     * The application's most recent broadcast, where the shelf's messages end up.
     */
    private Intent lastBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void showsTheShelfAndSendsItsLinkBack() {
        WebViewActivity activity = start().get();
        // Starting the activity alone broadcasts the shown action with appShelf=shown.
        assertEquals(WebViewActivity.ACTION_APPSHELF_SHOW, lastBroadcast().getAction());
        assertEquals("shown", lastBroadcast().getStringExtra("appShelf"));

        WebView webView = activity.findViewById(com.privotec.splash.R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://localhost/shelf.html", shadow.getLastLoadedUrl());

        // ordinary pages stay in the web view
        assertTrue(!shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/next.html"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView,
                "privotec://appshelf?id=com.privotec.other&link=https%3A%2F%2Fexample.org%2Fa%3Fb%3Dc&empty"));
        Intent link = lastBroadcast();
        assertEquals(WebViewActivity.ACTION_APPSHELF_LINK, link.getAction());
        assertEquals("com.privotec.other", link.getStringExtra("id"));
        assertEquals("https://example.org/a?b=c", link.getStringExtra("link"));
        assertEquals("", link.getStringExtra("empty"));
        // Even a followed link finishes with the close-button result code.
        assertTrue(activity.isFinishing());
        assertEquals(WebViewActivity.APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON, shadowOf(activity).getResultCode());
    }

    @Test
    public void backClosesTheShelf() {
        WebViewActivity activity = start().get();
        // Back sends the same link action with close=yes and scroll=no, then finishes with the
        // back-button result.
        activity.onBackPressed();
        Intent close = lastBroadcast();
        assertEquals(WebViewActivity.ACTION_APPSHELF_LINK, close.getAction());
        assertEquals("yes", close.getStringExtra("close"));
        assertEquals("no", close.getStringExtra("scroll"));
        assertTrue(activity.isFinishing());
        assertEquals(WebViewActivity.APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON, shadowOf(activity).getResultCode());
    }
}
