/*
 * Base result type: an integer code, where isSuccess treats 1 as success, and an optional error
 * object, with helpers to describe and serialize them. Subclasses such as MocaaCouponResult reuse
 * the protected fields and override toJSON and toResultDescription. Success is one shared instance
 * for the plain success case.
 */
package com.welbelor.mocaa.result;

import com.welbelor.mocaa.MocaaError;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaResult {

    protected int mResultCode;
    protected Object mErrorObject;

    /**
     * One shared instance with code 1 and no error object.
     */
    public static final MocaaResult Success = new MocaaResult(1, null);

    protected MocaaResult(int resultCode, Object errorObject) {
        this.mResultCode = resultCode;
        this.mErrorObject = errorObject;
    }

    public static MocaaResult resultFromError(int resultCode, Object errorObject) {
        return new MocaaResult(resultCode, errorObject);
    }

    public static MocaaResult resultFromErrorCode(int resultCode) {
        return resultFromError(resultCode, null);
    }

    public static MocaaResult resultFromException(Exception exception) {
        // An exception is recorded under SDK_INTERNAL_EXCEPTION and kept as the error object, so
        // its message reaches getErrorDescription.
        return new MocaaResult(MocaaError.SDK_INTERNAL_EXCEPTION, exception);
    }

    /**
     * Exceptions give getLocalizedMessage, which can itself be null. Any other object gives its
     * toString, and no error gives "".
     */
    public String getErrorDescription() {
        if (null == mErrorObject)
            return "";

        if (mErrorObject instanceof Exception) {
            return ((Exception) mErrorObject).getLocalizedMessage();
        } else {
            return mErrorObject.toString();
        }
    }

    public int getResultCode() {
        return mResultCode;
    }

    public boolean isSuccess() {
        return 1 == mResultCode;
    }

    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("ResultCode", getResultCode());
            json.put("ErrorDescription", getErrorDescription());

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public String toResultDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("ResultCode:%d", mResultCode));
        sb.append("\n");
        if (null != mErrorObject) {
            sb.append("<Error>\n");
            // Uses the error's toString, so an exception shows its class name as well as the
            // message that getErrorDescription gives.
            sb.append(mErrorObject.toString());
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        JSONObject json = toJSON();
        // toJSON returns null only if a put threw, and "{}" keeps toString non-null.
        return null != json ? json.toString() : "{}";
    }

}
