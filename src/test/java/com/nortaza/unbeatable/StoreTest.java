/*
 * Drives the activity's purchase calls against the StoreService bound by StartExample.device():
 * start-up, buying through a confirmation dialog and the payment result, and restoring. store is
 * kept so tests can mark SKUs owned. Items are named by display name, e.g. Level Pack, which
 * reaches the store as levelpack.
 */
package com.nortaza.unbeatable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 13-15: store start-up, buying, restoring. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private StoreService store;
	private ActivityController<ArcticaNativeActivity> controller;
	private ArcticaNativeActivity a;

	@Before
	public void start() {
		store = StartExample.device("8f3a21c94be07d15");
		controller = StartExample.launch();
		a = controller.get();
	}

	private void startStore() throws InterruptedException {
		assertEquals(0, a.purchaseready());
		assertEquals(0, a.purchaseitemready("Level Pack"));
		assertEquals(1, a.initpurchase());
		// The store start-up ends in its own time, so the loop runs the main looper and sleeps in
		// turn, giving up after 200 rounds of 25 ms, about 5 s.
		for (int i = 0; i < 200 && a.purchaseready() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(1, a.purchaseready());
	}

	/**
	 * Idles first so that any posted dialog is on screen before it is read.
	 */
	private static AlertDialog dialog(String title, String message) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(title, shadowOf(d).getTitle().toString());
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsTheStoreAndReadsTheCatalogue() throws Exception {
		startStore();
		assertEquals(1, a.purchaseitemready("Level Pack"));
		// Not ready, because the catalogue lists no practice SKU and so no price comes back for
		// it.
		assertEquals(0, a.purchaseitemready("Practice Mode"));
		controller.destroy();
		// Destroying the activity unbinds its one billing connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void storeMissingEndsTheStartUpAndDestroyLeavesItUnbound() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		assertEquals(1, a.initpurchase());
		int again = 0;
		// The first call starts up and returns 1; later calls give 0 until the failed start-up has
		// ended, then 1 again, and the store never becomes ready.
		for (int i = 0; i < 200 && (again = a.initpurchase()) == 0; i++) {
			Thread.sleep(25);
		}
		assertEquals(1, again);
		assertEquals(0, a.purchaseready());
		// as on a device, unbinding a connection that was never bound throws
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
		// destroy has to finish without calling unbindService, which would throw here.
		controller.destroy();
	}

	@Test
	public void buysAnItem() throws Exception {
		startStore();
		// -1 means the purchase waits on the confirmation dialog, whose message carries the
		// catalogue price.
		assertEquals(-1, a.purchase("Unlock the level pack", "Level Pack"));
		click(dialog("Purchase", "Unlock the level pack for $2.99?"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1001, shadowOf(a).getLastIntentSenderRequest().requestCode);
		// Sending the recorded IntentSender starts the payment activity; purchasing stays -1 until
		// the result comes back under 1001 with RESPONSE_CODE 0.
		shadowOf(a).getLastIntentSenderRequest().send();
		Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("levelpack", pay.getStringExtra("productId"));
		assertEquals(-1, a.purchasing());
		a.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		assertEquals(1, a.purchasing());
	}

	@Test
	public void buyingCancelledOrDeclined() throws Exception {
		startStore();
		a.purchase("Unlock level 2", "Level 2");
		click(dialog("Purchase", "Unlock level 2 for $0.99?"), DialogInterface.BUTTON_POSITIVE);
		// RESPONSE_CODE 1 brings a cancellation message and leaves purchasing at 0, as declining
		// the confirmation does.
		a.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		click(dialog("Purchase cancelled", "Cancelled by user"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, a.purchasing());

		a.purchase("Unlock level 2", "Level 2");
		click(dialog("Purchase", "Unlock level 2 for $0.99?"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, a.purchasing());
	}

	@Test
	public void buyingAnOwnedItemOrWithoutTheStore() throws Exception {
		// Before initpurchase the store is unavailable, so only an explaining dialog appears.
		a.purchase("Go ad-free", "Ad-Free Upgrade");
		click(dialog("Store unavailable", "Check your internet connection"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, a.purchasing());

		startStore();
		// An owned SKU gets code 7 instead of a buy intent, which the activity answers with a
		// dialog and counts as bought (1).
		store.own("adfree");
		a.purchase("Go ad-free", "Ad-Free Upgrade");
		click(dialog("Purchase", "Go ad-free for $1.99?"), DialogInterface.BUTTON_POSITIVE);
		click(dialog("Item already purchased", "Click OK to download it for free"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, a.purchasing());
	}

	@Test
	public void restoresPurchases() throws Exception {
		int[] hashes = new int[4];
		assertEquals(0, a.restorepurchases(hashes));
		dialog("Store unavailable", "Check your internet connection");

		startStore();
		assertEquals(0, a.restorepurchases(hashes));
		dialog("Restore failed", "No previous purchases found");

		store.own("adfree");
		store.own("levelpack");
		// Returns the number of owned SKUs, lists their display names in the order they were
		// owned, and writes one hash per item, leaving the rest of the array 0.
		assertEquals(2, a.restorepurchases(hashes));
		dialog("Restored purchases", "Ad-Free Upgrade\nLevel Pack");
		// CRC-32 of the display names after four 0xff bytes, inverted
		assertArrayEquals(new int[] {1455982975, -1986259276, 0, 0}, hashes);
	}
}
