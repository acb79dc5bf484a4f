// Stand-in for Play services' availability check (sign-in is not rebuilt): available when the device has
// the package com.google.android.gms; the error dialog offers that package in the store.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil {
	private static final String PACKAGE = "com.google.android.gms";

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			// Only checks that the package is installed; the real library also checks its version
			// and whether it is enabled, which this stub never reports.
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	/**
	 * errorCode is ignored, so this stub always returns the same dialog, where the library builds
	 * one per code and gives null for codes that are not recoverable.
	 */
	public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Get Google Play services")
				.setMessage("This game needs Google Play services.")
				.setPositiveButton("Get", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + PACKAGE)), requestCode);
					}
				})
				.create();
	}
}
