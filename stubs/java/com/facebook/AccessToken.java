// Stand-in for the Facebook SDK (com.facebook): only what FacebookAuthProvider calls.
// A Facebook access token, and the current one of this app (in memory; null when logged out).
// A test logs the app in by giving a token: with setCurrentAccessToken, or through the login
// screen (LoginManager).
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Date expires;

    /**
     * Unlike the Facebook SDK, whose constructor also takes the application id, permissions and
     * other fields, this stub keeps only the token, user id and expiry.
     */
    public AccessToken(String token, String userId, Date expires) {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("An access token needs its token text");
        }
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("An access token needs its user id");
        }
        this.token = token;
        this.userId = userId;
        this.expires = expires == null ? new Date(Long.MAX_VALUE) : new Date(expires.getTime());
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
