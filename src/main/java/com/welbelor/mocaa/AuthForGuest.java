// Guest login provider: the user is this device, with no outside service.
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

public class AuthForGuest extends AuthProvider {

    public AuthForGuest() {
        // The type is fixed at construction, and getPartnerCode derives from it.
        setAuthType(LoginProviderType.GUEST);
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        // A guest is Authenticated as soon as it is initialized, with no sign-in step.
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        // The guest user id is whatever MocaaDevice.getUUID gives for this device.
        setUserId(MocaaDevice.getUUID(activity));
        setStatus(AuthStatus.Authenticated);
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        // Login never fails: it refreshes the id and calls the listener with success before
        // returning.
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // There is nothing to sign out of, so logout and disconnect succeed at once and leave the
        // user id as it is.
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public String getToken(Context context) {
        // The token is empty, so a login body carries the hash of "" as partner_user_token.
        return "";
    }

    @Override
    public String getPartnerCode() {
        return getAuthType().getLoginTypeCodeName();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
