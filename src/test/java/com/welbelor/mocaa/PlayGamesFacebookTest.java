// Play Games (connect, achievements, leaderboards, videos) and Facebook graph and game requests,
// played as the game calls them, with the Play Games and Facebook stand-ins.
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.share.widget.GameRequestDialog;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.jalderio.mus.GameHost;
import com.jalderio.mus.newplugin.UnityInterface;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test drives the SDK through the same entry points the game uses, then reads the answer from
 * a Unity callback or from the listener below.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesFacebookTest {
    /**
     * The game activity launched in start; the display calls open their screens from it.
     */
    private Activity activity;
    /**
     * Holds the last result handed to listener; answered reads and clears it, so each SDK call's
     * answer is checked exactly once.
     */
    private final AtomicReference<MocaaApiResult> answer = new AtomicReference<>();
    /**
     * Listener for the MocaaSDK calls; it only stores the result for answered to pick up.
     */
    private final MocaaListener.ApiListener listener = answer::set;

    /**
     * The reset runs before the launch so that players, achievements and scores from an earlier
     * test are gone, and every test body starts only after init has answered ResultCode 1.
     */
    @Before
    public void start() throws Exception {
        PlayGames.reset();
        activity = GameHost.launch().get();
        assertEquals(1, GameHost.initialize().getInt("ResultCode"));
    }

    /**
     * Waits until the listener has stored a result, then takes it out with getAndSet(null), so the
     * next call starts from an empty slot, and returns its result code.
     */
    private int answered() throws Exception {
        GameHost.await(() -> answer.get() != null);
        return answer.getAndSet(null).getResultCode();
    }

    /**
     * The player must be signed in on the device before connecting; the callback must report
     * success and carry that same player id.
     */
    private void connect(String playerId) throws Exception {
        PlayGames.setDevicePlayer(playerId, "Player");
        MocaaUnityPlugin.connectPlayGameService();
        JSONObject connected = GameHost.receiveJson("ReceivedCallBackConnectPlayGameService");
        assertEquals(1, connected.getInt("ResultCode"));
        assertEquals(playerId, connected.getJSONObject("Response").getString("player_id"));
    }

    /**
     * Goes through the Unity bridge name, not MocaaUnityPlugin, and fails the test unless the load
     * answered 1.
     */
    private static JSONArray loadAchievements() throws Exception {
        UnityInterface.LoadAchievementsMocaa();
        JSONObject loaded = GameHost.receiveJson("ReceivedCallBackLoadAchievements");
        assertEquals(1, loaded.getInt("ResultCode"));
        return loaded.getJSONArray("achievement_list");
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        connect("p-connect");
        assertTrue(UnityInterface.IsConnectedPlayGameServiceMocaa());
        // While connected, getPlayGameService answers 1; after the disconnect callback the
        // connected flag reads false.
        assertEquals(1, MocaaUnityPlugin.getPlayGameService());
        MocaaUnityPlugin.disconnectPlayGameService();
        assertEquals(1, GameHost.receiveJson("ReceivedCallBackDisconnectPlayGameService").getInt("ResultCode"));
        assertFalse(MocaaUnityPlugin.isConnectedPlayGameService());
    }

    @Test
    public void achievementsChangeWhatLoadReturns() throws Exception {
        // The defines must come before connect so that the first load already sees them;
        // a-increment is incremental with 10 total steps.
        PlayGames.defineAchievement("a-unlock", "Unlock", "d1", Achievement.TYPE_STANDARD, 0, 10, false);
        PlayGames.defineAchievement("a-increment", "Increment", "d2", Achievement.TYPE_INCREMENTAL, 10, 20, false);
        PlayGames.defineAchievement("a-set", "Set", "d3", Achievement.TYPE_INCREMENTAL, 5, 30, true);
        connect("p-achieve");
        // Before any change, the first achievement reads back as revealed, not unlocked.
        assertEquals(Achievement.STATE_REVEALED, loadAchievements().getJSONObject(0).getInt("state"));

        UnityInterface.UnlockAchievementMocaa("a-unlock");
        MocaaUnityPlugin.incrementAchievement("a-increment", 3);
        MocaaUnityPlugin.incrementAchievement("a-increment", 4);
        UnityInterface.SetAchievementMocaa("a-set", 4);
        JSONArray list = loadAchievements();
        assertEquals(3, list.length());
        JSONObject unlocked = list.getJSONObject(0);
        // Each loaded entry has exactly 12 keys, so adding a field to or dropping one from the
        // achievement JSON breaks this count.
        assertEquals(12, unlocked.length());
        assertEquals("a-unlock", unlocked.getString("achievement_id"));
        assertEquals("p-achieve", unlocked.getString("player_id"));
        assertEquals(Achievement.STATE_UNLOCKED, unlocked.getInt("state"));
        // The two increments add up, 3 + 4 = 7 current steps of 10, so a-increment is not yet
        // complete.
        assertEquals(7, list.getJSONObject(1).getInt("current_steps"));
        assertEquals(10, list.getJSONObject(1).getInt("total_steps"));
        // Set writes the step count as given (4) rather than adding to it, and a-set stays
        // revealed.
        assertEquals(4, list.getJSONObject(2).getInt("current_steps"));
        assertEquals(Achievement.STATE_REVEALED, list.getJSONObject(2).getInt("state"));
    }

    /**
     * Every screen is closed with RESULT_CANCELED and still answers 1, so a cancelled Play Games
     * screen counts as a normal close.
     */
    @Test
    public void screensReportWhenClosedAndScoreIsKept() throws Exception {
        connect("p-screens");
        MocaaSDK.displayAchievements(activity, listener);
        GameHost.finishScreen(GameHost.nextScreen(), Activity.RESULT_CANCELED, null);
        assertEquals(1, answered());
        MocaaSDK.displayLeaderboard(activity, "lb-1", listener);
        Intent leaderboard = GameHost.nextScreen();
        // The leaderboard screen is opened for the requested board, which rides on the
        // leaderboard_id extra.
        assertEquals("lb-1", leaderboard.getStringExtra("leaderboard_id"));
        GameHost.finishScreen(leaderboard, Activity.RESULT_CANCELED, null);
        assertEquals(1, answered());
        // The video screen answers on its Unity callback instead of the listener.
        MocaaUnityPlugin.captureVideos();
        GameHost.finishScreen(GameHost.nextScreen(), Activity.RESULT_CANCELED, null);
        assertEquals(1, GameHost.receiveJson("ReceivedCallBackCaptureVideos").getInt("ResultCode"));

        MocaaSDK.submitLeaderboardScore("lb-1", 500, listener);
        assertEquals(1, answered());
        // The submitted 500 is kept as this player's best score on lb-1.
        assertEquals(500L, (long) LeaderboardsClient.getBestScore("p-screens", "lb-1"));
    }

    @Test
    public void withoutSignIn() throws Exception {
        // No player is signed in on the device, so connect answers 100601 instead of 1.
        MocaaUnityPlugin.connectPlayGameService();
        assertEquals(100601, GameHost.receiveJson("ReceivedCallBackConnectPlayGameService").getInt("ResultCode"));
        MocaaSDK.displayAchievements(activity, listener);
        // Without a connection, each call answers 100602 at once, with no screen to close first.
        assertEquals(100602, answered());
        MocaaSDK.displayLeaderboard(activity, "lb-1", listener);
        assertEquals(100602, answered());
        MocaaSDK.captureVideos(activity, listener);
        assertEquals(100602, answered());
        MocaaSDK.submitLeaderboardScore("lb-1", 1, listener);
        assertEquals(100602, answered());
        MocaaSDK.unlockAchievement("a-unlock", listener);
        assertEquals(100602, answered());
        MocaaUnityPlugin.loadAchievements();
        JSONObject loaded = GameHost.receiveJson("ReceivedCallBackLoadAchievements");
        assertEquals(100602, loaded.getInt("ResultCode"));
        // Even on failure, the load callback carries an empty achievement_list rather than leaving
        // it out.
        assertEquals(0, loaded.getJSONArray("achievement_list").length());
    }

    @Test
    public void facebookGraphAndGameRequest() throws Exception {
        // The token and the graph object under the same key are both set before login, and the
        // FACEBOOK login has to succeed before any graph call.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-graph", null));
        GraphRequest.setGraphObject("fb-graph", new JSONObject().put("id", "fb-graph"));
        MocaaUnityPlugin.login("FACEBOOK");
        assertEquals(1, GameHost.receiveJson("ReceivedCallBackLogin").getInt("ResultCode"));

        GraphRequest.setGraphObject("me/friends", new JSONObject().put("data", new JSONArray().put(new JSONObject().put("id", "fb-friend"))));
        // The graph request returns the object stored for its path, unchanged, as Response.
        MocaaUnityPlugin.getFBGraphRequest("me/friends");
        JSONObject graph = GameHost.receiveJson("ReceivedCallBackGetFBGraphRequest");
        assertEquals(1, graph.getInt("ResultCode"));
        assertEquals("fb-friend", graph.getJSONObject("Response").getJSONArray("data").getJSONObject(0).getString("id"));

        // The dialog's outcome is set before it opens; its request id and recipients come back in
        // the callback.
        GameRequestDialog.setNextResult("req-1", Arrays.asList("fb-friend", "fb-other"));
        MocaaUnityPlugin.showFBGameRequestDialog("Title", "Come play", 1);
        Intent dialog = GameHost.nextScreen();
        // A last argument of 1 opens the dialog filtered to app users.
        assertEquals("APP_USERS", dialog.getStringExtra(GameRequestDialog.EXTRA_FILTERS));
        GameHost.finishScreen(dialog, Activity.RESULT_OK, null);
        JSONObject sent = GameHost.receiveJson("ReceivedCallBackShowFBGameRequestDialog").getJSONObject("Response");
        assertEquals("req-1", sent.getString("requestid"));
        // Recipients arrive as one string, joined with commas in the order they were given.
        assertEquals("fb-friend,fb-other", sent.getString("RequestRecipients"));

        MocaaUnityPlugin.showFBGameRequestDialog("Title", "Come play", 0);
        GameHost.finishScreen(GameHost.nextScreen(), Activity.RESULT_CANCELED, null);
        // A cancelled dialog answers 100202 instead of a Response.
        assertEquals(100202, GameHost.receiveJson("ReceivedCallBackShowFBGameRequestDialog").getInt("ResultCode"));
    }
}
