/*
 * Runs a server request that overwrites the current login's partner link with a target account,
 * then applies the outcome to the SDK. authenticate puts the task in the access-token state, and
 * sendRequest posts a body of hashed identifiers from both accounts over https with the current
 * access token. A 401 expires the token and returns the task to that same state, while any other
 * response is stored in fields and the state moves to STATUS_CALLBACK so that onResponse can read
 * it. On success onResponse records the target as the last login and adds it to multi-login; on
 * failure it logs the target out; both paths then report to the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task overwrite partner.
 *
 */
class OverwritePartnerTask extends ApiTask {

	/**
	 * Used to read the target's token and the client IP, and passed to the target's logout on
	 * failure.
	 */
	private Activity activity;
	private MocaaListener.ApiListener listener;
	/**
	 * The account currently logged in, which supplies the partner code and user id being
	 * overwritten.
	 */
	private AuthProvider currentAccount;
	/**
	 * The account written over the current one; its token and email are sent, and on success it
	 * becomes the last login.
	 */
	private AuthProvider targetAccount;

	/**
	 * Written by sendRequest's callback and read by onResponse; they hold values only after a
	 * non-401 response.
	 */
	private int     responseCode;
	private String  responseBody;
	private Exception responseError;

	/**
	 * Constructs a new OverwritePartnerTask
	 * @param activity the activity the task runs on
	 * @param currentAccount the current Auth provider
	 * @param targetAccount the target Auth provider
	 * @param listener the response listener
	 */
	public OverwritePartnerTask(Activity activity, AuthProvider currentAccount, AuthProvider targetAccount, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.currentAccount = currentAccount;
		this.targetAccount = targetAccount;
		this.listener = listener;
	}

	@Override
	protected void onHttpError(int responseCode, String responseBody, Exception error) {
		MocaaListener.ApiListener callback = this.listener;
		if (callback != null) {
			callback.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseBody, error));
		}
	}

	@Override
	protected void authenticate() {
		// The task begins in the access-token state, the same state a 401 response returns it to,
		// so sendRequest always reads the token from the token manager.
		setState(ApiState.STATUS_NEED_ACCESSTOKEN);
	}

	@Override
	protected void sendRequest() {
		try {
			String apiUrl = MocaaApiUrls.getFullRestApiSSLAddress(MocaaApiUrls.ApiEndpoint.OVERWRITE_PARTNER);
			String body = buildRequestBody().toString();
			final HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiUrl, getTokenManager().getAccessToken());

			HttpRequester requester = new HttpRequester();
			requester.request(connection, body, new HttpRequester.RequestResultListener() {
				@Override
				public void onRequestResult(int responseCode, String responseBody, Exception error) {
					if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {// 401
						// A 401 reaches neither the listener nor onResponse; the token is marked
						// expired and the task waits for a new one.
						getTokenManager().expiredAccessToken();
						setState(ApiState.STATUS_NEED_ACCESSTOKEN);
					} else {
						// The response is kept on fields because onResponse reads it later, once
						// the status has moved to STATUS_CALLBACK.
						OverwritePartnerTask.this.responseCode = responseCode;
						OverwritePartnerTask.this.responseError = error;
						OverwritePartnerTask.this.responseBody  = responseBody;

						setState(ApiState.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			// Failures while building the URL, body or connection are reported as an internal
			// exception, and the state is left unchanged.
			listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}
	}

	@Override
	protected void onResponse() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(this.responseCode, this.responseBody, this.responseError);
		MocaaSDKImp sdk = MocaaSDK.getSdk();

		// Success needs both the SDK-side result code and the server's return code to be 1;
		// anything else takes the logout branch.
		if ((1 == result.getResultCode()) && (1 == result.getServerReturnCode())) {
			if (1 == result.getServerReturnCode()) {
				// optInt gives 0 when the field is absent, and that 0 would be stored as the game
				// account number.
				int gameAccountNo = result.getResponse().optInt("game_account_no");
				String pinId = result.getResponse().optString("pin_id");

				// game account no
				sdk.getConfig().setLastLoginAuthType(this.targetAccount.getAuthType());
				// The number is written both to the persisted config and to the live SDK, so the
				// next launch and the current session agree.
				sdk.getConfig().setLastLoginGameAccountNo(gameAccountNo);
				sdk.setGameAccountNo(gameAccountNo);

				// pin id
				if (!TextUtils.isEmpty(pinId))
					sdk.setDeviceKey(pinId);

				// add multi login
				sdk.getConfig().addMultiLogin(this.targetAccount);

				// The listener is called only after config, game account number, device key and
				// multi-login are all updated.
				this.listener.onResult(result);
			}
		} else {
			// logout
			this.targetAccount.logout(activity, new MocaaListener.LogoutResultListener(){
				// The logout's own outcome is ignored, and the listener below is called without
				// waiting for it.
				@Override
				public void onResult(MocaaAuthResult result) {
				}
			});

			this.listener.onResult(result);
		}
	}

	/**
	 * Every value goes through AccountIdHasher.hash, the numeric game account number included,
	 * after being turned into a string. The email travels inside a nested "params" object instead
	 * of at the top level.
	 */
	private JSONObject buildRequestBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		String serviceCode = sdk.getConfig().getServiceCode();
		String partnerCode = this.currentAccount.getPartnerCode();
		String userId      = this.currentAccount.getUserId();
		String overwritePartnerCode = this.targetAccount.getPartnerCode();
		String overwritePartnerUserId = this.targetAccount.getUserId();
		String overwritePartnerToken  = this.targetAccount.getToken(this.activity);
		// Read before the overwrite, so the server gets the game account number of the current
		// login.
		String gameAccountNo = String.valueOf(sdk.getGameAccountNo());
		String clientIp      = MocaaDevice.getClientIp(this.activity);
		String email 		 = this.targetAccount.getEmail();

		JSONObject params = new JSONObject();
		params.put("email", AccountIdHasher.hash(email));

		JSONObject json = new JSONObject();
		json.put("service_code",     AccountIdHasher.hash(serviceCode));
		json.put("partner_code",     AccountIdHasher.hash(partnerCode));
		json.put("partner_user_id",  AccountIdHasher.hash(userId));
		json.put("overwrite_partner_code",    AccountIdHasher.hash(overwritePartnerCode));
		json.put("overwrite_partner_user_id", AccountIdHasher.hash(overwritePartnerUserId));
		json.put("overwrite_partner_user_token", AccountIdHasher.hash(overwritePartnerToken));
		json.put("game_account_no",  AccountIdHasher.hash(gameAccountNo));
		json.put("params", params);
		json.put("client_ip",        AccountIdHasher.hash(clientIp));

		return json;
	}
}
