// Stand-in for Play Games Services v2 (com.google.android.gms.games), kept in memory by PlayGames:
// a signed-in player.
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();

    String getDisplayName();
}
