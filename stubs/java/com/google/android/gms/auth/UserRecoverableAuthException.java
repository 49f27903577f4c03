// Stand-in for UserRecoverableAuthException (com.google.android.gms.auth) from
// play-services-auth: a token request that the user can fix on the screen of getIntent().
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The screen that lets the user fix the problem; a copy. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
