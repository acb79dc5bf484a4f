// Stand-in for the ad service's interstitial (ads are not rebuilt): loads at once, posting onAdLoaded;
// show() shows a plain full-screen dialog and posts its closing (onAdClosed).
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class InterstitialAd {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAdLoaded();
			}
		});
	}

	public void show() {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		View view = new View(context);
		view.setBackgroundColor(Color.rgb(0, 120, 255));
		dialog.setContentView(view);
		dialog.show();
		// The ad closes itself on the next main-looper turn, unlike the library's, which stays
		// until the user closes it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				listener.onAdClosed();
			}
		});
	}
}
