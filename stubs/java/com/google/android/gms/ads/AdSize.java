// Stand-in for the ad service's AdSize (ads are not rebuilt): the smart banner, as wide as the screen,
// 32 dp high on screens up to 400 dp high, 50 dp up to 720 dp, else 90 dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}

	public int getWidthInPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getHeightInPixels(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float heightDp = dm.heightPixels / dm.density;
		int dp = heightDp <= 400 ? 32 : heightDp <= 720 ? 50 : 90;
		return Math.round(dp * dm.density);
	}
}
