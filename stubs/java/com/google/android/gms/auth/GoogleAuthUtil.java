// Stand-in for GoogleAuthUtil (com.google.android.gms.auth) from play-services-auth: only what
// AuthForGoogle calls. Gives an OAuth token for the account that is signed in with the GoogleSignIn
// stand-in: a token generated once per account and scope and kept in memory. For any other account
// (none signed in, or signed out since) the user has to sign in again: UserRecoverableAuthException
// with the sign-in screen's intent.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException, UserRecoverableAuthException {
        if (account == null || scope == null) {
            throw new IllegalArgumentException("An account and a scope are required");
        }
        // Grants a token only for the account signed in through GoogleSignIn; the real call serves
        // any device account the user has granted, and throws when run on the main thread.
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        Account signedInAccount = signedIn != null ? signedIn.getAccount() : null;
        if (signedInAccount == null || !signedInAccount.name.equals(account.name)) {
            throw new UserRecoverableAuthException("NeedPermission",
                    new android.content.Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(context.getPackageName()));
        }
        synchronized (tokens) {
            String key = account.name + "\n" + scope;
            String token = tokens.get(key);
            if (token == null) {
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                token = "ya29." + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                tokens.put(key, token);
            }
            return token;
        }
    }
}
