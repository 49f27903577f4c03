// Stand-in for the Google Sign-In client (com.google.android.gms.auth.api.signin.GoogleSignInClient)
// from play-services-auth: only what AuthForGoogle calls. The sign-in screen is a plain intent the
// caller starts for a result and hands to GoogleSignIn.getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** The sign-in screen, to start for a result. */
    public Intent getSignInIntent() {
        // The options are kept but never shape this intent, which carries only this class's own
        // action; in the real client they set the requested scopes and id token.
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.setPackage(activity.getPackageName());
        return intent;
    }

    /** Signs the account out; the task completes on the main looper. */
    public Task<Void> signOut() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GoogleSignIn.signOut();
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    /** Revokes the app's access: here the signed-in account alone holds it, so this signs out. */
    public Task<Void> revokeAccess() {
        return signOut();
    }
}
