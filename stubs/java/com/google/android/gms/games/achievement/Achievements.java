// Stand-in for the game services' achievements (game services are not rebuilt): records the unlocked id
// on the client, in memory.
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Achievements {
	public void unlock(GoogleApiClient client, String id) {
		// Unlike the library, this stub makes no check that the client is connected.
		client.achievements.add(id);
	}
}
