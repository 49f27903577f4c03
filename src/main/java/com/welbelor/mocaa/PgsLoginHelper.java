// Play Games check before automatic login: with auto Play Games, the signed-in player's id is kept.
package com.welbelor.mocaa;

import android.app.Activity;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * Runs in two steps: an authentication check, then a current-player lookup. The player id is
 * stored on the SDK in every branch that reaches Play Games.
 */
class PgsLoginHelper {

    /**
     * Answers the listener exactly once: 1 with the player id kept, 100601 when no player is signed
     * in (the id is emptied), 100602 when Play Games fails. Without auto Play Games it answers 1.
     */
    static void checkSignIn(final Activity activity, boolean isAutoPgs, final MocaaListener.Listener listener) {
        // Fetched before the auto check, although only the asynchronous branch uses it.
        final MocaaSDKImp sdk = MocaaSDK.getSdk();
        if (!isAutoPgs) {
            // Without auto Play Games the stored player id is left as it is.
            listener.onResult(1);
            return;
        }

        PlayGames.getGamesSignInClient(activity).isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                // The short-circuit OR means getResult is called only on a successful task, so a
                // failed task never reaches it.
                if (!task.isSuccessful() || !task.getResult().isAuthenticated()) {
                    sdk.setPlayerId("");
                    // A successful check with no signed-in player gives the cancel code; a failed
                    // check gives the fail code.
                    listener.onResult(task.isSuccessful() ? MocaaError.SDK_GOOGLE_PGS_CONNECTION_CANCEL : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
                    return;
                }

                PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(Task<Player> playerTask) {
                        // A failed player lookup both empties the id and answers the fail code, so
                        // a stale id never stays behind after an error.
                        sdk.setPlayerId(playerTask.isSuccessful() ? playerTask.getResult().getPlayerId() : "");
                        listener.onResult(playerTask.isSuccessful() ? 1 : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
                    }
                });
            }
        });
    }
}
