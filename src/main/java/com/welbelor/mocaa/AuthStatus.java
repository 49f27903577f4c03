// Sign-in state of a login provider.
package com.welbelor.mocaa;

public enum AuthStatus {
    /**
     * Providers start Initialized; a guest moves to Authenticated as soon as it is initialized.
     */
    Initialized, Authenticated, Expired
}
