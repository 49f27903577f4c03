// Stand-in for Play Games Services v2 (com.google.android.gms.games.PlayGames): the clients the
// project uses, over one in-memory Play Games account of this device. Its player is the one a
// test's own call puts on the device (setDevicePlayer); a sign-in (GamesSignInClient.signIn) ends
// signed in only with that player. Achievements are the ones a test defines (defineAchievement),
// with each player's progress kept in memory. Every task completes on the main looper; a call
// that needs a signed-in player fails with ApiException SIGN_IN_REQUIRED without one.
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayGames {
    static final Object lock = new Object();

    private static PlayerInfo devicePlayer;
    private static PlayerInfo signedInPlayer;
    /** Achievement definitions by id, in the order they were defined. */
    static final Map<String, AchievementsClient.Definition> achievementDefinitions = new LinkedHashMap<>();
    /** Progress by player id, then by achievement id. */
    static final Map<String, Map<String, AchievementsClient.Progress>> achievementProgress = new HashMap<>();

    private PlayGames() {
    }

    /**
     * The activity is ignored in this stub. Each call returns a new client, but all clients share
     * PlayGames' static state, so a sign-in through one is seen by every other.
     */
    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static VideosClient getVideosClient(Activity activity) {
        return new VideosClient();
    }

    // ---- test hooks ----

    /**
     * Test hook: the Play Games player of this device, whom a sign-in ends with; null takes the
     * player away (a sign-in then ends not authenticated, and whoever was signed in is signed out).
     */
    public static void setDevicePlayer(String playerId, String displayName) {
        synchronized (lock) {
            devicePlayer = playerId == null ? null : new PlayerInfo(playerId, displayName);
            if (devicePlayer == null || (signedInPlayer != null && !signedInPlayer.playerId.equals(playerId))) {
                signedInPlayer = null;
            }
        }
    }

    /**
     * Test hook: defines an achievement of the game. type is Achievement.TYPE_STANDARD or
     * TYPE_INCREMENTAL (then totalSteps counts); a hidden one is revealed by its first progress.
     */
    public static void defineAchievement(String achievementId, String name, String description,
                                         int type, int totalSteps, long xpValue, boolean hidden) {
        synchronized (lock) {
            achievementDefinitions.put(achievementId, new AchievementsClient.Definition(
                    achievementId, name, description, type, totalSteps, xpValue, hidden, System.currentTimeMillis()));
        }
    }

    /** Test hook: no device player, nobody signed in, no achievements and no progress. */
    public static void reset() {
        synchronized (lock) {
            devicePlayer = null;
            signedInPlayer = null;
            achievementDefinitions.clear();
            achievementProgress.clear();
        }
    }

    // ---- inside ----

    static PlayerInfo signedInPlayer() {
        synchronized (lock) {
            return signedInPlayer;
        }
    }

    static PlayerInfo signInDevicePlayer() {
        synchronized (lock) {
            signedInPlayer = devicePlayer;
            return signedInPlayer;
        }
    }

    static PlayerInfo requireSignedIn() throws ApiException {
        PlayerInfo player = signedInPlayer();
        if (player == null) {
            throw new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No Play Games player is signed in"));
        }
        return player;
    }

    interface Call<T> {
        T run() throws Exception;
    }

    /** Runs the call on the main looper and completes the task with its answer or failure. */
    static <T> Task<T> complete(final Call<T> call) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The call itself runs on the main thread here, so a slow call blocks it; Play
                // Games does its work in the background and only delivers results to the main
                // thread.
                try {
                    source.setResult(call.run());
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    static final class PlayerInfo implements Player {
        final String playerId;
        final String displayName;

        PlayerInfo(String playerId, String displayName) {
            this.playerId = playerId;
            this.displayName = displayName;
        }

        @Override
        public String getPlayerId() {
            return playerId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
