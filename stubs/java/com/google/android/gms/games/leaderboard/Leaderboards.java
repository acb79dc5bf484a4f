// Stand-in for the game services' leaderboards (game services are not rebuilt): the player's best score
// per leaderboard id is kept on the client, in memory; the leaderboard screens are intents that name
// what they show.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Leaderboards {
	public static final String ACTION_SHOW_ALL = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String ACTION_SHOW_ONE = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

	public interface LoadPlayerScoreResult {
		Status getStatus();

		LeaderboardScore getScore();
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW_ALL);
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent(ACTION_SHOW_ONE).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		Long best = client.scores.get(leaderboardId);
		// This stub keeps only the larger score and checks no connection, unlike the service,
		// which ranks scores by the leaderboard's own order.
		if (best == null || score > best) {
			client.scores.put(leaderboardId, score);
		}
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
			String leaderboardId, int span, int leaderboardCollection) {
		// The span and collection are ignored and the status is always 0; the best score is read
		// now, not when the callback runs.
		final Long best = client.scores.get(leaderboardId);
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
			@Override
			public Status getStatus() {
				return new Status(0);
			}

			@Override
			public LeaderboardScore getScore() {
				return best == null ? null : new LeaderboardScore(best);
			}
		});
	}
}
