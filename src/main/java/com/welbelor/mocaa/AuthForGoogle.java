/*
 * Wraps Google Sign-In as an AuthProvider. initialize builds sign-in options that request id,
 * email and profile, and it records the activity that getAccount and getClient depend on. The
 * status comes solely from whether Play Services holds a last signed-in account. login either
 * reuses that account or launches the sign-in intent and continues in onActivityResult. Both
 * routes set the user id and email, then run RequestInfoTask to fetch an OAuth token in the
 * background and report through listenerResponse. A recoverable token error leads to a sign-out
 * followed by a new login. logout and disconnect sign out or revoke access through the client and
 * post the outcome to the UI thread.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class AuthForGoogle extends AuthProvider {

    public AuthForGoogle() {
        // The auth type is fixed to GOOGLE at construction.
        setAuthType(LoginProviderType.GOOGLE);
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);

        // Must be set before updateStatus, which looks up the signed-in account through mActivity.
        mOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId().requestEmail().requestProfile().build();
        mActivity = activity;

        updateStatus(mActivity);
    }

    @Override
    public void updateStatus(Activity activity) {
        // The status reflects only whether an account is remembered; no token is checked here.
        setStatus(isConnected() ? AuthStatus.Authenticated : AuthStatus.Initialized);
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        mLoginResultListener = listener;

        // A remembered account skips the sign-in UI and goes straight to fetching a token.
        if (isConnected()) {
            GoogleSignInAccount account = getAccount();
            // A null account id is stored as "".
            String userid = account.getId() == null ? "" : account.getId();

            setUserId(userid);
            setEmail(account.getEmail());
            new RequestInfoTask(this, getAccount(), activity).execute();
        } else {
            Intent intent = getClient().getSignInIntent();
            // The intent is started from mActivity, set in initialize, not from the activity
            // argument, so mActivity is the one that receives the result.
            mActivity.startActivityForResult(intent, RC_SIGN_IN);
        }
    }

    @Override
    public void logout(final Activity activity, final MocaaListener.LogoutResultListener listener) {
        // The inline Executor runs the callback on the thread that completes the task, which is
        // why each listener call is posted with runOnUiThread.
        getClient().signOut().addOnCompleteListener(new Executor() {
            @Override
            public void execute(Runnable runnable) {
                runnable.run();
            }
        }, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Local user info is cleared only on success; a failed sign-out leaves it
                    // unchanged.
                    clearUserInfo();
                    updateStatus(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(MocaaAuthResult.resultFromSuccess());
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {
        // Same flow as logout, but it calls revokeAccess instead of signOut.
        getClient().revokeAccess().addOnCompleteListener(new Executor() {
            @Override
            public void execute(Runnable runnable) {
                runnable.run();
            }
        }, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    clearUserInfo();
                    updateStatus(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(MocaaAuthResult.resultFromSuccess());
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
                        }
                    });
                }
            }
        });

    }

    public GoogleSignInAccount getAccount() {
        // Returns null when no account is signed in, which isConnected relies on.
        return GoogleSignIn.getLastSignedInAccount(mActivity);
    }

    public boolean isConnected() {
        GoogleSignInAccount account = getAccount();
        return (account != null);
    }

    @Override
    public String getPartnerCode() {
        // Returns a fixed partner code, unlike the Apple provider, which takes its code from the
        // provider type.
        return "PTN004";
    }

    @Override
    public String getToken(Context context) {
        // Stays "" until listenerResponse stores a token from a successful RequestInfoTask.
        return mToken;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String userid = account.getId() == null ? "" : account.getId();
            setUserId(userid);
            setEmail(account.getEmail());

            new RequestInfoTask(this, account, mActivity).execute();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            if (e.getStatusCode() == 12501) {
                mLoginResultListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL), "", "", "");
            } else {
                mLoginResultListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_EXCEPTION), "", "", "");
            }
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    private static final int RC_SIGN_IN = 2141;

    private Activity mActivity;
    private GoogleSignInOptions mOptions = null;

    private MocaaListener.LoginResultListener mLoginResultListener = null;

    /**
     * Maps a result to a code: success with result code 1 gives 1, a connection-cancel code gives
     * auth cancel, and anything else gives auth failed.
     */
    private int convertPGSReturnCode(MocaaApiResult result) {
        if (result.isSuccess() && result.getResultCode() == 1) {
            return 1;
        } else if (result.getResultCode() == MocaaError.SDK_GOOGLE_PGS_CONNECTION_CANCEL) {
            return MocaaError.SDK_3RDPARTY_AUTH_CANCEL;
        }
        return MocaaError.SDK_3RDPARTY_AUTH_FAILED;
    }

    private GoogleSignInClient getClient() {
        // A new client is built on each call from mOptions and mActivity, so both must already be
        // set by initialize.
        return GoogleSignIn.getClient(mActivity, mOptions);
    }

    private static class RequestInfoTask extends AsyncTask<Void, Void, String> {
        /**
         * Holds the provider through a weak reference so that a pending task does not keep it
         * reachable.
         */
        private WeakReference<AuthForGoogle> mSignIn = null;
        private GoogleSignInAccount mAccount = null;
        private Activity mActivity = null;

        public RequestInfoTask(AuthForGoogle signin, GoogleSignInAccount account, Activity activity) {
            mSignIn = new WeakReference<AuthForGoogle>(signin);
            mAccount = account;
            mActivity = activity;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String token = "";
            // Requests an access token with the "oauth2:profile" scope.
            String scope = "oauth2:profile";

            try {
                token = GoogleAuthUtil.getToken(mActivity, mAccount.getAccount(), scope);
            } catch (UserRecoverableAuthException e) {
                // A sentinel string marks recoverable errors, because onPostExecute receives only
                // a String. The sentinel is non-empty, so it also counts as succeeded.
                token = "UserRecoverableAuthException";
            } catch (Exception e) {
                MocaaLog.logWarn(MocaaLog.LogModule.MocaaAuth.toString(), e.toString());
                // Any other failure yields "", which becomes succeeded = false.
                token = "";
            }

            return token;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. A non-empty result counts as success.
            mSignIn.get().listenerResponse(result.length() > 0, mAccount.getId(), result);
        }
    }

    private void listenerResponse(boolean succeeded, String userId, String token) {

        // The sentinel is checked before succeeded because it is non-empty. The logout listener
        // calls login whatever the logout result, so login runs again. After a successful sign-out
        // isConnected is false, so login shows the sign-in intent again with the same listener.
        if (token.equals("UserRecoverableAuthException")) {
            logout(mActivity, new MocaaListener.LogoutResultListener() {
                @Override
                public void onResult(MocaaAuthResult mocaaAuthResult) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            login(mActivity, mLoginResultListener);
                        }
                    });
                }
            });
        } else if (succeeded) {
            // Sets the user id from the account again, then keeps the token so getToken can return
            // it.
            setUserId(userId);
            mToken = token;

            mLoginResultListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
        } else {
            mLoginResultListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_EXCEPTION), "", "", "");
        }
    }

    private String mUserId = "";
    private String mToken = "";
}
