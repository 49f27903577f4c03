// Stand-in for the Adjust SDK (com.adjust.sdk): only what SdkInterfaceImp calls.
// The SDK's settings: the app token, the environment, the log level and the app secret.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final Context context;
    private final String appToken;
    private final String environment;
    private LogLevel logLevel;
    private long[] appSecret;

    /**
     * The real AdjustConfig checks the app token and the environment when it is made and logs
     * errors for invalid ones; this stub stores both unchecked.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /** The secret id, then its four info values. */
    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.appSecret = new long[] {secretId, info1, info2, info3, info4};
    }

    public Context getContext() {
        return context;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getEnvironment() {
        return environment;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /** The secret id and its four info values (a copy), or null when none was set. */
    public long[] getAppSecret() {
        return appSecret == null ? null : appSecret.clone();
    }
}
