/*
 * Checks ArcticaNativeActivity's banner and interstitial calls against ad classes that only post
 * their callbacks, so nothing loads, closes or reloads until idle() moves Robolectric's
 * main-looper clock. start() launches a fresh activity before each test, and one test calls it
 * again partway through to imitate a restart.
 */
package com.nortaza.unbeatable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6 and 7: banner and interstitial ads. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private ActivityController<ArcticaNativeActivity> controller;
	private ArcticaNativeActivity a;

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Milliseconds until the earliest posted main-looper task, e.g. 120000 for a reload posted two
	 * minutes ahead.
	 */
	private static long reloadDelay() {
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
	}

	@Before
	public void start() throws Exception {
		// a new process: the crash record is read again
		Field f = ArcticaNativeActivity.class.getDeclaredField("disableadmob");
		f.setAccessible(true);
		f.setInt(null, -1);
		StartExample.device("8f3a21c94be07d15");
		controller = StartExample.launch();
		a = controller.get();
	}

	@Test
	public void bannerLoadsThenShowsAtTheBottomAndHides() {
		// -1 until idle(0) runs the posted onAdLoaded; then 50, the banner height for
		// Robolectric's default portrait screen, 470 dp high at density 1.
		assertEquals(-1, a.getbannerheight());
		a.showbanner(1);
		idle(0);
		assertEquals(50, a.getbannerheight());
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(popup.getContentView() instanceof AdView);
		assertEquals(R.style.PopupAnimation, popup.getAnimationStyle());
		assertEquals(50, popup.getHeight());

		// In landscape the screen is 320 dp high, so the banner becomes 32 px and the open popup
		// is resized to match.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(32, a.getbannerheight());
		assertEquals(32, popup.getHeight());

		a.showbanner(0);
		assertFalse(popup.isShowing());
		a.showbanner(1);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void bannerDisabledForGood() {
		a.showbanner(1);
		idle(0);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// -1 turns banners off: it returns -2 and hides the open one, and every later call also
		// returns -2 with no height.
		assertEquals(-2, a.showbanner(-1));
		assertFalse(popup.isShowing());
		assertEquals(-2, a.showbanner(1));
		assertEquals(-1, a.getbannerheight());
	}

	@Test
	public void crashInAdsLibraryDisablesAdsForADay() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
		try {
			a.initads();
			Thread.UncaughtExceptionHandler guard = Thread.getDefaultUncaughtExceptionHandler();
			RuntimeException elsewhere = new RuntimeException("game");
			guard.uncaughtException(Thread.currentThread(), elsewhere);
			assertSame(elsewhere, handedOn.get());
			assertEquals(0, a.getPreferences(Activity.MODE_PRIVATE).getLong("performancetweak", 0));

			// The ads frame is only on the cause, so the guard has to look through causes; either
			// way it hands the exception on.
			RuntimeException inAds = new RuntimeException("ads");
			inAds.setStackTrace(new StackTraceElement[] {
					new StackTraceElement("com.google.android.gms.ads.AdView", "loadAd", "AdView.java", 1) });
			guard.uncaughtException(Thread.currentThread(), new RuntimeException(inAds));
			long at = a.getPreferences(Activity.MODE_PRIVATE).getLong("performancetweak", 0);
			assertTrue(System.currentTimeMillis() - at < 60000);
			assertEquals("ads", handedOn.get().getCause().getMessage());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}

		// Launching again reads the saved crash time, and within the day banners give -2 and
		// interstitials neither load nor show.
		start();
		assertEquals(-2, a.showbanner(1));
		a.initads();
		idle(0);
		assertEquals(0, a.getadstatus());
		assertEquals(0, a.displayad());
	}

	@Test
	public void interstitialShowsAndReloadsAfterClosing() {
		assertEquals(0, a.displayad());
		a.initads();
		// 1 straight after initads, 2 once idle(0) has run the posted onAdLoaded.
		assertEquals(1, a.getadstatus());
		idle(0);
		assertEquals(2, a.getadstatus());
		assertEquals(1, a.displayad());
		assertEquals(1, a.adshowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A second displayad while one is on screen gives 0; idle(0) runs the posted close, and
		// within two more seconds a new ad has loaded.
		assertEquals(0, a.displayad());
		idle(0);
		assertEquals(0, a.adshowing());
		idle(2);
		assertEquals(2, a.getadstatus());

		// Nothing loads after this close: ten minutes later the status is still 0.
		assertEquals(1, a.displayadnoreload());
		idle(600);
		assertEquals(0, a.adshowing());
		assertEquals(0, a.getadstatus());
	}

	@Test
	public void interstitialFailureRules() throws Exception {
		a.initads();
		idle(0);
		// Failures go straight to the activity's listener, since the interstitial class here never
		// reports one itself.
		AdListener listener = (AdListener) field(field(a, "iAd"), "listener");

		listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		assertEquals(3, a.getadstatus());
		// No fill (3) gives status 3 and a retry two minutes later, after which the ad has loaded
		// (2).
		assertEquals(120000, reloadDelay());
		idle(120);
		assertEquals(2, a.getadstatus());

		// Other codes retry after two seconds, five times over; the sixth gives status -1 and a
		// five-minute wait.
		for (int i = 0; i < 5; i++) {
			listener.onAdFailedToLoad(0);
			assertEquals(2000, reloadDelay());
			idle(2);
		}
		listener.onAdFailedToLoad(0);
		assertEquals(-1, a.getadstatus());
		assertEquals(300000, reloadDelay());
		idle(300);
		assertEquals(2, a.getadstatus());
	}
}
