// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn) from
// play-services-auth: only what AuthForGoogle calls. GoogleSignInOptions and GoogleSignInAccount
// are the real classes from play-services-base. The signed-in account is kept in memory. A sign-in
// ends signed in only with an account that the sign-in screen's result extras (EXTRA_ACCOUNT_*)
// or a test's own call (setNextSignInAccount) provide; otherwise it ends cancelled, as an
// ApiException with status 12501.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;

public final class GoogleSignIn {
    /** The action of the sign-in screen's intent (GoogleSignInClient.getSignInIntent). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.stand_in.SIGN_IN";
    /** Result extras of the sign-in screen: the account it ended with (the id is required). */
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_ACCOUNT_EMAIL = "account_email";
    public static final String EXTRA_ACCOUNT_DISPLAY_NAME = "account_display_name";

    /** The status code of a sign-in the user cancelled. */
    static final int SIGN_IN_CANCELLED = 12501;

    private static final Object lock = new Object();
    private static GoogleSignInAccount lastSignedInAccount;
    private static GoogleSignInAccount nextSignInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** The account of the last sign-in that has not been signed out, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        synchronized (lock) {
            // Kept only in memory, so this is null after the process restarts; the real method
            // returns the account Play services stored on the device.
            return lastSignedInAccount;
        }
    }

    /**
     * The outcome of the sign-in screen, from its result data: its account extras, else the
     * account a test has set; otherwise cancelled. Returns a completed task.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = null;
        if (data != null && data.getStringExtra(EXTRA_ACCOUNT_ID) != null) {
            account = makeAccount(data.getStringExtra(EXTRA_ACCOUNT_ID),
                    data.getStringExtra(EXTRA_ACCOUNT_EMAIL),
                    data.getStringExtra(EXTRA_ACCOUNT_DISPLAY_NAME));
        }
        synchronized (lock) {
            if (account == null) {
                account = nextSignInAccount;
            }
            nextSignInAccount = null;
            if (account == null) {
                return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign-in cancelled")));
            }
            lastSignedInAccount = account;
        }
        return Tasks.forResult(account);
    }

    /**
     * Test hook: the account the next sign-in screen ends with (one sign-in only). The e-mail
     * names the android.accounts.Account of the signed-in account.
     */
    public static void setNextSignInAccount(String id, String email, String displayName) {
        synchronized (lock) {
            nextSignInAccount = makeAccount(id, email, displayName);
        }
    }

    /** Test hook: no account signed in and none set for the next sign-in. */
    public static void reset() {
        synchronized (lock) {
            lastSignedInAccount = null;
            nextSignInAccount = null;
        }
    }

    static void signOut() {
        synchronized (lock) {
            lastSignedInAccount = null;
        }
    }

    /**
     * Every account made here has no id token and expires an hour from now; real accounts carry
     * what Google's server returned.
     */
    private static GoogleSignInAccount makeAccount(String id, String email, String displayName) {
        if (id == null) {
            throw new IllegalArgumentException("A Google account needs an id");
        }
        // The real account's public factory: (id, idToken, email, displayName, givenName,
        // familyName, photoUrl, expirationTimeSecs, obfuscatedIdentifier, grantedScopes).
        return GoogleSignInAccount.zaa(id, null, email, displayName, null, null, null,
                Long.valueOf(System.currentTimeMillis() / 1000 + 3600), id, new HashSet<>());
    }
}
