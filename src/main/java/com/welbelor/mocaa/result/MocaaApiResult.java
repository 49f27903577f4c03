/*
 * Wraps the outcome of one server API call: a result code, the parsed JSON response and an
 * optional error object. resultFromHttpResult turns a raw HTTP exchange into one of these by
 * checking, in turn, for a transport exception, a non-200 status and unparsable JSON, and only
 * then builds a success with code 1. The other factories build error-only results with no
 * response. Callers read isSuccess, getResponse and getServerReturnCode, or render the result for
 * logging with toJSON, toString or toResultDescription.
 */
package com.welbelor.mocaa.result;

import com.welbelor.mocaa.MocaaError;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaApiResult {

    private int mApiResultCode;
    private JSONObject mServerResponse;
    /**
     * Holds whatever explains a failure and is null on success: an Exception, the HTTP status as
     * an Integer, or the raw response text, depending on which branch of resultFromHttpResult
     * built it.
     */
    private Object mErrorObject;

    public MocaaApiResult(int resultCode, JSONObject serverResponse, Object errorObject) {
        this.mApiResultCode = resultCode;
        this.mServerResponse = serverResponse;
        this.mErrorObject = errorObject;
    }

    public static MocaaApiResult resultFromError(int resultCode, Object errorObject) {
        return new MocaaApiResult(resultCode, null, errorObject);
    }

    public static MocaaApiResult resultFromErrorCode(int resultCode) {
        return resultFromError(resultCode, null);
    }

    public static MocaaApiResult resultFromHttpResult(int statusCode, String responseText,
            Exception errorException) {
        // The exception check comes first, so a transport failure wins even when a status code was
        // also passed, and the exception itself becomes the error object.
        if (null != errorException) {
            return new MocaaApiResult(MocaaError.SDK_NETWORK_ERROR,
                    null, errorException);
        }

        // Only HTTP 200 counts as a reply. Any other status, e.g. 404, gives
        // SDK_INVALID_HTTPSTATUS with the boxed 404 as error object, so getErrorDescription
        // returns "404".
        if (HttpURLConnection.HTTP_OK != statusCode) {
            return new MocaaApiResult(MocaaError.SDK_INVALID_HTTPSTATUS, null, statusCode);
        }

        try {
            JSONObject json = new JSONObject(responseText);
            return new MocaaApiResult(1, json, null);
        } catch (JSONException e) {
            // The body is not valid JSON, so the raw text is kept as the error object and shows up
            // in the descriptions.
            return new MocaaApiResult(MocaaError.SDK_PARSE_ERROR, null, responseText);
        } catch (Exception e) {
            // Any other exception thrown while parsing is kept as is under SDK_INTERNAL_EXCEPTION.
            return new MocaaApiResult(MocaaError.SDK_INTERNAL_EXCEPTION, null, e);
        }
    }

    public String getErrorDescription() {
        if (null == mErrorObject)
            return "";

        if (mErrorObject instanceof Exception) {
            return ((Exception) mErrorObject).getLocalizedMessage();
        } else {
            return mErrorObject.toString();
        }
    }

    public JSONObject getResponse() {
        return mServerResponse;
    }

    public int getResultCode() {
        return mApiResultCode;
    }

    public int getServerReturnCode() {
        if (null != mServerResponse) {
            // optInt yields 0 when return_code is absent or not numeric, so 0 comes back both for
            // a missing key and for a result with no response.
            return mServerResponse.optInt("return_code");
        }

        return 0;
    }

    public boolean isSuccess() {
        return 1 == mApiResultCode;
    }

    public void setResponse(JSONObject response) {
        this.mServerResponse = response;
    }

    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("ResultCode", mApiResultCode);
            if (null != mServerResponse) {
                json.put("Response", mServerResponse);
            } else {
                json.put("Response", "");
            }

            if (null != mErrorObject) {
                // Unlike getErrorDescription, this uses toString, so an exception appears with its
                // class name before the message.
                json.put("ErrorDescription", mErrorObject.toString());
            } else {
                json.put("ErrorDescription", "");
            }

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public String toResultDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("ResultCode:%d", mApiResultCode));
        sb.append("\n");
        // The response is printed only for a success, indented two spaces by toString(2).
        if (1 == mApiResultCode && null != mServerResponse) {
            sb.append("<Response>\n");
            try {
                sb.append(mServerResponse.toString(2));
            } catch (JSONException e) {
            }

            sb.append("\n");
        }

        if (null != mErrorObject) {
            sb.append("<Error>\n");
            sb.append(mErrorObject.toString());
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        JSONObject json = toJSON();
        // toJSON returns null only if a put threw, and "{}" keeps the string form non-null.
        return null != json ? json.toString() : "{}";
    }

}
