/*
 * Sets up what every test relies on. device() must run before launch(), so the activity finds Play
 * services, the Android ID and a billing service it can bind to when its lifecycle starts. start()
 * is itself a test that only prints what the activity reports.
 */
package com.nortaza.unbeatable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.android.vending.billing.StoreService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the host's part (what the device would have: Play services, an Android ID and the
 * store's billing service), then launches ArcticaNativeActivity from the manifest and prints what it sees.
 * Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	/** The store's catalogue on this device: SKU -> price ("practice" is not on sale). */
	static Map<String, String> catalogue() {
		// The prices appear word for word in StoreTest's purchase dialogs, e.g. $2.99 for
		// levelpack.
		Map<String, String> c = new HashMap<String, String>();
		c.put("adfree", "$1.99");
		c.put("level2", "$0.99");
		c.put("levelpack", "$2.99");
		return c;
	}

	/** Installs what the device would have, and returns the store's billing service. */
	static StoreService device(String androidId) {
		Application app = RuntimeEnvironment.getApplication();
		// An empty PackageInfo under this name is enough for the package manager to list it;
		// GameServicesTest removes it again.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		// Returned so StoreTest can mark SKUs owned on the very instance the activity binds to.
		StoreService store = new StoreService(app, catalogue());
		// A bindService with this action and package now connects to store in this process;
		// StoreTest makes the action unbindable to test a missing store.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		return store;
	}

	static ActivityController<ArcticaNativeActivity> launch() {
		// setup() takes the activity through create, start, resume and visible, so it is attached
		// to a window on return.
		return Robolectric.buildActivity(ArcticaNativeActivity.class).setup();
	}

	@Test
	public void start() {
		device("8f3a21c94be07d15");
		ArcticaNativeActivity a = launch().get();
		System.out.println("ArcticaNativeActivity started: init " + a.init() + ", rotation " + a.rotation()
				+ ", screen width " + a.screenwidth() + " px, diagonal " + a.screendiagonal() / 10.0 + " in");
	}
}
