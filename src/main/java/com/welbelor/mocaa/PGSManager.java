// Play Games: the sign-in connector, achievements, leaderboards and video capture.
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * Owns one connector, achievement manager, leaderboard and video helper. The leaderboard and video
 * helpers use the connector's connection state and report their screen results through the shared
 * pendingListener.
 */
class PGSManager {

    // request codes of the leaderboard and video capture screens
    private static final int REQUEST_LEADERBOARD = 2143;
    private static final int REQUEST_VIDEOS = 2144;

    /**
     * The sign-in connector is shared: the achievement manager gets it in initialize, and the
     * inner classes ask it whether a connection exists.
     */
    private final GameServiceConnector signIn = new GameServiceConnector();
    private final AchievementManager achievements = new AchievementManager();
    private final Leaderboard leaderboard = new Leaderboard();
    private final Videos videos = new Videos();

    /**
     * The activity is set by initialize and replaced by each showScreen; submitScore uses
     * whichever activity was set last.
     */
    private Activity activity = null;
    /**
     * The listener waiting for the screen that was started last; finishScreen clears it when it
     * answers.
     */
    private MocaaListener.ApiListener pendingListener = null;

    void initialize(Activity activity, String clientId) {
        this.activity = activity;
        // Sign-in is set up first because the achievement manager is handed the connector on the
        // next line.
        this.signIn.initialize(activity, clientId);
        this.achievements.initialize(activity, this.signIn);
    }

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to both the connector and the achievement manager, whatever
        // its request code, so each one filters its own codes.
        this.signIn.onActivityResult(activity, requestCode, resultCode, data);
        this.achievements.onActivityResult(activity, requestCode, resultCode, data);
        // Like the achievements screen, any result of these screens completes show with 1.
        if (requestCode == REQUEST_LEADERBOARD || requestCode == REQUEST_VIDEOS) {
            finishScreen(1);
        }
    }

    GameServiceConnector getSignIn() {
        return this.signIn;
    }

    AchievementManager getAchievements() {
        return this.achievements;
    }

    Leaderboard getLeaderboard() {
        return this.leaderboard;
    }

    Videos getVideos() {
        return this.videos;
    }

    /**
     * Turns a code into a MocaaApiResult and skips a null listener, so every path here may be
     * given no listener.
     */
    private static void answer(MocaaListener.ApiListener listener, int resultCode) {
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(resultCode));
        }
    }

    /**
     * Starts the screen for a result; a null intent task (not connected) or a failed one answers
     * 100602. Only one screen can be pending.
     */
    private void showScreen(final Activity activity, final int requestCode, Task<Intent> intentTask, MocaaListener.ApiListener listener) {
        if (intentTask == null) {
            answer(listener, MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
            return;
        }

        // Replaces any earlier pending listener, which is then never answered.
        this.activity = activity;
        this.pendingListener = listener;
        intentTask.addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    // The answer does not come here. It comes later, when onActivityResult sees
                    // the matching request code and calls finishScreen(1).
                    activity.startActivityForResult(task.getResult(), requestCode);
                } else {
                    // Failing to get the intent answers the pending listener directly, since no
                    // screen was started that could return a result.
                    finishScreen(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
                }
            }
        });
    }

    private void finishScreen(int resultCode) {
        MocaaListener.ApiListener listener = this.pendingListener;
        // The pending listener is cleared before the check and the answer run, so a listener that
        // opens another screen from its callback is not wiped out.
        this.pendingListener = null;
        // Runs after every leaderboard or video screen and after a failed intent task, so a
        // sign-out made inside the screen is picked up.
        this.signIn.checkSignedOutOnUI();
        answer(listener, resultCode);
    }

    class Leaderboard {
        void show(Activity activity, String leaderboardId, MocaaListener.ApiListener listener) {
            // When not connected, null goes to showScreen, which answers the connection-fail code
            // without starting anything.
            showScreen(activity, REQUEST_LEADERBOARD, signIn.isConnected() ? PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(leaderboardId) : null, listener);
        }

        void submitScore(String leaderboardId, long score, final MocaaListener.ApiListener listener) {
            if (!signIn.isConnected()) {
                answer(listener, MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
                return;
            }

            // Uses the stored activity, not a parameter, so initialize must have run before a
            // score is submitted.
            PlayGames.getLeaderboardsClient(activity).submitScoreImmediate(leaderboardId, score).addOnCompleteListener(new OnCompleteListener<ScoreSubmissionData>() {
                @Override
                public void onComplete(Task<ScoreSubmissionData> task) {
                    // 1 means the score was accepted; any failed task gives the connection-fail
                    // code, whatever the cause.
                    answer(listener, task.isSuccessful() ? 1 : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
                }
            });
        }
    }

    class Videos {
        void show(Activity activity, MocaaListener.ApiListener listener) {
            showScreen(activity, REQUEST_VIDEOS, signIn.isConnected() ? PlayGames.getVideosClient(activity).getCaptureOverlayIntent() : null, listener);
        }
    }
}
