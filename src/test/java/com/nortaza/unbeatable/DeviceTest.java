/*
 * Launches ArcticaNativeActivity on Robolectric's default screen and checks the device queries,
 * the message box and the link call by their return values and by what the shadows record. Every
 * test calls device() before launch(), so the Android ID and the Play services package exist when
 * the activity starts.
 */
package com.nortaza.unbeatable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-4: start, device facts, message box, link. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	@Test
	public void startsFromTheManifestAndRunsItsLifecycle() {
		StartExample.device("8f3a21c94be07d15");
		ActivityController<ArcticaNativeActivity> c = StartExample.launch();
		assertTrue(c.get().getWindow().getDecorView().isAttachedToWindow());
		// A second pause and resume before stopping checks that the activity takes a repeated
		// lifecycle without failing.
		c.pause().resume().pause().stop().destroy();
		assertTrue(c.get().isDestroyed());
	}

	@Test
	public void deviceFacts() {
		StartExample.device("8f3a21c94be07d15");
		ArcticaNativeActivity a = StartExample.launch().get();
		assertEquals(2, a.init());
		assertEquals(320, a.screenwidth());
		// The diagonal comes in tenths of an inch, as StartExample's division by 10.0 shows.
		assertEquals(35, a.screendiagonal());
		shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(Surface.ROTATION_90, a.rotation());
		assertEquals(0, a.audioplaying());
		shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		assertEquals(1, a.audioplaying());

		int first = a.deviceid();
		// Equal to String.hashCode of the ANDROID_ID setting; the test expects the setting to be
		// read again on each call, so changing it changes the id.
		assertEquals("8f3a21c94be07d15".hashCode(), first);
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "31d0c6a7e2f94b58");
		assertNotEquals(first, a.deviceid());
	}

	@Test
	public void diagonalIsMinusOneForImplausibleMetrics() {
		StartExample.device("8f3a21c94be07d15");
		ArcticaNativeActivity a = StartExample.launch().get();
		// An xdpi of 40 would make the 320 px width 8 inches across, and such metrics are answered
		// with -1.
		shadowOf(a.getWindowManager().getDefaultDisplay()).setXdpi(40);
		assertEquals(-1, a.screendiagonal());
	}

	private static AlertDialog messagebox(ArcticaNativeActivity a, String negative) {
		assertEquals(1, a.messagebox("Quit the game?", "Leaving", "Yes", negative));
		// -1 while the box is still open; the answer arrives only after a button press or a
		// cancel.
		assertEquals(-1, a.inmessagebox());
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Leaving", shadowOf(d).getTitle().toString());
		assertEquals("Quit the game?", shadowOf(d).getMessage().toString());
		return d;
	}

	@Test
	public void messageboxAnswersByButton() {
		StartExample.device("8f3a21c94be07d15");
		ArcticaNativeActivity a = StartExample.launch().get();
		messagebox(a, "No").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog passes button clicks through a Handler message, so the looper must run
		// before the answer is recorded: 1 for the positive button, 0 for the negative one or a
		// cancel.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, a.inmessagebox());
		AlertDialog d = messagebox(a, "No");
		assertEquals("No", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, a.inmessagebox());
		messagebox(a, "No").cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, a.inmessagebox());
	}

	@Test
	public void messageboxHasNoNegativeButtonWhenNoneIsGiven() {
		StartExample.device("8f3a21c94be07d15");
		ArcticaNativeActivity a = StartExample.launch().get();
		// Both an empty string and null leave the negative button hidden.
		assertEquals(View.GONE, messagebox(a, "").getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.GONE, messagebox(a, null).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void starturlStartsAViewIntent() {
		StartExample.device("8f3a21c94be07d15");
		ArcticaNativeActivity a = StartExample.launch().get();
		assertEquals(1, a.starturl("https://example.com/help"));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://example.com/help", i.getDataString());
	}
}
