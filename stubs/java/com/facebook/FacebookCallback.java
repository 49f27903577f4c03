// Stand-in for the Facebook SDK (com.facebook): only what FacebookAuthProvider calls.
// How a login or dialog ended: success, cancel or error.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
