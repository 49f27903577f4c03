// Settings for the captcha client's init.
package com.welbelor.ams.interfaces.model;

import android.app.Activity;

import com.welbelor.ams.common.constant.ServerMode;
import com.welbelor.ams.common.constant.ServerRegion;

/**
 * Builder read by Sdk.init, which copies each getter into a config key; setters return this, and
 * unset fields stay null.
 */
public class RequestInit {
    /**
     * Must be set: Sdk.init takes its private preferences.
     */
    private Activity activity;
    /**
     * Stored by Sdk.init under service_code.
     */
    private String serviceCode;
    /**
     * Must be set, since Sdk.init stores it through toString under server_mode.
     */
    private ServerMode serverMode;
    /**
     * Must be set for the same reason; stored under server_region.
     */
    private ServerRegion serverRegion;
    /**
     * Stored under client_id.
     */
    private String oAuthClientId;
    /**
     * Stored under client_secret, the same key name PayloadCipher hashes into its AES key.
     */
    private String oAuthClientSecret;
    /**
     * Stored under uuid, the key ConfigStore.getUuid reads.
     */
    private String uuid;
    /**
     * The remaining fields go under adid, country, language and client_ip, one for one.
     */
    private String adid;
    private String country;
    private String language;
    private String clientIp;

    public RequestInit setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public RequestInit setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
        return this;
    }

    public RequestInit setServerMode(ServerMode serverMode) {
        this.serverMode = serverMode;
        return this;
    }

    public RequestInit setServerRegion(ServerRegion serverRegion) {
        this.serverRegion = serverRegion;
        return this;
    }

    public RequestInit setOAuthClientId(String oAuthClientId) {
        this.oAuthClientId = oAuthClientId;
        return this;
    }

    public RequestInit setOAuthClientSecret(String oAuthClientSecret) {
        this.oAuthClientSecret = oAuthClientSecret;
        return this;
    }

    public RequestInit setUUID(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public RequestInit setADID(String adid) {
        this.adid = adid;
        return this;
    }

    public RequestInit setCountry(String country) {
        this.country = country;
        return this;
    }

    public RequestInit setLanguage(String language) {
        this.language = language;
        return this;
    }

    public RequestInit setClientIp(String clientIp) {
        this.clientIp = clientIp;
        return this;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public ServerMode getServerMode() {
        return serverMode;
    }

    public ServerRegion getServerRegion() {
        return serverRegion;
    }

    public String getOAuthClientId() {
        return oAuthClientId;
    }

    public String getOAuthClientSecret() {
        return oAuthClientSecret;
    }

    public String getUUID() {
        return uuid;
    }

    public String getADID() {
        return adid;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public String getClientIp() {
        return clientIp;
    }
}
