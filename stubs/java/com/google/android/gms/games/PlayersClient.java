// Stand-in for Play Games Services v2 (com.google.android.gms.games), kept in memory by PlayGames:
// the signed-in player. Tasks complete on the main looper.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    PlayersClient() {
    }

    /** The signed-in player; fails with SIGN_IN_REQUIRED when nobody is signed in. */
    public Task<Player> getCurrentPlayer() {
        return PlayGames.complete(new PlayGames.Call<Player>() {
            @Override
            public Player run() throws Exception {
                return PlayGames.requireSignedIn();
            }
        });
    }
}
