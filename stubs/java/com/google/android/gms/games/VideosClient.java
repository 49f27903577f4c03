// Stand-in for Play Games Services (com.google.android.gms.games.VideosClient): the video capture
// overlay is a plain intent the caller starts for a result. The task completes on the main looper
// and needs a signed-in player.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class VideosClient {
    /** The action of the capture overlay's intent. */
    public static final String ACTION_CAPTURE_OVERLAY = "com.google.android.gms.games.VIEW_VIDEO_CAPTURE";

    VideosClient() {
    }

    public Task<Intent> getCaptureOverlayIntent() {
        return PlayGames.complete(new PlayGames.Call<Intent>() {
            @Override
            public Intent run() throws Exception {
                PlayGames.requireSignedIn();
                return new Intent(ACTION_CAPTURE_OVERLAY);
            }
        });
    }
}
