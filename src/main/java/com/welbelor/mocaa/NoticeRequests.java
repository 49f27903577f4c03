// Builders of the contents requests: the service config at start and the banner list.
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

class NoticeRequests {

    /**
     * The answer is the service config that MocaaSDKImp.loadServiceUrls applies.
     */
    static ApiTask makeNoticeRequest(final Activity activity, MocaaListener.ApiListener listener) {
        return new MapiPostTask(MocaaApiUrls.ApiEndpoint.NOTICE, listener) {
            @Override
            JSONObject buildBody() throws Exception {
                JSONObject body = commonBody();
                body.put("uuid", AccountIdHasher.hash(MocaaDevice.getUUID(activity)));
                body.put("app_version", AccountIdHasher.hash(MocaaDevice.getAppVersion(activity)));
                body.put("sdk_version", MocaaSDK.SDK_VERSION);
                return body;
            }
        };
    }

    /**
     * The answer carries total_count and items[] as MocaaSDKImp.showBanners reads them.
     */
    static ApiTask makeBannerRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new MapiPostTask(MocaaApiUrls.ApiEndpoint.BANNER, listener) {
            @Override
            JSONObject buildBody() throws Exception {
                return commonBody();
            }
        };
    }
}
