/*
 * Shows the shelf page in its own activity and turns clicks on custom-scheme links into broadcasts
 * that other code listens for. The page URL comes from the starting intent and is loaded the first
 * time the window gains focus. Each resume sends a "shown" broadcast with the show action. A
 * custom-scheme link sends a broadcast with the link action, carrying the link's query parameters
 * as extras, and then finishes the activity. A back press and every stop send a close broadcast
 * with the same action. A new intent whose close extra is true finishes the activity.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.splash.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewActivity extends Activity {
    public final static int APPSHELF_ACTIVITY_INTENT_REQUESTCODE = 100;
    /**
     * Result codes passed to setResult: 1 on a back press, 2 on a stop or a custom-scheme link.
     */
    public final static int APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON = 1;
    public final static int APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON = 2;
    public static final String EXTRA_URL = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.url";
    public static final String EXTRA_APP_LINK = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.applink";
    public static final String EXTRA_CLOSE = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.close";
    public static final String ACTION_APPSHELF_LINK = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_LINK";
    public static final String ACTION_APPSHELF_SHOW = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_SHOW";

    /**
     * Set after the first custom-scheme link is handled. Any later URL load is then swallowed, so
     * a second link during teardown cannot send another broadcast.
     */
    private boolean mDone = false;

    @Override
    protected void onCreate (Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        final WebView webview = (WebView)findViewById(R.id.webview);
        // Transparent, so whatever lies behind the page shows through where the page paints
        // nothing.
        webview.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Sent on every resume, not just the first, so receivers may get "shown" more than once.
        Intent nintent = new Intent( "AppShelfLinkIntent" );
        nintent.setAction(WebViewActivity.ACTION_APPSHELF_SHOW);
        nintent.putExtra("appShelf", "shown");
        sendBroadcast(nintent);
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Runs on every stop, including the one after a back press or a link click. Receivers can
        // therefore get a close broadcast after the link or back-press broadcast.
        forceAppshelfClose(APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON);
    }

    @Override
    protected void onNewIntent(Intent intent){
        // The extra defaults to false, so only an intent that explicitly sets it to true closes
        // the shelf.
        boolean close = intent.getBooleanExtra(WebViewActivity.EXTRA_CLOSE, false);
        if (close) {
            stopWebView();
        }
    }

    public void stopWebView(){
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled") @Override
    public void onWindowFocusChanged(boolean hasFocus){
        final WebView webview = (WebView)findViewById(R.id.webview);
        // the shelf page is set up and loaded once, on the first focus
        if (!hasFocus || webview.getUrl() != null) {
            return;
        }

        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setJavaScriptEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            webview.getSettings().setAllowFileAccessFromFileURLs(true);
            webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // The URL is read from EXTRA_URL of the intent that started the activity.
        Bundle extras = getIntent().getExtras();
        String url = extras.getString(EXTRA_URL);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                if (mDone) {
                    return true;
                }
                Uri uri = Uri.parse(url);
                if (uri.getScheme().compareTo("privotec") == 0){
                    Intent intent = new Intent("AppShelfLinkIntent" );
                    String[] res = url.split("\\?");
                    if (res.length > 1) {
                        String[] parameters = res[1].split("&");
                        for (String param : parameters) {
                            // Only the text before a second "=" is kept as the value, so "k=a=b"
                            // yields k="a".
                            String[] tuple = param.split("=");
                            try {
                                String key = URLDecoder.decode(tuple[0], "UTF-8");
                                String value = "";
                                if (tuple.length > 1) {
                                    value = URLDecoder.decode(tuple[1], "UTF-8");
                                }
                                // A key that repeats overwrites the earlier extra with the later
                                // value.
                                intent.putExtra(key, value);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    intent.setAction(WebViewActivity.ACTION_APPSHELF_LINK);
                    sendBroadcast(intent);
                    webview.clearCache(true);
                    webview.clearHistory();
                    setResult(APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON);
                    WebViewActivity.this.finish();
                    // Set after finish() is called, so any navigation that fires while the
                    // activity is closing returns true and is dropped.
                    mDone = true;
                    return true;
                }else{
                    // let the system handle all other pages
                    return false;
                }
            }
        });

        webview.loadUrl(url);
    }

    @Override
    public void onBackPressed(){
        // super is not called. The close broadcast and finish() replace the default back behavior.
        forceAppshelfClose(APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON);
    }

    /**
     * Sends close="yes" and scroll="no" with the link action, matching the extras a close link
     * would produce. Then it sets the result code and finishes.
     */
    private void forceAppshelfClose(int rc){
        Intent nintent = new Intent( "AppShelfLinkIntent" );
        nintent.putExtra("close", "yes");
        nintent.putExtra("scroll", "no");
        setResult(rc);
        nintent.setAction(WebViewActivity.ACTION_APPSHELF_LINK);
        sendBroadcast(nintent);
        finish();
    }
}
