// Stand-in for the sign-in service's client (sign-in and game services are not rebuilt): connect() posts
// onConnected on the main looper; the signed-in player's best scores and unlocked achievements are kept
// in memory here.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final ConnectionCallbacks callbacks;

		/**
		 * The context and failedListener are dropped, so a failed connection is never reported
		 * here, unlike the library, which calls that listener.
		 */
		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder setViewForPopups(View view) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(callbacks);
		}
	}

	/** Best score per leaderboard id, and the unlocked achievement ids, of the signed-in player. */
	public final Map<String, Long> scores = new HashMap<String, Long>();
	public final Set<String> achievements = new HashSet<String>();

	private final ConnectionCallbacks callbacks;
	private boolean connected;

	private GoogleApiClient(ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Always succeeds, with no network and a null hint; onConnectionSuspended is never called in
	 * this stub.
	 */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
