// Base of the login providers: the provider's user and state, and the calls the SDK makes on it.
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.List;

import org.json.JSONObject;

/**
 * Subclasses fill the user and load fields, and the request builders read them into request
 * bodies.
 */
public abstract class AuthProvider {

    protected static final String TAG = MocaaLog.LogModule.MocaaAuth.toString();

    /**
     * Stays NULL until a subclass sets its type, as AuthForGuest and the unsupported provider do
     * in their constructors.
     */
    private LoginProviderType authType = LoginProviderType.NULL;
    private AuthStatus status = AuthStatus.Initialized;
    /**
     * The four user strings start as "", and their setters turn null into "", so their getters
     * never return null.
     */
    private String userId = "";
    private String email = "";
    private String displayName = "";
    private String revokeCriteria = "";
    private boolean persistLogin = false;
    private List<String> appList = null;
    /**
     * Account number and pin id of the account the partner is already linked to;
     * makeLoadPartnerRequest switches to them. They are 0 and "" until set.
     */
    private int loadAccountNo = 0;
    private String loadPinId = "";

    public void initialize(Activity activity) {
        setStatus(AuthStatus.Initialized);
    }

    /**
     * Does nothing by default; makeLoginRequest calls it when a failed login drops the primary
     * auth.
     */
    public void release() {
    }

    public abstract void login(Activity activity, MocaaListener.LoginResultListener listener);

    public abstract void logout(Activity activity, MocaaListener.LogoutResultListener listener);

    public abstract void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener);

    public abstract String getToken(Context context);

    public abstract String getPartnerCode();

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void updateStatus(Activity activity);

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean canDisconnect() {
        return false;
    }

    public void setupParams(JSONObject params) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public LoginProviderType getAuthType() {
        return authType;
    }

    public void setAuthType(LoginProviderType authType) {
        this.authType = authType;
    }

    public AuthStatus getStatus() {
        return status;
    }

    public void setStatus(AuthStatus status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId == null ? "" : userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email == null ? "" : email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName == null ? "" : displayName;
    }

    /**
     * Clears only the user strings; the status, type and load fields stay.
     */
    public void clearUserInfo() {
        setUserId("");
        setEmail("");
        setDisplayName("");
        setRevokeCriteria("");
    }

    public String getRevokeCriteria() {
        return revokeCriteria;
    }

    public void setRevokeCriteria(String revokeCriteria) {
        this.revokeCriteria = revokeCriteria == null ? "" : revokeCriteria;
    }

    public boolean getPersistLogin() {
        return persistLogin;
    }

    public void setPersistLogin(boolean persistLogin) {
        this.persistLogin = persistLogin;
    }

    public void setAppList(List<String> appList) {
        this.appList = appList;
    }

    public int getLoadAccountNo() {
        return loadAccountNo;
    }

    public void setLoadAccountNo(int loadAccountNo) {
        this.loadAccountNo = loadAccountNo;
    }

    public String getLoadPinId() {
        return loadPinId;
    }

    public void setLoadPinId(String loadPinId) {
        // Unlike the user strings, a null is stored here as given.
        this.loadPinId = loadPinId;
    }
}
