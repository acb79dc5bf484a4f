/*
 * Checks the activity's sign-in, score, achievement and leaderboard calls. Connection callbacks
 * are posted, so each result shows only after idle() runs the main looper. @Before turns
 * intermission off; with it off, a failed connection starts no resolution and a board waiting to
 * be shown is dropped.
 */
package com.nortaza.unbeatable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5 and 8-12: intermission, sign-in, scores, achievements, leaderboards. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
	private ArcticaNativeActivity a;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void start() {
		StartExample.device("8f3a21c94be07d15");
		a = StartExample.launch().get();
		a.intermissionoff();
	}

	/**
	 * initglobalscores returns 1 at once, but globalscoresready stays 0 until the posted
	 * connection runs.
	 */
	private void signIn() {
		assertEquals(1, a.initglobalscores());
		assertEquals(0, a.globalscoresready());
		idle();
		assertEquals(1, a.globalscoresready());
	}

	@Test
	public void signInSuspendFailureAndReconnect() {
		signIn();
		a.onConnectionSuspended(1);
		assertEquals(0, a.globalscoresready());

		// Error code 4 together with a PendingIntent makes hasResolution true, so only the
		// intermission setting decides whether the resolution starts.
		ConnectionResult failed = new ConnectionResult(4, PendingIntent.getActivity(a, 0,
				new Intent("com.google.android.gms.SIGN_IN"), PendingIntent.FLAG_IMMUTABLE));
		a.onConnectionFailed(failed);
		assertNull(shadowOf(a).getLastIntentSenderRequest());
		a.intermissionon();
		a.onConnectionFailed(failed);
		ShadowActivity.IntentSenderRequest resolution = shadowOf(a).getLastIntentSenderRequest();
		assertEquals(1002, resolution.requestCode);
		// The resolution comes back under 1002: a cancel leaves the client signed out, and
		// RESULT_OK connects it again.
		a.onActivityResult(1002, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(0, a.globalscoresready());
		a.onActivityResult(1002, Activity.RESULT_OK, null);
		idle();
		assertEquals(1, a.globalscoresready());

		// Result code 10001 for request 351, the code the leaderboard screens are started with,
		// disconnects the client.
		a.onActivityResult(351, 10001, null);
		assertEquals(0, a.globalscoresready());
		assertFalse(a.mGoogleApiClient.isConnected());
		a.intermissionoff();
	}

	@Test
	public void intermissionOffDropsTheBoardWaitingToBeShown() {
		signIn();
		// The board asked for after this disconnection waits for the reconnect; intermissionoff
		// drops it, so the reconnect shows nothing.
		a.onActivityResult(351, 10001, null);
		a.displayboard("level1");
		a.intermissionoff();
		idle();
		assertEquals(1, a.globalscoresready());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void reportsScoresToTheMappedLeaderboard() {
		signIn();
		// Each report lands on LEADERBOARD_ID_ plus the level name in capitals, whatever case it
		// was given in: currency 3 is stored as 30000, time 5 as 50, and level9 is not stored.
		assertEquals(1, a.reportscore("level2", 1234));
		a.reportcurrency("level1", 3);
		a.reporttime("LEVEL3", 5);
		a.reportscore("level9", 77);
		assertEquals(1234L, (long) a.mGoogleApiClient.scores.get("LEADERBOARD_ID_LEVEL2"));
		assertEquals(30000L, (long) a.mGoogleApiClient.scores.get("LEADERBOARD_ID_LEVEL1"));
		assertEquals(50L, (long) a.mGoogleApiClient.scores.get("LEADERBOARD_ID_LEVEL3"));
		assertEquals(3, a.mGoogleApiClient.scores.size());
	}

	@Test
	public void unlocksAnAchievement() {
		signIn();
		assertEquals(1, a.unlockachievement("level2"));
		assertEquals(Collections.singleton("LEADERBOARD_ID_LEVEL2"), a.mGoogleApiClient.achievements);
	}

	@Test
	public void displaysLeaderboards() {
		signIn();
		// An empty name opens all boards and a level name opens that one board, both for result
		// 351.
		a.displayboard("");
		ShadowActivity.IntentForResult all = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(351, all.requestCode);
		assertEquals(Leaderboards.ACTION_SHOW_ALL, all.intent.getAction());
		a.displayboard("level1");
		ShadowActivity.IntentForResult one = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(351, one.requestCode);
		assertEquals("LEADERBOARD_ID_LEVEL1", one.intent.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
	}

	@Test
	public void displayboardConnectsFirstThenShowsTheBoard() {
		a.initglobalscores();
		a.displayboard("level2");
		// Before the connection finishes nothing is started; the board opens once idle() completes
		// the sign-in.
		assertNull(shadowOf(a).getNextStartedActivity());
		idle();
		ShadowActivity.IntentForResult shown = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(351, shown.requestCode);
		assertEquals("LEADERBOARD_ID_LEVEL2", shown.intent.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
	}

	@Test
	public void displayboardWithoutPlayServicesOffersThem() {
		// Without the Play services package, displayboard offers a dialog whose positive button
		// starts an activity for result 2464.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
		a.initglobalscores();
		a.displayboard("level1");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2464, shadowOf(a).getNextStartedActivityForResult().requestCode);
		// A cancel leaves initing at 3; after device() reinstalls the package, RESULT_OK brings it
		// to 2, the value init() gives in DeviceTest.
		a.onActivityResult(2464, Activity.RESULT_CANCELED, null);
		assertEquals(3, ArcticaNativeActivity.initing);
		StartExample.device("8f3a21c94be07d15");
		a.onActivityResult(2464, Activity.RESULT_OK, null);
		assertEquals(2, ArcticaNativeActivity.initing);
	}

	@Test
	public void loadsThePlayersScore() {
		signIn();
		a.reportscore("level1", 500);
		a.loadscore("level1", 77);
		a.loadscore("level2", 88);
		long[] buf = new long[8];
		// Before idle() the test expects 0 and 1, then 0 on the next call; afterwards 77, the
		// number passed with level1, and 500, its reported score, with level2's 88 absent.
		assertEquals(2, a.getscores(buf));
		assertArrayEquals(new long[] {0, 1}, Arrays.copyOf(buf, 2));
		assertEquals(0, a.getscores(buf));
		idle();
		assertEquals(2, a.getscores(buf));
		assertArrayEquals(new long[] {77, 500}, Arrays.copyOf(buf, 2));
	}
}
