// Stand-in for the Facebook SDK (com.facebook): only what FacebookAuthProvider calls.
// A Facebook operation that the user cancelled, reported as an error.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException() {
        super();
    }

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
