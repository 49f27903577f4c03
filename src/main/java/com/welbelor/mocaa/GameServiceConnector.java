// Play Games sign-in: the signed-in player, its server auth code, and sign-out on the SDK side.
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServiceConnector {

    private static final String TAG = MocaaLog.LogModule.MocaaPGS.toString();

    /**
     * The activity is set by initialize or the latest signIn. checkSignedOutOnUI uses it, so one
     * of them must run first.
     */
    private Activity activity = null;
    /**
     * This is the server client id passed to requestServerSideAccess; it stays empty until
     * initialize runs.
     */
    private String clientId = "";
    /**
     * This becomes true only after the whole chain of sign-in, player load and auth code request
     * completes. signOut clears it, and so does checkSignedOutOnUI when Play Games no longer
     * confirms the player.
     */
    private boolean connected = false;
    /**
     * This holds the server auth code from the last sign-in. It is empty when that code request
     * failed, and again after sign-out.
     */
    private String token = "";

    public void initialize(Activity activity, String clientId) {
        this.activity = activity;
        this.clientId = clientId;
        // PlayGamesSdk must be initialized before any PlayGames client is used, so initialize has
        // to precede signIn.
        PlayGamesSdk.initialize(activity);
    }

    public boolean isConnected() {
        return this.connected;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * Answers player_id, email (Play Games gives none) and display_name, 100601 when the user
     * does not sign in, 100602 when Play Games fails.
     */
    public void signIn(final Activity activity, final MocaaListener.ApiListener listener) {
        this.activity = activity;
        PlayGames.getGamesSignInClient(activity).signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                // Failure is tested before the result is read, because getResult is only
                // meaningful on a successful task.
                if (!task.isSuccessful()) {
                    MocaaLog.logError(TAG, "signIn failed: " + task.getException());
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL));
                } else if (!task.getResult().isAuthenticated()) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_CANCEL));
                } else {
                    // Sign-in alone gives no player data, so the listener is answered only after
                    // the player and the auth code have loaded.
                    loadPlayer(activity, listener);
                }
            }
        });
    }

    private void loadPlayer(final Activity activity, final MocaaListener.ApiListener listener) {
        PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                if (!task.isSuccessful()) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL));
                    return;
                }

                final Player player = task.getResult();
                // The code is requested only after the player has loaded, so every success answer
                // carries player data. false asks for no refresh token.
                PlayGames.getGamesSignInClient(activity).requestServerSideAccess(clientId, false).addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> codeTask) {
                        // A failed code request still counts as signed in: the player is answered,
                        // and the token is left empty.
                        token = codeTask.isSuccessful() ? codeTask.getResult() : "";
                        connected = true;

                        JSONObject response = new JSONObject();
                        try {
                            response.put("player_id", player.getPlayerId());
                            response.put("email", "");
                            response.put("display_name", player.getDisplayName());
                        } catch (JSONException e) {
                        }
                        // The answer is wrapped as an HTTP 200 with the JSON text, the same shape
                        // the API calls report.
                        listener.onResult(MocaaApiResult.resultFromHttpResult(200, response.toString(), null));
                    }
                });
            }
        });
    }

    /**
     * Play Games has no sign-out: the SDK stops using the player until the next sign-in.
     */
    public void signOut(Activity activity, MocaaListener.ApiListener listener) {
        this.connected = false;
        this.token = "";
        if (listener != null) {
            // Code 1 is the success answer. The listener may be null because checkSignedOutOnUI
            // signs out without one.
            listener.onResult(MocaaApiResult.resultFromErrorCode(1));
        }
    }

    /**
     * The Play Games sign-in reports through its task, not through an activity result.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Drops the connection when Play Games no longer has the player signed in.
     */
    public void checkSignedOutOnUI() {
        // Returning early when not connected means no Play Games call is made before sign-in or
        // after sign-out.
        if (!this.connected) {
            return;
        }

        PlayGames.getGamesSignInClient(this.activity).isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                // Any failure to confirm the player drops the connection, not only an explicit
                // sign-out.
                if (!task.isSuccessful() || !task.getResult().isAuthenticated()) {
                    signOut(activity, null);
                }
            }
        });
    }
}
