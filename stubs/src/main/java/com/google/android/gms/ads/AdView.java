/*
 * Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView). It fetches and
 * draws nothing real: loadAd answers on the main thread from what the view was given. With an ad unit
 * id and a size the banner loads and shows a plain placeholder (a solid bar labelled "Ad"); without
 * them the load fails.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

	private String adUnitId = null;
	private AdSize adSize = null;
	private AdListener adListener = null;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(final AdRequest request) {
		Log.d("AdView", "loadAd " + adUnitId + " " + request);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				removeAllViews();
				// A missing unit id or size is reported here as a failed load, while Google's
				// AdView throws IllegalStateException from loadAd.
				if (adUnitId == null || adUnitId.length() == 0 || adSize == null || request == null) {
					if (adListener != null) {
						adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					}
					return;
				}
				TextView placeholder = new TextView(getContext());
				placeholder.setText("Ad");
				placeholder.setTextColor(Color.WHITE);
				placeholder.setBackgroundColor(Color.rgb(21, 101, 192));
				placeholder.setGravity(Gravity.CENTER);
				addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}
}
