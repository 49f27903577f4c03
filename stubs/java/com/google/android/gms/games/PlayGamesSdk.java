// Stand-in for Play Games Services v2 (com.google.android.gms.games), kept in memory by PlayGames:
// the SDK's start, which has nothing to set up here.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    /**
     * Beyond the null check this does nothing; clients here work whether or not it was called,
     * unlike Play Games, which needs it first.
     */
    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("PlayGamesSdk.initialize needs a context");
        }
    }
}
