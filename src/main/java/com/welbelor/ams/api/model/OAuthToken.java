// Client-credentials token answer of the captcha API.
package com.welbelor.ams.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Fields are filled by their serialized names; an absent expires_in stays 0.
 */
public class OAuthToken {
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("expires_in")
    public long expiresIn;
}
