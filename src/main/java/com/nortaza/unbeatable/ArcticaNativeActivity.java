/*
 * Bridges a native game to Android services: message boxes, display queries, banner and
 * interstitial ads, Google Play Games leaderboards and achievements, and in-app billing. Native
 * code calls the public int-returning methods from its own thread. Most of them post their UI work
 * with runOnUiThread and return at once, so outcomes come back through volatile state fields that
 * the native side polls later, such as inmessagebox, adinited, iadstate, connected and purchasing.
 * Activity results are routed back by request code: 2464 for the Play Services error dialog, 1002
 * for sign-in resolution, 351 for leaderboard screens and 1001 for purchases. Billing works only
 * after initpurchase has bound the billing service on a background thread.
 */
package com.nortaza.unbeatable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.zip.CRC32;

import org.json.JSONObject;

public class ArcticaNativeActivity extends NativeActivity implements
		GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks {
	/**
	 * Polled by native code through inmessagebox(): -1 while a messagebox dialog is open, 1 after
	 * the positive button, 0 after the negative button or a cancel.
	 */
	static volatile int inmessagebox = 0;
	/**
	 * Only while this is true does onConnectionFailed start a sign-in resolution, so connection
	 * failures during gameplay stay silent.
	 */
	static volatile boolean intermission = false;
	static volatile int initing = 0; // 2 = successful, 3 = failed

	/**
	 * Lets the anonymous Runnables and listeners below pass the activity without writing
	 * ArcticaNativeActivity.this.
	 */
	final ArcticaNativeActivity activity = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override //android.app.Activity
	protected void onResume() {
		super.onResume();
		// Passing 0 for both animations turns off the window transition, so returning to the game
		// shows no slide or fade.
		overridePendingTransition(0, 0);
	}

	@Override //android.app.Activity
	protected void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
	}

	public int intermissionon() {
		intermission = true;
		return 0;
	}

	public int intermissionoff() {
		// Clearing displayboard here keeps onConnected from opening a leaderboard the player asked
		// for before the intermission ended.
		displayboard = null;
		intermission = false;
		return 0;
	}

	@Override
	protected void onActivityResult(int reqcode, int resp, Intent intent) {
		super.onActivityResult(reqcode, resp, intent);
		// 2464 comes back from the Play Services error dialog shown in displayboard, so
		// availability is checked again and the outcome is published through initing.
		if (reqcode == 2464) {
			int error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (error == ConnectionResult.SUCCESS) {
				initing = 2;
			} else {
				initing = 3;
			}
		}
		// 1002 is the sign-in resolution started by onConnectionFailed; after it the client
		// connects again so that onConnected can run.
		if (reqcode == 1002 && (resp == Activity.RESULT_OK || reqcode == 10001)) {
			if (mGoogleApiClient != null) {
				mGoogleApiClient.connect();
			}
		}
		// 351 is the request code of the leaderboard screens started in onConnected and
		// displayboard; this result drops the connection and resets connected.
		if (reqcode == 351 && resp == 10001) {
			mGoogleApiClient.disconnect();
			connected = 0;
		}
		if (reqcode == 1001) { //in-app purchase
			if (intent == null) {
				cancelPurchase("Purchase cancelled", "Unknown error");
			} else {
				// A missing RESPONSE_CODE extra reads as 0 and is treated as a successful
				// purchase.
				int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
				if (responseCode == 0) { //bought
					if (isconsumable(pname)) {
						try {
							JSONObject jo = new JSONObject(intent.getStringExtra("INAPP_PURCHASE_DATA"));
							consumebytoken(jo.getString("purchaseToken"));						
						} catch (Throwable t) {
						}
					}
					// purchasing is the flag the native side polls; setting 1 here reports the
					// finished purchase.
					purchasing = 1;
				} else if (responseCode == 1) {
					cancelPurchase("Purchase cancelled", "Cancelled by user");
				} else {
					cancelPurchase("Purchase cancelled", "Unknown error");
				}
			}
		}
	}

	/**
	 * Shows a single-button alert; dismissing or cancelling it sets initing to 3, the failed
	 * value.
	 */
	protected void die(String title, String message) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

		dlgAlert.setTitle(title);
		dlgAlert.setMessage(message);
		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override           
			public void onClick(DialogInterface dialog, int whichButton) {
				initing = 3;
				dialog.dismiss();
			}
		});
		dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				initing = 3;
			}
		});

		dlgAlert.setCancelable(true);		
		dlgAlert.create().show();
	}
	
	/**
	 * Reports success at once; 2 is the value initing uses for success.
	 */
	public int init() {
		return 2;
	}

	public int rotation() {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Returns one of the Surface.ROTATION_* constants, 0 to 3, in quarter turns from the
		// natural orientation.
		return display.getRotation(); 
	}

	public int audioplaying() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 1 when any app is playing music through the music stream, which lets the game decide
		// whether to start its own audio.
		return am.isMusicActive()?1:0;
	}

	public int screenwidth() {
		Display display = getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	public int deviceid() {
		String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		// Returns only the hash of the ANDROID_ID string, so the native side gets an int rather
		// than the text.
		return deviceId.hashCode();
	}

	public int starturl(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			startActivity(browserIntent);
		} catch (Throwable ignore) {
		}
		// Returns 1 even when no activity can handle the URL, because the exception is ignored.
		return 1;
	}

	/**
	 * Returns the diagonal in tenths of an inch, or -1 when the metrics look implausible or cannot
	 * be read.
	 */
	public int screendiagonal() {
		int ret = -1;
		try {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Values of 100 pixels or less, or 50 dpi or less, are rejected so that the division
			// by dpi cannot produce a nonsense size.
			if (dm.widthPixels > 100 && dm.heightPixels > 100 && dm.xdpi > 50 && dm.ydpi > 50) {
				float wi = dm.widthPixels / dm.xdpi;
				float hi = dm.heightPixels / dm.ydpi;
				double x = Math.pow(wi, 2);
				double y = Math.pow(hi, 2);
				double screenInches = Math.sqrt(x+y);
				// Example: 1080x1920 at 440 dpi in both axes gives 2.4545 and 4.3636 inches, whose
				// squares are 6.025 and 19.04; the root 5.0066 times 10 is truncated to 50.
				ret = (int) (screenInches * 10);
			}
		} catch (Throwable ignore) {			
		}
		return ret;
	}

	public int inmessagebox() {
		return inmessagebox;
	}

	/**
	 * Non-blocking: sets inmessagebox to -1 and returns 1 at once, and the dialog result lands in
	 * inmessagebox later on the UI thread.
	 */
	public int messagebox(final String message, final String title, final String positive, final String negative) {
		// Set before posting, so a poll made right after this call already sees the dialog as
		// pending even though it is not shown yet.
		inmessagebox = -1;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ArcticaNativeActivity.this);

				dlgAlert.setTitle(title);
				dlgAlert.setMessage(message);
				dlgAlert.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override           
					public void onClick(DialogInterface dialog, int whichButton) {
						inmessagebox = 1;
						dialog.dismiss();
					}
				});
				// With a null or empty negative label the dialog has a single button, and only
				// cancelling can produce 0.
				if (negative != null && !negative.isEmpty()) {
					dlgAlert.setNegativeButton(negative, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							inmessagebox = 0;
							dialog.dismiss();
						}
					});
				}
				dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {			
					@Override
					public void onCancel(DialogInterface dialog) {
						inmessagebox = 0;
					}
				});

				dlgAlert.setCancelable(true);		
				dlgAlert.create().show();
			}
		});
		return 1;
	}

	private AdView adView = null;
	/**
	 * Pixel height of the smart banner, measured in setbannerheight and reported through
	 * getbannerheight.
	 */
	private volatile int bannerheight = 0;
	/**
	 * Remembers whether the banner should be visible, so onAdLoaded can open the popup when a load
	 * finishes after showbanner(1).
	 */
	private volatile boolean showing = false;
	/**
	 * The window that holds adView at the bottom of the screen; null whenever the banner is
	 * hidden.
	 */
	private volatile PopupWindow popup = null;
	private volatile int adinited = 0; // 0 = notinited, 1 = initing, 2 = loading, 3 = loaded, -1 = disabled, -2 = disabled due to error

	/**
	 * Measures the smart banner for the current screen, stores the height in bannerheight and
	 * resizes an open popup to match.
	 */
	private void setbannerheight() {
		try {
			int width = AdSize.SMART_BANNER.getWidthInPixels(this);
			int height = AdSize.SMART_BANNER.getHeightInPixels(this);
			bannerheight = height;
			if (popup != null) {
				popup.setWidth(width);
				popup.setHeight(height);
				popup.update();
			}
		} catch (Throwable ignore) {
		}
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		// After a rotation the smart banner size changes, so a loaded banner is measured again.
		if (adinited == 3) {
			setbannerheight();
		}
	}

	/**
	 * Per-process cache for disableadmob(): -1 not checked yet, 0 ads allowed, 1 ads disabled.
	 */
	private static int disableadmob = -1;

	// Ads stay disabled for a day after a crash inside the ads library
	private boolean disableadmob() {
		// The preference is read only once per process; later calls return the cached answer.
		if (disableadmob >= 0) {
			return disableadmob <= 0 ? false : true;
		}
		long currentTime = 0;
		try {
			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				long t = System.currentTimeMillis();
				// Guards against a clock set near the epoch, where subtracting the stored time
				// would make no sense.
				if (t > 24 * 3600L * 1000) {
					currentTime = t - p.getLong("performancetweak", 0);
				}
			}
		} catch (Throwable e) {
		}
    	// Example: a crash stored 3 hours ago gives 10,800,000 ms, under the 86,400,000 ms limit,
    	// so ads are disabled. With no stored value the difference equals the current time and ads
    	// stay enabled.
    	if (currentTime > 0 && currentTime < 24 * 3600L * 1000) {
    		disableadmob = 1;
    	} else {
    		disableadmob = 0;
    	}
    	return disableadmob <= 0 ? false : true;
	}
	
	/**
	 * show below 0 turns banners off for good, 0 hides the banner and may refresh it, and above 0
	 * shows it. The return value is adinited, which the native side uses as the banner state.
	 */
	public int showbanner(final int show) {
		// API levels 9 to 13 never get banners and always see -2.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			return -2;
		}
		if (adinited < 0) {
			return adinited;
		}
		// The teardown posted below moves adinited from -1 to -2 once adView is destroyed. If ads
		// were never past initing there is nothing to destroy, so it goes straight to -2.
		if (show < 0) {
			bannerheight = 0;
			if (adinited < 2) {
				adinited = -2;
				return -2;
			} else {
				adinited = -1;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (popup != null) {
								popup.dismiss();
								popup = null;
							}
							adView.destroy();
							adView = null;
							adinited = -2;	
						} catch (Throwable ignore) {
						}
					}
				});
				return adinited;
			}
		}
		showing = show > 0;
		// The first show request creates the banner; the call returns 1 at once, and the UI thread
		// moves adinited to 2 after loadAd starts.
		if (show > 0 && adinited == 0) {
			adinited = 1;
			runOnUiThread(new Runnable() {
			    @Override
				public void run() {
			    	// Checked on the UI thread, so a recent crash inside the ads library leaves
			    	// banners disabled as -2.
			    	if (disableadmob()) {
			    		adinited = -2;
			    		return;			    		
			    	}
					try {
						adView = new AdView(activity);
					    adView.setAdSize(AdSize.SMART_BANNER);
					    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					    adRequest = new AdRequest.Builder().build();
					    adView.setAdListener(new AdListener() {
							@Override
						    public void onAdLoaded() {
								lastloaded = System.currentTimeMillis();
								if (adinited == 2) {
									adinited = 3;
								}
								setbannerheight();
								// If the game asked to show the banner while it was still loading,
								// the re-entrant showbanner(1) now opens the popup because
								// adinited is 3.
								if (showing) {
									if (popup == null) {
										showbanner(1);
									}
								}
							}
						});
					    adView.loadAd(adRequest);
					    lastloaded = System.currentTimeMillis();
					    adinited = 2;
					} catch (Throwable ignore) {
					}
				}
			});
			return adinited;	
		}
		// Hide and show requests are ignored until the banner has at least started loading.
		if (adinited < 2) {
			return adinited;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (show == 0) {
						long now = System.currentTimeMillis();
						// Hiding the banner also refreshes it, but no more often than once every
						// 30 seconds, measured from lastloaded.
						if (now - lastloaded > 30 * 1000) {
							lastloaded = now;
							adView.loadAd(adRequest);
						}
						if (popup != null) {
							popup.dismiss();
							popup = null;
						}
					}
					// A popup is created only once the ad has loaded (adinited 3); earlier show
					// requests are handled by onAdLoaded.
					if (show > 0 && popup == null && adinited == 3) {
						popup = new PopupWindow(adView);
						setbannerheight();
						LinearLayout layout = new LinearLayout(activity);
						layout.setOrientation(LinearLayout.VERTICAL);
						popup.setAnimationStyle(R.style.PopupAnimation);
						popup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);						
					}
				} catch (Throwable ignore) {
				}
			}
		});
		return adinited;
	}

	public int getbannerheight() {
		// Reports -1 until the banner is loading or loaded, and also whenever banners are
		// disabled, because those states are negative.
		return adinited < 2 ? -1 : bannerheight;
	}

	private InterstitialAd iAd;
	private AdRequest adRequest;
	private AdRequest iadrequest;
	/**
	 * Time of the last banner load or reload request, used to throttle refreshes to one per 30
	 * seconds.
	 */
	private long lastloaded;
	/**
	 * 1 from displayad until the interstitial is closed, polled through adshowing().
	 */
	private volatile int adshowing;
	/**
	 * Nonzero lets reloadiad schedule new interstitial loads; displayadnoreload clears it.
	 */
	private volatile int reload;

	private volatile int iadstate = 0; // 0 = notloaded, 1 = loading, 2 = loaded, -1 = try again later, 3 = no fill
	/**
	 * Counts non-no-fill load failures, so only the first five get a quick retry.
	 */
	private int ifailed = 0;
	/**
	 * Created during activity construction on the main thread, so reloadiadtask also runs there.
	 */
	private Handler mHandler = new Handler();
	private boolean inited = false;
	
	private Runnable reloadiadtask = new Runnable() {
		@Override
		public void run() {
			iadstate = 1;
			iAd.loadAd(iadrequest);
		}
	};

	/**
	 * Removing the pending task first keeps at most one reload queued, with the newest delay
	 * taking effect.
	 */
	private void reloadiad(int delay) {
		if (reload != 0) {
			mHandler.removeCallbacks(reloadiadtask);
			mHandler.postDelayed(reloadiadtask, delay);
		}
	}
	
	/**
	 * Runs only once per activity. It installs a crash hook for the ads library and then starts
	 * loading the first interstitial on the UI thread.
	 */
	public int initads() {
		if (inited) {
			return 1;
		}
		inited = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			return 1;
		}
		runOnUiThread(new Runnable() {
		    @Override
			public void run() {
				try {
				    final Thread.UncaughtExceptionHandler oldEh = Thread.getDefaultUncaughtExceptionHandler();
				    Thread.UncaughtExceptionHandler newEh = new Thread.UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(Thread thread, Throwable e) {
							// The original throwable is kept because e is reused to walk the cause
							// chain, up to 100 levels deep.
							final Throwable crash = e;
							// Remember crashes inside the ads library so ads get disabled for a while
							for (int i = 0; i < 100 && e != null; i++, e = e.getCause()) {
								StackTraceElement[] stelist = e.getStackTrace();
								for (StackTraceElement ste : stelist) {
					            	if (ste.getClassName().contains("com.google.android.gms.ads")) {
					            		SharedPreferences p = getPreferences(MODE_PRIVATE);
					            		SharedPreferences.Editor editor = p.edit();
					            		editor.putLong("performancetweak", System.currentTimeMillis());
					            		editor.commit();
					            		// Setting i to 100 together with break ends both loops
					            		// after the first ads frame is found, so the timestamp is
					            		// written only once.
					            		i = 100;
					            		break;
					                }
								}
			                }
			                // The previous handler still runs, so the normal crash handling goes
			                // on after the timestamp has been saved.
			                if (oldEh != null) {
			                	oldEh.uncaughtException(thread, crash);
			                }
						}
				    };
				    if (newEh != null) {
				    	Thread.setDefaultUncaughtExceptionHandler(newEh);
				    }
		    	} catch (Throwable ignore) {
		    	}
		    	// Checked after the hook is installed, so a recent ads crash skips interstitials
		    	// while the hook stays in place for later crashes.
		    	if (disableadmob()) {
		    		return;
		    	}
				try {
					reload = 1;
					ifailed = 0;
					iadstate = 0;
					iAd = new InterstitialAd(activity);
					iAd.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
					iAd.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							iadstate = 2;
						}
						@Override
						public void onAdClosed() {
							adshowing = 0;
							reloadiad(2*1000); 
						}
						@Override
					    public void onAdFailedToLoad(int errorCode) {
							// No fill sets state 3 and retries after two minutes.
							if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
								iadstate = 3;
								reloadiad(120*1000);
							} else if (ifailed++ < 5) {
								reloadiad(2*1000);
							} else {
								iadstate = -1;
								reloadiad(5*60*1000);
							}
					    }
					});
					iadrequest = new AdRequest.Builder().build();
					iadstate = 1;
					iAd.loadAd(iadrequest);
				} catch (Throwable ignore) {
				}
			}
		});
		return 1;
	}

	/**
	 * Shows the interstitial and stops all later automatic reloads, including the one after it
	 * closes.
	 */
	public int displayadnoreload() {
		reload = 0;
		return displayad();
	}

	/**
	 * Returns 1 only when an interstitial is loaded (iadstate 2); otherwise it returns 0 and shows
	 * nothing.
	 */
	public int displayad() {
		if (iadstate == 2) {
			adshowing = 1;
			runOnUiThread(new Runnable() {
				@Override
			    public void run() {
					// Reset on the UI thread right before show, so getadstatus no longer reports a
					// loaded ad that has been used.
					iadstate = 0;
					try {
						iAd.show();
					} catch (Throwable ignore) {
					}
				}
			});
			return 1;
		}
		return 0;
	}
	
	public int getadstatus() {
		return iadstate;
	}
	
	public int adshowing() {
		return adshowing;
	}
	
	public void onConnectionFailed(ConnectionResult c) {
		if (intermission && c != null && c.hasResolution()) {
			  try {
	    		  c.startResolutionForResult(this, 1002);
			  } catch (IntentSender.SendIntentException e) {
			  }
		}
	}

	GoogleApiClient mGoogleApiClient = null;
	/**
	 * A leaderboard request made while disconnected: null for none, an empty string for all
	 * boards, otherwise a board name for getidforname.
	 */
	volatile String displayboard = null;
	/**
	 * 1 after onConnected and 0 after a suspension or a 10001 leaderboard result; returned by the
	 * score, achievement and leaderboard calls.
	 */
	private volatile int connected;
	
	public void onConnected(Bundle connectionHint) {
		connected = 1;
		synchronized(scores) {
			// The first connection seeds the list with a pair whose pointer is 0 and whose score
			// is 1, which getscores hands out on its next call.
			if (scores.isEmpty()) {
				scores.add(0l);
				scores.add(1l);
			}
		}
		if (displayboard != null) {
			try {
				// An empty string opens the list of all leaderboards, and a name opens that single
				// board; names with no ID are dropped.
				if (displayboard.equals("")) {
					Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient);
					startActivityForResult(intent, 351);
				} else {
					String id = getidforname(displayboard);
					if (id != null) {
						Intent intent = Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, id);
						startActivityForResult(intent, 351);
					}
				}
				// Cleared after the attempt, so each stored request opens at most one screen.
				displayboard = null;
			} catch (Throwable ignore) {
			}
		}
	}
	
	public void onConnectionSuspended(int cause) {
		displayboard = null;
		connected = 0;
	}
	
	/**
	 * Builds the Games client on the UI thread and starts connecting. Results arrive through
	 * onConnected or onConnectionFailed, and native code polls globalscoresready.
	 */
	public int initglobalscores() {
		runOnUiThread(new Runnable() {
		    @Override
			public void run() {
				try {
					mGoogleApiClient = new GoogleApiClient.Builder(activity, activity, activity).
							addApi(Games.API).
							setViewForPopups(getWindow().getDecorView().findViewById(android.R.id.content)).
							build();
					if (mGoogleApiClient != null) {
						mGoogleApiClient.connect();
					}
				} catch (Throwable t) {
				}
			}
		});
		return 1;
	}
	
	public int globalscoresready() {
		return connected;
	}
	
	/**
	 * Looks up names case-insensitively in name, ID pairs, so "Level2" finds the second entry;
	 * unknown names return null and the caller skips them.
	 */
	private String getidforname(String name) {
		String[] names = new String[]{"level1", "LEADERBOARD_ID_LEVEL1",
									  "level2", "LEADERBOARD_ID_LEVEL2",
									  "level3", "LEADERBOARD_ID_LEVEL3"};
		for (int i = 0; i < names.length; i += 2) {
			if (name.equalsIgnoreCase(names[i])) {
				return names[i + 1];
			}
		}
		return null;
	}

	/**
	 * Submits the score without blocking and only while connected. It returns connected as it
	 * stands when the call is made, not whether the submission succeeded.
	 */
	public int reportscore(final String board, final long score) {
		runOnUiThread(new Runnable() {
		    @Override
			public void run() {
				try {
					if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
						String id = getidforname(board);
						if (id != null) {
						    Games.Leaderboards.submitScore(mGoogleApiClient, id, score);
						}
					}				
				} catch (Throwable t) {
				}
			}
		});		
		return connected;
	}
	
	public int reportcurrency(String board, long score) {
		// Scales currency by 10000 before submitting, so 12 becomes 120000.
		return reportscore(board, score * 10000);
	}
	
	public int reporttime(String board, long score) {
		// Scales time by 10 before submitting, so 57 becomes 570.
		return reportscore(board, score * 10);
	}
	
	public int unlockachievement(final String a) {
		runOnUiThread(new Runnable() {
		    @Override
			public void run() {
				try {
					if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
						String id = getidforname(a);
						if (id != null) {
							Games.Achievements.unlock(mGoogleApiClient, id);
						}
					}
				} catch (Throwable t) {
				}
			}
		});		
		return connected;
	}
	
	/**
	 * When connected, opens the board at once. Otherwise it stores the board in displayboard and
	 * connects, or shows the Play Services error dialog, so that onConnected can open the board
	 * later.
	 */
	public int displayboard(final String board) {
		runOnUiThread(new Runnable() {
		    @Override
			public void run() {
		    	GoogleApiClient c = mGoogleApiClient;
				try {
					if (c != null) {
						if (mGoogleApiClient.isConnected()) {
							if (board == null || board.equals("")) {
								Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient);
								startActivityForResult(intent, 351);
							} else {
								String id = getidforname(board);
								if (id != null) {
									Intent intent = Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, id);
									if (intent != null) {
										startActivityForResult(intent, 351);
									}
								}
							}
						} else {
							displayboard = board;
							int error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
							if (error != ConnectionResult.SUCCESS) {
							    if (GooglePlayServicesUtil.isUserRecoverableError(error)) { 
								    // The dialog result comes back to onActivityResult with
								    // request code 2464, which sets initing.
								    Dialog d = GooglePlayServicesUtil.getErrorDialog(error, activity, 2464);
								    if (d != null) {
								    	d.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
											}
										});
								        d.show();
								    }
							    }
							} else {
								mGoogleApiClient.connect();
							}
						}
					}
				} catch (Throwable ignore) {
				}
			}
		});			
		return connected;
	}
	
	// Pairs of (pointer, score); a score of 0 means not loaded yet
	private volatile ArrayList<Long> scores = new ArrayList<Long>();
	
	/**
	 * Registers the pointer with a 0 score, unless it is already listed, and then asks Play Games
	 * for the player's all-time public score. The callback writes the raw score into the matching
	 * pair.
	 */
	public void loadscore(final String board, final long pointer) {
		synchronized(scores) {
			boolean found = false;
			for (int i = 0; i < scores.size(); i += 2) {
				// scores.get(i) is unboxed for the comparison with the long, so matching is by
				// value.
				if (scores.get(i) == pointer) {
					found = true;
					break;
				}
			}
			if (!found) {
				scores.add(pointer);
				scores.add(0l);
			}
		}
		runOnUiThread(new Runnable() {
		    @Override
			public void run() {
				try {
					if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
						String id = getidforname(board);
					    if (id != null) {
							PendingResult<Leaderboards.LoadPlayerScoreResult> loader =
									Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, id, 
											LeaderboardVariant.TIME_SPAN_ALL_TIME, 
											LeaderboardVariant.COLLECTION_PUBLIC);
							loader.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult> () {
								@Override
								public void onResult(Leaderboards.LoadPlayerScoreResult result) {
									synchronized(scores) {
										try {
											for (int i = 0; i < scores.size(); i += 2) {
												// Only a result with status code 0 and a non-null
												// score fills the slot; the scores lock is held so
												// that getscores never sees a half-written pair.
												if (scores.get(i) == pointer && result != null && result.getStatus().getStatusCode() == 0) {
													LeaderboardScore s = result.getScore();
													if (s != null) {
														scores.set(i + 1, s.getRawScore());
														break;
													}
												}
											}
										} catch (Throwable e) {
										}
									}
								}
							});
					    }
					}
				} catch (Throwable t) {
				}
			}
		});		
	}

	/**
	 * Copies finished (pointer, score) pairs into buf and removes them from the list, then returns
	 * how many longs were written, which is always even.
	 */
	public int getscores(long[] buf) {
		int max = buf.length;
		int p = 0;
		synchronized(scores) {
			for (int i = 0; i < scores.size(); i += 2) {
				// A pair needs two free slots: with buf length 5 at most two pairs fit, because p
				// reaches 4 and 4 < 4 fails.
				if (scores.get(i + 1) != 0 && p < max - 1) {
					buf[p++] = scores.get(i);
					buf[p++] = scores.get(i + 1);
					// Removing at index i twice drops both the pointer and the score, since the
					// score moves into slot i after the first removal.
					scores.remove(i);
					scores.remove(i);
					// Steps back one pair, so the loop increment lands on the pair that has moved
					// into the freed slot.
					i -= 2;
				}
			}
		}
		return p;
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The service is unbound only if bindService succeeded in initpurchase.
		if(mServiceBound) {
			unbindService(mServiceConn);
		}
	}	
	
	private volatile IInAppBillingService mService;
	private volatile boolean mServiceBound;
	/**
	 * Sets mService when the billing service connects; the initpurchase thread waits until that
	 * happens.
	 */
	private volatile ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);            
		}
	};

	private volatile int purchaseiniting = 0; // 1 = yes
	/**
	 * Holds the billing RESPONSE_CODE of getSkuDetails, with 0 meaning ready and 3 treated in
	 * purchase2 and restorepurchases as billing unavailable; -1 means not ready or failed.
	 */
	private volatile int purchaseinited = -1; // 0 = success
	private volatile Bundle skuDetails;

	/**
	 * Returns 0 while a setup is running and 1 otherwise. A finished success is kept, and any
	 * other result leads to a new attempt on the next call.
	 */
	public int initpurchase() {
		if (purchaseiniting == 1) {
			return 0;			
		}
		if (purchaseinited == 0) {
			return 1;
		}
		purchaseinited = -1;
		purchaseiniting = 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mServiceBound = bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
					if (!mServiceBound) {
						throw new IllegalStateException("Billing service not found");
					}
					// Polls once a second until onServiceConnected has set mService; the thread
					// waits here as long as the service does not connect.
					while (mServiceConn == null || mService == null) {
						SystemClock.sleep(1000);
					}
					ArrayList<String> skuList = new ArrayList<String> ();
					skuList.add("adfree");
					skuList.add("level2");
					skuList.add("practice");
					skuList.add("levelpack");
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
					// skuDetails is assigned before purchaseinited, so a 0 read elsewhere always
					// comes with the details bundle already set.
					purchaseinited = skuDetails.getInt("RESPONSE_CODE");
  	            	purchaseiniting = 0;
				} catch (Throwable t) {
					purchaseinited = -1;
  	            	purchaseiniting = 0;
				}
			}
		}).start();
		return 1;
	}
	
	/**
	 * Ready means setup succeeded and the store returned at least one product.
	 */
	public int purchaseready() {
		return (purchaseinited == 0 && !skuDetails.getStringArrayList("DETAILS_LIST").isEmpty()) ? 1 : 0; 
	}
	
	/**
	 * Takes a display name such as "Level 2" and reports 1 only when a non-empty price is known
	 * for its SKU.
	 */
	public int purchaseitemready(String item) {
		if (purchaseinited == 0) {
			String price = getprice(convertsku(item));
			if (price == null || price.isEmpty()) {
				return 0;
			} else {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Shows the failure reason, and reports purchasing 0 when the dialog is dismissed or cancelled
	 * rather than at once.
	 */
	private void cancelPurchase(final String title, final String message) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

		dlgAlert.setTitle(title);
		dlgAlert.setMessage(message);
		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override           
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				purchasing = 0;
			}
		});
		dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				purchasing = 0;
			}
		});

		dlgAlert.setCancelable(true);		
		dlgAlert.create().show();
	}

	/**
	 * Posts a single-button alert to the UI thread, so restorepurchases can call it from any
	 * thread.
	 */
	private void alert(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ArcticaNativeActivity.this);

				dlgAlert.setTitle(title);
				dlgAlert.setMessage(message);
				dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override           
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {			
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});

				dlgAlert.setCancelable(true);		
				dlgAlert.create().show();
			}
		});
	}
	
	/**
	 * Sets purchasing to 1 only when the player dismisses the dialog, so the game unlocks the item
	 * after the message has been read.
	 */
	private void purchaseSuccesfull(final String title, final String message) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

		dlgAlert.setTitle(title);
		dlgAlert.setMessage(message);
		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override           
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				purchasing = 1;
			}
		});
		dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				purchasing = 1;
			}
		});

		dlgAlert.setCancelable(true);		
		dlgAlert.create().show();
	}
	
	private boolean isconsumable(String sku) {
		// No SKU is consumable here, so the consume branches in onActivityResult, purchase2 and
		// restorepurchases are never taken.
		return false;
	}
	
	// Maps a display name to its SKU and back
	private String convertsku(String name) {
		String[] names = new String[]{"Ad-Free Upgrade", "adfree",
									  "Level 2", "level2",
									  "Practice Mode", "practice",
									  "Level Pack", "levelpack"};
		for (int i = 0; i < names.length; i++) {
			if (name.equals(names[i])) {
				// Entries come in name, SKU pairs, and i ^ 1 gives the partner: "Level 2" at index
				// 2 maps to index 3, "level2", and "level2" maps back to index 2.
				return names[i ^ 1];
			}
		}
		return null;
	}	
	
	/**
	 * Finds the formatted price string for a SKU in the cached details list; it returns null if
	 * setup never ran or the SKU is missing.
	 */
	private String getprice(String pname) {
		try {
			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			for (String thisResponse : responseList) {
				JSONObject object = new JSONObject(thisResponse);
				String sku = object.getString("productId");
				if (pname.equals(sku)) {
					return object.getString("price");
				}
    		}
   		} catch (Throwable t) {
   		}
		return null;
	}

	/**
	 * 0 means idle, -1 means a purchase flow is in progress, and 1 means bought.
	 */
	private volatile int purchasing = 0; // 1 = yes, -1 = dialog
	private String pname;
	
	public int purchase(String message, String item) {
		// "$PRICE" is a placeholder that purchase2 replaces with the store price, so the message
		// reads like "Unlock levels for €1.99?".
		return purchase2(message + " for $PRICE?", item, "Purchase", "YES", "NO"); 
	}
	
	/**
	 * Non-blocking: it sets purchasing to -1 and returns -1 at once, and the UI flow later
	 * resolves purchasing to 0 or 1 for native code to poll.
	 */
	public int purchase2(final String message, final String item, final String title, final String okmessage, final String nomessage) {
		purchasing = -1;		
		runOnUiThread(new Runnable() {
			@Override
		    public void run() {
				try {
				// pname is shared with onActivityResult, which uses it when the 1001 result
				// arrives.
				pname = convertsku(item);
				// Checks setup first: response 3 gets the update-Play message and any other
				// non-success gets the connection message.
				if (purchaseinited == 3) {
					cancelPurchase("Billing unavailable", "You may need to update your Google Play application");
					return;
				} else if (purchaseinited != 0) {
					cancelPurchase("Store unavailable", "Check your internet connection");
					return;
				}
				
				String price = getprice(pname); 
				if (price == null || price.isEmpty()) {
					cancelPurchase("Store unavailable", "Check your internet connection");
					return;
				}
				
				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ArcticaNativeActivity.this);
				
				dlgAlert.setTitle(title);
				// Every "$PRICE" in the message is replaced, so a caller-supplied text may place
				// the price anywhere.
				dlgAlert.setMessage(message.replace("$PRICE", price));
				dlgAlert.setPositiveButton(okmessage, new DialogInterface.OnClickListener() {
					@Override           
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						try {
							// The bundle's RESPONSE_CODE decides the branch, and only code 0
							// carries a BUY_INTENT.
							Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), pname, "inapp", "42");
							switch (buyIntentBundle.getInt("RESPONSE_CODE")) {
								case 0:
									PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
								  	try {
								  		// Request code 1001 sends the store's result to
								  		// onActivityResult, which sets purchasing.
								  		startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
								  	} catch (IntentSender.SendIntentException e) {
										cancelPurchase("Purchase cancelled", "Unknown error");
									}
									break;
								case 1:
									cancelPurchase("Purchase cancelled", "User cancelled");
									break;
								// A product the player already owns is reported as bought through
								// purchaseSuccesfull, so it unlocks without a new charge.
								case 7: //Item already purchased
									if (isconsumable(pname)) {
										consume(pname);
										cancelPurchase("Store unavailable", "Check your internet connection");
									} else {
										purchaseSuccesfull("Item already purchased", "Click OK to download it for free");
									}
									break;
								default:
									cancelPurchase("Purchase cancelled", "Unknown error");
							}
						} catch (Throwable t) {
							cancelPurchase("Purchase cancelled", "Unknown error");
						}
					}
				});
				
				dlgAlert.setNegativeButton(nomessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						purchasing = 0;
					}
				});
				
				dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {			
					@Override
					public void onCancel(DialogInterface dialog) {
						purchasing = 0;
					}
				});
				
				dlgAlert.setCancelable(true);
				dlgAlert.create().show();
				
				} catch (Throwable t) {
					cancelPurchase("Purchase cancelled", "Unknown error");
				}
			}
		});
		return purchasing;
	}
	
	public int purchasing() {
		return purchasing;
	}

	/**
	 * Consumes on its own thread, because the billing service call may block.
	 */
	private void consumebytoken(final String token) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mService.consumePurchase(3, getPackageName(), token);
				} catch (Throwable ignore) {
				}
			}
		}).start();
	}
	
	/**
	 * Looks up owned purchases and consumes every one whose productId matches; it blocks on the
	 * billing service in the calling thread.
	 */
	private void consume(String item) {
		try {
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			for (String purchaseData : ownedSkus) {
				JSONObject jo = new JSONObject(purchaseData);
				String id =  jo.getString("productId");
				if (id.equals(item)) {
					consumebytoken(jo.getString("purchaseToken"));
				}
			}
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Gives the native side an int hash of a product display name: CRC32 over a fixed four-byte
	 * prefix and the name's bytes, complemented and cast to int.
	 */
	private int crc(final String message) {
		CRC32 crc = new CRC32();
		byte[] seed = new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
		crc.update(seed);
		crc.update(message.getBytes());
		return (int) (~crc.getValue());
	}
	
	/**
	 * Fills hashp with one crc() per owned non-consumable product and returns the count. Purchases
	 * beyond hashp.length are skipped, and every outcome shows an alert.
	 */
	public int restorepurchases(int[] hashp) {
		int max = hashp.length;
		int p = 0;
		
		Bundle ownedItems;
		try {
			ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
		} catch (Throwable t) {
			alert("Store unavailable", "Check your internet connection");
			return 0;
		}
		if (ownedItems == null) {
			alert("Store unavailable", "Check your internet connection");
			return 0;
		}
		int response = ownedItems.getInt("RESPONSE_CODE");
		if (response == 3) {
			alert("Billing unavailable", "You may need to update your Google Play application");
			return 0;
		} else if (response != 0) {
			alert("Store unavailable", "Check your internet connection");
			return 0;
		}
		
		// This list holds product IDs, which convertsku maps back to display names; unknown IDs
		// are ignored.
		ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		String message = "";
		for (String item : ownedSkus) {
			if (p < max) {
				String newitem = convertsku(item);
				if (newitem != null) {
					if (isconsumable(item)) {
						consume(item);
					} else {
						// Names are joined one per line, so two restores show "Ad-Free Upgrade"
						// and "Level 2" on separate lines.
						if (p > 0) {
							message += "\n";
						}
						message += newitem;
						// The hash is taken of the display name, not the product ID, so native
						// code must compare against crc("Level 2"), not crc("level2").
						hashp[p++] = crc(newitem);
					}
				}
			}
		}
		// Finding no known purchases counts as a failure and returns 0, just like a store error.
		if (p == 0) {
			alert("Restore failed", "No previous purchases found");
			return 0;
		} else {
			alert("Restored purchases", message);
			return p;
		}
	}

}
