/*
 * Turns the init API response into the SDK's init state and a ResultInit for the manager's init
 * listener. A successful HTTP response whose non-empty JSON body has return_code 1 stores an
 * expiry time in the config, saves the raw body, sets AmsStatus.initialized to true and reports
 * success. An empty body, any other return_code or unparsable JSON sets initialized to false and
 * reports a network error. An unsuccessful HTTP response reports a network error carrying the
 * status code and text, and leaves initialized unchanged.
 */
package app.core;

import app.core.network.ResponseCallback;

import app.core.common.util.ConfigStore;

import com.welbelor.ams.api.model.APIResponse;
import com.welbelor.ams.common.constant.ErrorCode;
import com.welbelor.ams.interfaces.model.ResultInit;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InitResponseHandler implements ResponseCallback {
    public final AmsManager manager;

    public InitResponseHandler(AmsManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(APIResponse response) {
        if (response.isSuccessful()) {
            String body = response.getResponseText();
            if (body.length() < 1) {
                AmsStatus.initialized = false;
                if (manager.initListener != null) {
                    manager.initListener.onResult(new ResultInit()
                            .setCode(ErrorCode.AMS_ERROR_NETWORK.value())
                            .setMessage(ErrorCode.AMS_ERROR_NETWORK.message()));
                }
                return;
            }
            try {
                JSONObject json = new JSONObject(body);
                // optInt returns 0 when return_code is missing or not numeric, so such a body
                // takes the failure branch.
                if (json.optInt("return_code") == 1) {
                    // duration is given in minutes; defaults to one week
                    int duration = json.optInt("duration");
                    if (duration < 1) {
                        // A missing, zero or negative duration becomes 10080 minutes, which is 7 ×
                        // 24 × 60.
                        duration = 10080;
                    }
                    ConfigStore config = manager.config;
                    // When values is null, no expiry is recorded, but the body is still saved and
                    // init still reports success.
                    if (config.values != null) {
                        long now = new Date().getTime();
                        // The 60000L multiplier keeps the product in long arithmetic. For example,
                        // a duration of 60 minutes gives 3,600,000 ms, so the expiry is one hour
                        // after now.
                        config.values.put("init_expires", new Date(now + duration * 60000L).getTime());
                    }
                    manager.config.saveInitResponse(body);
                    AmsStatus.initialized = true;
                    if (manager.initListener == null) {
                        return;
                    }
                    manager.initListener.onResult(new ResultInit()
                            .setCode(ErrorCode.AMS_ERROR_SUCCESS.value())
                            .setMessage(ErrorCode.AMS_ERROR_SUCCESS.message()));
                } else {
                    AmsStatus.initialized = false;
                    if (manager.initListener == null) {
                        return;
                    }
                    manager.initListener.onResult(new ResultInit()
                            .setCode(ErrorCode.AMS_ERROR_NETWORK.value())
                            .setMessage(ErrorCode.AMS_ERROR_NETWORK.message()));
                }
            } catch (JSONException ex) {
                // A malformed body counts as a network error, like an empty one.
                AmsStatus.initialized = false;
                if (manager.initListener != null) {
                    manager.initListener.onResult(new ResultInit()
                            .setCode(ErrorCode.AMS_ERROR_NETWORK.value())
                            .setMessage(ErrorCode.AMS_ERROR_NETWORK.message()));
                }
            }
        } else {
            if (manager.initListener != null) {
                manager.initListener.onResult(new ResultInit()
                        .setCode(ErrorCode.AMS_ERROR_NETWORK.value())
                        .setMessage(response.getResponseCode() + ":" + response.getResponseText()));
            }
        }
    }
}
