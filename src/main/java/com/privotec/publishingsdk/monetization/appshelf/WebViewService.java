/*
 * Shows the shelf page in a WebView added straight onto the host activity's decor view, with no
 * separate activity, and handles its custom-scheme links in-process. openWebViewWithUrl records
 * the activity and store, builds the view, loads the page with its width and height in dp, and
 * starts a timed analytics event. An "appshelf" link either just closes the shelf, or closes it
 * and opens an app, either the installed app or a store or link URL. Both paths end the timed
 * event and log a close. The back key closes the shelf too and marks the instance as closed by
 * back button. closeWebView tears the view down on the UI thread and notifies the delegate at most
 * once.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class WebViewService {
    /**
     * OpenAppImpl appends the package name to one of these when a link comes without a URL.
     */
    private static final String GOOGLE_PREFIX = "https://play.google.com/store/apps/details?id=";
    private static final String AMAZON_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";
    private ViewGroup mMainLayer;
    private WebView mWebView;

    /**
     * Gets onShown after each page finishes loading and onClosed on close. It is then set to null,
     * so onClosed fires at most once.
     */
    private LocationInternalDelegate mDelegate;
    private Activity mActivity;
    private String mStore;

    private final static String TAG = WebViewService.class.getSimpleName();
    /**
     * Set only by closeByBackPress and never reset, so it stays true for the rest of this
     * instance's life.
     */
    private boolean mClosedByBackButton;


    public WebViewService(LocationInternalDelegate delegate){
        mDelegate = delegate;
        mClosedByBackButton = false;
    }

    /**
     * Must be called before closeWebView or OpenAppImpl, which use mActivity and mStore. The timed
     * duration event started here is ended by endLogEvent in each close path.
     */
    public void openWebViewWithUrl (String startUrl, Activity activity, String store) {
        mStore = store;
        mActivity = activity;
        startAppShelf(startUrl, activity);
        ServiceManager.instance().getAnalytics().logEvent("Application Shelf Usage / Duration", null, true);
    }

    private void startAppShelf(String url, Activity activity){
        mWebView = new WebView(activity);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // The WebView is added with no layout params on top of the window's root view, which is
        // cast to ViewGroup.
        mMainLayer = (ViewGroup) ((activity.getWindow()).getDecorView().getRootView());
        if (mMainLayer != null){
            mMainLayer.addView(mWebView);
            mWebView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                    Uri uri = Uri.parse(url);
                    boolean ret = false;
                    // Any other scheme returns false, so the WebView loads it itself. Every
                    // custom-scheme URL is consumed, even ones it doesn't recognize.
                    if (uri.getScheme().compareTo("privotec") == 0){
                        Map<String, String> params = new HashMap<String, String>();
                        String[] res = url.split("\\?");
                        if (res.length > 1) {
                            String[] parameters = res[1].split("&");
                            for (String param : parameters) {
                                String[] tuple = param.split("=");
                                try {
                                    String key = URLDecoder.decode(tuple[0], "UTF-8");
                                    String value = "";
                                    if (tuple.length > 1) {
                                        value = URLDecoder.decode(tuple[1], "UTF-8");
                                    }
                                    params.put(key, value);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (url.startsWith("privotec://appshelf")) {
                            closeByHtml(params);
                        } else {
                            Log.d(TAG, "unknown url: " + url);
                        }
                        ret = true;
                    }
                    return ret;
                }

                @Override
                public void onPageFinished (WebView view, String url){
                    if (mDelegate != null){
                        mDelegate.onShown(null, null);
                    }
                    super.onPageFinished(view, url);
                }
            });

            mWebView.setOnKeyListener(new View.OnKeyListener(){
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    // Matches both key-down and key-up. The close runs on the UI thread and
                    // removes this listener, so only the first back event closes the shelf.
                    if (KeyEvent.KEYCODE_BACK == event.getKeyCode()){
                        closeByBackPress();
                        ret = true;
                    }
                    return ret;
                }
            });

            // Sizes are sent in dp, not pixels. For example, widthPixels 1080 at density 3.0 sends
            // width=360.
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            mWebView.loadUrl(url + "?width=" + Integer.toString((int) (dm.widthPixels / dm.density)) +
                             "&" + "height=" + Integer.toString((int) (dm.heightPixels / dm.density)));

            // Takes focus so back-key events reach the key listener.
            mWebView.requestFocus();
        }
    }

    /**
     * The view is closed before the params are handled. Any "close" key, even with an empty value
     * as in "?close&scroll=yes", takes the close path without opening an app.
     */
    private void closeByHtml(Map<String, String> params){
        closeWebView();
        String id;
        String link;
        String appName;
        String appNumber;
        String totalappsCount;

        String scroll = params.get("scroll");
        String skinType = params.get("skinType");
        if (params.get("close") != null){
            ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration", null);
            logAppShelfClose(scroll, skinType);
        } else {
            id = params.get("id");
            link = params.get("link");
            appName = params.get("appName");
            appNumber = params.get("appNumber");
            totalappsCount = params.get("totalAppsCount");
            String promoType = params.get("promoBoxType");
            Log.d(TAG, "onReceive appShelf link id: " + id + ", link: " + link + ", appName: " + appName + ", appNumber: " + appNumber + ", scroll: " + scroll);
            // id is used as the package name to launch. link is an optional URL used when that
            // package isn't installed.
            OpenAppImpl(id, link);
            ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration", null);
            logAppOpen(appName, appNumber, totalappsCount, promoType, skinType);
            logAppShelfClose(scroll, skinType);
        }
    }

    private void closeByBackPress() {
        mClosedByBackButton = true;
        ServiceManager.instance().getAnalytics().endLogEvent("Application Shelf Usage / Duration", null );
        // A back press has no page parameters, so it logs "unknown" for both scroll and skin type.
        logAppShelfClose("unknown", "unknown");
        closeWebView();
    }

    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }

    public void closeWebView(){
        // On the main looper teardown runs at once. Otherwise it is posted to the host activity's
        // UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()){
            closeWebViewOnUiThread();
        } else {
            mActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    closeWebViewOnUiThread();
                }
            });
        }
    }

    public void closeWebViewOnUiThread(){
        if (mWebView != null){
            // Clears the page and removes the listener before destroying. mWebView is set to null,
            // so a second call skips this block.
            mWebView.loadUrl("");
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.setOnKeyListener(null);
            mWebView.setFocusable(false);
            mMainLayer.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        if (mDelegate != null){
            mDelegate.onClosed(null, null);
            mDelegate = null;
        }
    }

    // **************** open app impl
    public void OpenAppImpl(String appName, String appURL){
        // A launch intent exists only if the package is installed. In that case the app is simply
        // opened.
        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage ( appName );
        if (intent!= null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //if it exists just reopen
            mActivity.startActivity(intent);
        } else {
            //just open URL
            if (appURL == null || appURL.isEmpty()) {
                // For example, an empty link with store "google" and package "com.a.b" opens
                // GOOGLE_PREFIX + "com.a.b". An unknown store only logs an error and opens
                // nothing.
                if (mStore.compareTo("amazon") == 0) {
                    appURL = AMAZON_PREFIX + appName;
                } else if (mStore.compareTo("google") == 0) {
                    appURL = GOOGLE_PREFIX + appName;
                } else {
                    Log.e(TAG, "unknow store: " + mStore);
                    return;
                }
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK starts the target outside the host activity's task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(appURL));
            mActivity.startActivity(i);
        }
    }

    // -- statistics
    private void logAppOpen(String appName, String appNumber, String totalappsCount, String promoType, String skinType){
        // Values can be null when the link omitted the matching parameter.
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("App Name", appName);
        params.put("App Number", appNumber);
        params.put("Total Apps Count", totalappsCount);
        params.put("Promo Box Type", promoType);
        params.put("App Shelf Skin Type", skinType);
        ServiceManager.instance().getAnalytics().logEvent("Application Shelf - Open App", params, false);
    }

    private void logAppShelfClose(String scroll, String skinType){
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("Scroll", scroll);
        params.put("App Shelf Skin Type", skinType);
        // Logged as an untimed event (false), unlike the duration event.
        ServiceManager.instance().getAnalytics().logEvent("AppShelf Closed", params, false);
    }
}
