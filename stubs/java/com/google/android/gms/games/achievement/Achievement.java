// Stand-in for Play Games Services v2 (com.google.android.gms.games), kept in memory by PlayGames:
// one achievement of the signed-in player, as loaded (a snapshot).
package com.google.android.gms.games.achievement;

import android.net.Uri;

import com.google.android.gms.games.Player;

/**
 * Fewer getters than the library's Achievement, which also gives formatted step counts.
 */
public interface Achievement {
    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;
    int STATE_HIDDEN = 2;

    String getAchievementId();

    String getName();

    String getDescription();

    Player getPlayer();

    Uri getRevealedImageUri();

    Uri getUnlockedImageUri();

    long getXpValue();

    int getType();

    int getState();

    /** Only for TYPE_INCREMENTAL; throws IllegalStateException for another type. */
    int getCurrentSteps();

    /** Only for TYPE_INCREMENTAL; throws IllegalStateException for another type. */
    int getTotalSteps();

    long getLastUpdatedTimestamp();
}
