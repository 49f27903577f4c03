// Stand-in for the Facebook SDK (com.facebook.login.LoginManager): only what FacebookAuthProvider
// calls. Logging in starts the login screen, a plain intent, for a result; the caller hands the
// result to its CallbackManager. The login ends logged in only with a token the screen's result
// extras (EXTRA_ACCESS_TOKEN and EXTRA_USER_ID) or a test's own call (setNextLoginAccessToken)
// provide; a cancelled screen, or one with no token, ends cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    /** The request code the login screen is started with. */
    public static final int REQUEST_CODE = 64206;
    /** The action of the login screen's intent; it carries the asked permissions in EXTRA_PERMISSIONS. */
    public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Result extras of the login screen: the token it ended with and its user. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";

    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;
    private static AccessToken nextLoginAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Test hook: the token the next login screen ends with (one login only). */
    public static synchronized void setNextLoginAccessToken(AccessToken accessToken) {
        nextLoginAccessToken = accessToken;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        CallbackManager.ResultDispatcher.of(callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                finishLogin(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Starts a plain intent with this class's own action, not the SDK's login activity or
        // browser tab.
        Intent intent = new Intent(ACTION_LOGIN);
        intent.setPackage(activity.getPackageName());
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS,
                permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // Clears only the access token; the SDK's logOut also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private static void finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        AccessToken token = null;
        if (data != null && data.getStringExtra(EXTRA_ACCESS_TOKEN) != null && data.getStringExtra(EXTRA_USER_ID) != null) {
            token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN), data.getStringExtra(EXTRA_USER_ID),
                    new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
        }
        synchronized (LoginManager.class) {
            if (token == null) {
                token = nextLoginAccessToken;
            }
            nextLoginAccessToken = null;
        }
        if (resultCode == Activity.RESULT_CANCELED || token == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
    }
}
