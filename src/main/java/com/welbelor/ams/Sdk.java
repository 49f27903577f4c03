// Front door of the captcha client: init, captcha check and login notice, run by app.core.
package com.welbelor.ams;

import android.content.Context;

import app.core.AmsManager;
import app.core.AmsStatus;
import app.core.CaptchaExecutor;
import app.core.InitResponseHandler;
import app.core.network.ApiRequests;

import com.welbelor.ams.interfaces.listener.OnExecuteCaptchaListener;
import com.welbelor.ams.interfaces.listener.OnInitListener;
import com.welbelor.ams.interfaces.listener.OnLoginListener;
import com.welbelor.ams.interfaces.model.RequestExecuteCaptcha;
import com.welbelor.ams.interfaces.model.RequestInit;
import com.welbelor.ams.interfaces.model.RequestOnLogin;

import java.util.HashMap;

public class Sdk {
    /**
     * Reads the shared flag; this class never sets it.
     */
    public static boolean isInit() {
        return AmsStatus.initialized;
    }

    /**
     * Copies every request setting into the manager's config values under its own key, keeps the
     * activity's private preferences and the listener, then asks for service info with an
     * InitResponseHandler built on the manager.
     */
    public static void init(RequestInit request, OnInitListener listener) {
        AmsManager manager = AmsManager.getInstance();
        HashMap<String, Object> values = manager.config.values;
        // Enums are stored by name, for example ALPHA; both must be set, since toString is called
        // on them.
        values.put("server_mode", request.getServerMode().toString());
        values.put("server_region", request.getServerRegion().toString());
        values.put("service_code", request.getServiceCode());
        values.put("client_id", request.getOAuthClientId());
        values.put("client_secret", request.getOAuthClientSecret());
        values.put("uuid", request.getUUID());
        values.put("adid", request.getADID());
        values.put("country", request.getCountry());
        values.put("language", request.getLanguage());
        values.put("client_ip", request.getClientIp());
        manager.prefs.prefs = request.getActivity().getPreferences(Context.MODE_PRIVATE);
        manager.initListener = listener;
        ApiRequests.requestServiceInfo(new InitResponseHandler(manager));
    }

    public static void executeCaptcha(RequestExecuteCaptcha request, OnExecuteCaptchaListener listener) {
        // A new executor per call carries this request and listener.
        new CaptchaExecutor(AmsManager.getInstance(), listener, request).execute();
    }

    /**
     * Purges expired entries first, then stores the token under a key made of the expiry time in
     * milliseconds, an underscore and the request id: 30 minutes adds 1800000 ms. The listener is
     * told at once, with no network call.
     */
    public static void onLogin(RequestOnLogin request, OnLoginListener listener) {
        AmsManager manager = AmsManager.getInstance();
        manager.purgeExpired();
        long expires = System.currentTimeMillis() + request.getExpiredMinute() * 60000L;
        manager.expiringEntries.put(expires + "_" + request.getReqId(), request.getToken());
        listener.onResult();
    }
}
