/*
 * Links a second login provider to the signed-in account through the ADD_PARTNER endpoint, run as
 * a sequence of ApiTask states. authenticate logs in the partner provider and, on success, moves
 * the task to STATUS_NEED_ACCESSTOKEN. sendRequest builds a body from both providers, the SDK
 * config and device values, and posts it with the token manager's access token. The HTTP callback
 * handles two cases. On a 401 it marks the token expired and returns to STATUS_NEED_ACCESSTOKEN.
 * Otherwise it stores the status, body and error in fields and moves to STATUS_CALLBACK, after
 * which onResponse reads those fields, updates the provider or SDK login state by server return
 * code, and reports to the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class AddPartnerTask extends ApiTask {

    private Activity activity;
    private AuthProvider userProvider;			// 현재 접속중인 ID provider
    private AuthProvider partnerProvider;		// 연동 대상 ID provider
    private MocaaListener.ApiListener listener;

    /**
     * Set by the HTTP callback in sendRequest before STATUS_CALLBACK is entered and read back in
     * onResponse; a 401 reply leaves all three untouched.
     */
    private int httpStatus;
    private String responseBody;
    private Exception httpError;

    /**
     * 플랫폼에 연동계정을 연결(link)하는 @addPartner 호출
     *
     * @param userProvider			현재 접속중인 ID provider
     * @param partnerProvider		연동 대상 ID provider
     */
    public AddPartnerTask(Activity activity, AuthProvider userProvider, AuthProvider partnerProvider, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.userProvider = userProvider;
        this.partnerProvider = partnerProvider;
        this.listener = listener;
    }

    /**
     * Gathers the current user's and the partner's codes and ids, the partner token, the service
     * code, the game account number and the client IP, and passes each through
     * AccountIdHasher.hash. Email and revoke criteria are nested under params. The partner token
     * is read here, so authenticate must already have logged the partner in.
     */
    private JSONObject buildAddPartnerBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();

        String serviceCode = sdk.getConfig().getServiceCode();

        String partnerCode = userProvider.getPartnerCode();
        String userId = userProvider.getUserId();
        String addPartnerCode = partnerProvider.getPartnerCode();
        String addUserId = partnerProvider.getUserId();
        String addUserToken = partnerProvider.getToken(activity);
        String revokeCriteria = partnerProvider.getRevokeCriteria();
        // The int account number is turned into a string so it goes through the same hash call as
        // the other fields.
        String gameAccountNo = String.valueOf(sdk.getGameAccountNo());
        String clientIp = MocaaDevice.getClientIp(activity);

        String email = partnerProvider.getEmail();


        JSONObject params = new JSONObject();
        params.put("email", AccountIdHasher.hash(email));
        params.put("revoke_auth_code", "");
        params.put("revoke_criteria", AccountIdHasher.hash(revokeCriteria));

        JSONObject body = new JSONObject();
        body.put("service_code", AccountIdHasher.hash(serviceCode));
        body.put("partner_code", AccountIdHasher.hash(partnerCode));
        body.put("partner_user_id", AccountIdHasher.hash(userId));
        body.put("add_partner_code", AccountIdHasher.hash(addPartnerCode));
        body.put("add_partner_user_id", AccountIdHasher.hash(addUserId));
        body.put("add_partner_user_token", AccountIdHasher.hash(addUserToken));
        body.put("game_account_no", AccountIdHasher.hash(gameAccountNo));
        body.put("params", params);
        body.put("client_ip", AccountIdHasher.hash(clientIp));

        return body;
    }

    @Override
    protected void onHttpError(int httpStatus, String responseBody, Exception httpError) {
        if (this.listener != null) {
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, httpError);
            this.listener.onResult(result);
        }
    }

    @Override
    protected void onResponse() {

        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(this.httpStatus, this.responseBody, this.httpError);
        MocaaSDKImp sdk = MocaaSDK.getSdk();

        JSONObject response = null;
        int serverReturnCode;

        // One-pass loop: each branch can break straight to the single listener call at the end.
        do {
            // Result code 1 is success; any other code disconnects the partner provider logged in
            // by authenticate, and the empty listener discards the disconnect outcome.
            if (result.getResultCode() != 1){
                MocaaListener.DisconnectResultListener disconnectListener = new MocaaListener.DisconnectResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult result) {
                    }
                };
                partnerProvider.disconnect(this.activity, disconnectListener);

                break;
            }

            serverReturnCode = result.getServerReturnCode();
            switch (serverReturnCode){
                case 1:		// 연동성공
                {
                    if (userProvider.getAuthType() == LoginProviderType.GUEST) {
                        // 기존 유저가 GUEST 일 경우 메인 아이디로 변경합니다.
                        sdk.getConfig().clearMultiLogin();
                    }

                    // The partner is added to the SDK config's multi-login entries and then
                    // promoted; for a guest user the entries were cleared just before.
                    sdk.getConfig().addMultiLogin(partnerProvider);
                    sdk.promotePartner();
                    break;
                }
                case 90131:	// 이미 다른태그 계정과 연동됨
                {
                    // No local change; the listener still receives this return code.
                    break;
                }
                case 90130:	// 다른 매카 유저가 사용중인 파트너 아이디임
                {
                    // Copies the other account's game_account_no and pin_id onto the partner
                    // provider, falling back to 0 and an empty string when the keys are missing.
                    response = result.getResponse();
                    int loadAccountNo = response.optInt("game_account_no", 0);
                    this.partnerProvider.setLoadAccountNo(loadAccountNo);

                    String loadPinId = response.optString("pin_id", "");
                    this.partnerProvider.setLoadPinId(loadPinId);

                    break;
                }
                default:
                {
                    // Any other server code logs the partner out, ignoring the logout outcome, and
                    // passes the result on unchanged.
                    MocaaListener.LogoutResultListener logoutResultListener = new MocaaListener.LogoutResultListener() {
                        @Override
                        public void onResult(MocaaAuthResult result) {
                        }
                    };
                    partnerProvider.logout(this.activity, logoutResultListener);
                    break;
                }
            }
        } while (false);

        // Every branch reaches this call, and the result it passes is the one parsed from the HTTP
        // reply, not the disconnect or logout outcome.
        this.listener.onResult(result);
    }

    @Override
    protected void authenticate() {

        try {
            MocaaListener.LoginResultListener authedListener = new MocaaListener.LoginResultListener() {
                @Override
                public void onResult(MocaaAuthResult result, String userId, String email, String displayName) {
                    if (result.getAuthResultCode() != 1) {
                        AddPartnerTask.this.listener.onResult(MocaaApiResult.resultFromError(
                                result.getAuthResultCode(), result.getErrorObject()));
                    }
                    else {
                        setState(ApiState.STATUS_NEED_ACCESSTOKEN);
                    }
                }
            };
            this.partnerProvider.login(activity, authedListener);
        }
        catch (Exception e) {
            // Catches only exceptions thrown synchronously by login; failures reported later
            // arrive through the callback above.
            this.listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }

    @Override
    protected void sendRequest() {

        try {
            String requestUrl = MocaaApiUrls.getFullRestApiAddress(MocaaApiUrls.ApiEndpoint.ADD_PARTNER);
            String body = buildAddPartnerBody().toString();

            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl, getTokenManager().getAccessToken());
            HttpRequester requester = new HttpRequester();
            requester.request(connection, body, new HttpRequester.RequestResultListener() {
                @Override
                public void onRequestResult(int httpStatus, String responseBody, Exception httpError) {
                    ApiTask.ApiState nextState;

                    // A 401 means the access token was rejected, so it is marked expired and the
                    // task goes back to needing a token instead of reporting.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        getTokenManager().expiredAccessToken();
                        nextState = ApiState.STATUS_NEED_ACCESSTOKEN;
                    }
                    else {
                        // Fields are written before setState so onResponse sees this reply.
                        AddPartnerTask.this.httpStatus = httpStatus;
                        AddPartnerTask.this.httpError = httpError;
                        AddPartnerTask.this.responseBody = responseBody;
                        nextState = ApiState.STATUS_CALLBACK;
                    }

                    AddPartnerTask.this.setState(nextState);
                }
            });
        }
        catch (Exception e) {
            // Errors while building the URL, body or connection are reported as
            // SDK_INTERNAL_EXCEPTION, and the task state is not changed.
            this.listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }
}
