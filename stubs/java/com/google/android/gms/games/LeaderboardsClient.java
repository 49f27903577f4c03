// Stand-in for Play Games Services v2 (com.google.android.gms.games.LeaderboardsClient): each
// player's best score per leaderboard, kept in memory; the leaderboard screen is a plain intent the
// caller starts for a result. Tasks complete on the main looper and need a signed-in player.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    /** The action of the leaderboard screen's intent; the leaderboard id is its extra "leaderboard_id". */
    public static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD";

    /** Best score by player id, then by leaderboard id. */
    private static final Map<String, Map<String, Long>> scores = new HashMap<>();

    LeaderboardsClient() {
    }

    public Task<Intent> getLeaderboardIntent(final String leaderboardId) {
        return PlayGames.complete(new PlayGames.Call<Intent>() {
            @Override
            public Intent run() throws Exception {
                PlayGames.requireSignedIn();
                return new Intent(ACTION_VIEW_LEADERBOARD).putExtra("leaderboard_id", leaderboardId);
            }
        });
    }

    /** Keeps the score when it beats the player's best on that leaderboard. */
    public Task<ScoreSubmissionData> submitScoreImmediate(final String leaderboardId, final long score) {
        return PlayGames.complete(new PlayGames.Call<ScoreSubmissionData>() {
            @Override
            public ScoreSubmissionData run() throws Exception {
                synchronized (PlayGames.lock) {
                    PlayGames.PlayerInfo player = PlayGames.requireSignedIn();
                    Map<String, Long> best = scores.get(player.playerId);
                    if (best == null) {
                        best = new HashMap<>();
                        scores.put(player.playerId, best);
                    }
                    Long current = best.get(leaderboardId);
                    // Higher always wins here, whereas Play Games follows each leaderboard's own
                    // sort order, where smaller can be better.
                    if (current == null || score > current) {
                        best.put(leaderboardId, score);
                    }
                    // Always empty here; the library's answer carries the submitted score's
                    // outcome for each time span.
                    return new ScoreSubmissionData();
                }
            }
        });
    }

    // ---- test hooks ----

    /** Test hook: the player's best score on the leaderboard, or null. */
    public static Long getBestScore(String playerId, String leaderboardId) {
        synchronized (PlayGames.lock) {
            Map<String, Long> best = scores.get(playerId);
            return best == null ? null : best.get(leaderboardId);
        }
    }

    /** Test hook: no scores. */
    public static void reset() {
        synchronized (PlayGames.lock) {
            scores.clear();
        }
    }
}
