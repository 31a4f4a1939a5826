/*
 * Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity). The engine and its
 * GL view are native and not part of this project: this plain Activity holds the static members the
 * services read, a frame layout whose first child stands where the game's GL view would be, and plain
 * message dialogs. applyAds, purchase and isPurchasedImpl are the application's own glue: the main
 * activity implements them.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {

	public static boolean LOG_ENABLE = false;
	// The main thread handler of the application; the main activity sets it
	public static Handler mHandler = null;
	public static boolean mFailedToGetAd = false;
	public static String mInAppKey = null;

	private static Cocos2dxActivity sContext = null;

	protected FrameLayout mFrameLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		mFrameLayout = new FrameLayout(this);
		View gameView = new View(this);
		gameView.setBackgroundColor(Color.rgb(255, 236, 179));
		mFrameLayout.addView(gameView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(mFrameLayout);
	}

	public abstract void applyAds(boolean show);

	public abstract void purchase();

	public abstract boolean isPurchasedImpl(String product);

	public static void showMessageBox(final String title, final String message) {
		showInfoMessage(title, message, null);
	}

	// A message with an OK button, and a Help button that opens url when there is one
	public static void showInfoMessage(final String title, final String message, final String url) {
		final Cocos2dxActivity activity = sContext;
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(title).setMessage(message).setPositiveButton("OK", null);
				if (url != null) {
					builder.setNeutralButton("Help", (dialog, which) ->
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
				}
				builder.show();
			}
		});
	}
}
