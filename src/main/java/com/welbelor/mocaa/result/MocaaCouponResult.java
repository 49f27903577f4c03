/*
 * Extends MocaaResult with the JSON returned by a coupon operation, kept alongside the inherited
 * result code and error object. Three factories cover an error code, an exception recorded as
 * SDK_INTERNAL_ERROR, and a successful JSON response with code 1. toJSON and toResultDescription
 * add the response to the base output.
 */
package com.welbelor.mocaa.result;

import com.welbelor.mocaa.MocaaError;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaCouponResult extends MocaaResult {

    private final JSONObject mCouponResultJson;

    protected MocaaCouponResult(int resultCode, Object errorObject, JSONObject couponResultJson) {
        super(resultCode, errorObject);
        mCouponResultJson = couponResultJson;
    }

    public static MocaaCouponResult resultFromErrorCode(int resultCode) {
        return new MocaaCouponResult(resultCode, null, null);
    }

    public static MocaaCouponResult resultFromException(Exception exception) {
        return new MocaaCouponResult(MocaaError.SDK_INTERNAL_ERROR, exception, null);
    }

    public static MocaaCouponResult resultFromJSONObject(JSONObject json) {
        return new MocaaCouponResult(1, null, json);
    }

    public JSONObject getResponse() {
        return mCouponResultJson;
    }

    @Override
    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("ResultCode", getResultCode());
            json.put("ErrorDescription", getErrorDescription());
            // A null response leaves the Response key out, since JSONObject.put drops null values.
            json.put("Response", mCouponResultJson);

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toResultDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("ResultCode:%d", mResultCode));
        sb.append("\n");
        if (null != mErrorObject) {
            sb.append("<Error>\n");
            sb.append(mErrorObject.toString());
        }

        // This newline is written whether or not an error was appended, so a result with no error
        // has a blank line after the code.
        sb.append("\n");
        if (null != mCouponResultJson) {
            sb.append("<Response>\n");
            // The response is written in compact form, unlike the indented form the other result
            // classes use.
            sb.append(mCouponResultJson.toString());
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        JSONObject json = toJSON();
        return null != json ? json.toString() : "{}";
    }

}
