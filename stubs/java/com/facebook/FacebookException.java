// Stand-in for the Facebook SDK (com.facebook): only what FacebookAuthProvider calls.
// An error of a Facebook call.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }
}
