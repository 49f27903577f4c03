// Stand-in for the Facebook SDK (com.facebook.login): only what FacebookAuthProvider calls.
// The outcome of a successful login: the new access token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    /**
     * Holds only the token; the SDK's LoginResult also gives the granted and declined permission
     * sets.
     */
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
