// Builders of the platform's account requests (/user/...): login, logout, account, partners.
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each factory returns a configured ApiTask, and nothing is sent until the caller calls request()
 * on it. Each request's onResult decides which SDK and config state changes.
 */
class ApiRequests {

    /**
     * A MapiPostTask whose body is the account of the activity's device unless a request builds
     * its own. Every outcome goes through onResult, which hands it to the listener unless a
     * request overrides it.
     */
    private static class PostTask extends MapiPostTask {
        /**
         * Used both to build the body and to drive the provider's login and logout.
         */
        final Activity activity;

        PostTask(Activity activity, MocaaApiUrls.ApiEndpoint endpoint, MocaaListener.ApiListener listener) {
            super(endpoint, listener);
            this.activity = activity;
        }

        @Override
        JSONObject buildBody() throws JSONException {
            // The default body uses the current game account number and no provider, so the
            // partner fields go out as hashes of empty strings.
            return accountBody(activity, MocaaSDK.getSdk().getGameAccountNo(), null);
        }

        /**
         * Logs the provider in first; only a successful login goes on to the request.
         */
        void loginThenRequest(AuthProvider auth) {
            try {
                // Provider login answers through this callback, and the request steps only
                // continue from inside it.
                auth.login(activity, new MocaaListener.LoginResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult result, String userId, String email, String displayName) {
                        // Code 1 is the only success. Any other code skips the token and request
                        // steps and ends the task with the provider's error.
                        if (result.getAuthResultCode() != 1) {
                            PostTask.this.onResult(MocaaApiResult.resultFromError(result.getAuthResultCode(), result.getErrorObject()));
                        }
                        else {
                            // Moves on to the token step, the same state the default authenticate
                            // enters.
                            setState(ApiState.STATUS_NEED_ACCESSTOKEN);
                        }
                    }
                });
            }
            catch (Exception e) {
                // A throw from the provider's login becomes an error result, so onResult is still
                // reached.
                onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    /**
     * Strings go through AccountIdHasher.hash, game_account_no is sent as a plain number.
     */
    private static JSONObject accountBody(Activity activity, int gameAccountNo, AuthProvider auth) throws JSONException {
        // auth may be null; partner_code and partner_user_id then carry the hash of "". The Play
        // Games check relies on this before overwriting both.
        JSONObject body = new JSONObject();
        body.put("service_code", AccountIdHasher.hash(MocaaSDK.getSdk().getConfig().getServiceCode()));
        // Login and the Play Games check pass 0 here because no account is known yet.
        body.put("game_account_no", gameAccountNo);
        body.put("partner_code", AccountIdHasher.hash(auth != null ? auth.getPartnerCode() : ""));
        body.put("partner_user_id", AccountIdHasher.hash(auth != null ? auth.getUserId() : ""));
        body.put("uuid", AccountIdHasher.hash(MocaaDevice.getUUID(activity)));
        body.put("client_ip", AccountIdHasher.hash(MocaaDevice.getClientIp(activity)));
        return body;
    }

    /**
     * Done needs both a successful exchange and server return code 1. A successful exchange with
     * any other code is a refusal by the server.
     */
    private static boolean isDone(MocaaApiResult result) {
        return result.isSuccess() && result.getServerReturnCode() == 1;
    }

    private static MocaaResult toResult(MocaaApiResult result) {
        if (isDone(result)) {
            return MocaaResult.Success;
        }
        // Refusals map by the server return code and transport failures by result code and
        // description. For example, a reply with return code 2 gives resultFromErrorCode(2).
        return result.isSuccess() ? MocaaResult.resultFromErrorCode(result.getServerReturnCode()) : MocaaResult.resultFromError(result.getResultCode(), result.getErrorDescription());
    }

    /**
     * Logouts and disconnects made as side effects of a request ignore the provider's answer; only
     * the request's own result reaches the listener.
     */
    private static final MocaaListener.LogoutResultListener IGNORE_LOGOUT = new MocaaListener.LogoutResultListener() {
        @Override
        public void onResult(MocaaAuthResult result) {
        }
    };

    private static final MocaaListener.DisconnectResultListener IGNORE_DISCONNECT = new MocaaListener.DisconnectResultListener() {
        @Override
        public void onResult(MocaaAuthResult result) {
        }
    };

    /**
     * Logs the provider in, then the platform. A success leaves the account, the pin id, the refund
     * block and the config's login record; a failure releases the primary auth.
     */
    static ApiTask makeLoginRequest(final Activity activity, final AuthProvider auth, final MocaaListener.LoginApiListener listener) {
        // The listener is null because this onResult never calls super and reports through the
        // LoginApiListener instead.
        return new PostTask(activity, MocaaApiUrls.ApiEndpoint.LOGIN, null) {
            @Override
            protected void authenticate() {
                // Replaces the token-first start, because the provider must sign in before its
                // token and user id can go into the body.
                loginThenRequest(auth);
            }

            @Override
            JSONObject buildBody() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("email", AccountIdHasher.hash(auth.getEmail()));
                params.put("display_name", AccountIdHasher.hash(auth.getDisplayName()));
                params.put("revoke_criteria", AccountIdHasher.hash(auth.getRevokeCriteria()));

                // Uses account number 0, since the account is only known once the server answers.
                JSONObject body = accountBody(activity, 0, auth);
                // The token is read when the body is built, which is after the provider login has
                // succeeded.
                body.put("partner_user_token", AccountIdHasher.hash(auth.getToken(activity)));
                body.put("os_type", MocaaDevice.getOSType());
                body.put("params", params);
                return body;
            }

            @Override
            void onResult(MocaaApiResult result) {
                MocaaSDKImp sdk = MocaaSDK.getSdk();
                if (!isDone(result)) {
                    // Only the primary auth is released and cleared; a failed login of another
                    // provider leaves the primary as it was.
                    if (sdk.getPrimaryAuth() == auth) {
                        auth.release();
                        sdk.setPrimaryAuth(null);
                    }
                    // A failure reaches the listener with a null user id and email.
                    listener.onResult(result, null, null);
                    return;
                }

                JSONObject response = result.getResponse();
                int gameAccountNo = response.optInt("game_account_no");
                SdkConfig config = sdk.getConfig();

                sdk.setGameAccountNo(gameAccountNo);
                // pin_id becomes the device key that the push registration below sends.
                sdk.setDeviceKey(response.optString("pin_id"));
                // The push registration's answer is discarded, so it cannot change what this login
                // reports.
                MocaaSDK.updatePushDevice(activity, gameAccountNo, sdk.getDeviceKey(), new MocaaListener.ApiListener() {
                    public void onResult(MocaaApiResult result) {
                    }
                });
                // optBoolean gives false when refund_block is missing from the response.
                sdk.setRefundBlock(response.optBoolean("refund_block"));
                if (config.getAllowMultiAuth()) {
                    // Moving to another account drops the stored multi-login providers before
                    // adding this one, so the list holds providers of one account only.
                    if (gameAccountNo != config.getLastLoginGameAccountNo()) {
                        config.clearMultiLogin();
                    }
                    config.addMultiLogin(auth);
                    sdk.setPendingAuth(auth);
                }
                // The config's login record is written only after a done login.
                config.setLastLoginAuthType(auth.getAuthType());
                config.setLastLoginGameAccountNo(gameAccountNo);
                config.setWasLogin(true);

                // notifyLogin runs before the caller's listener, with the account number as a
                // string and the session's access token.
                sdk.notifyLogin(String.valueOf(gameAccountNo), getTokenManager().getAccessToken());
                listener.onResult(result, auth.getUserId(), auth.getEmail());
            }
        };
    }

    static ApiTask makeLogoutRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        // Logs out the primary auth, which is null when no provider is active.
        return makeLogoutRequest(activity, gameAccountNo, MocaaSDK.getSdk().getPrimaryAuth(), listener);
    }

    /**
     * A logout the platform accepts signs the provider out and clears the local login.
     */
    static ApiTask makeLogoutRequest(final Activity activity, final int gameAccountNo, final AuthProvider auth, final MocaaListener.ApiListener listener) {
        return new PostTask(activity, MocaaApiUrls.ApiEndpoint.LOGOUT, listener) {
            @Override
            JSONObject buildBody() throws JSONException {
                return accountBody(activity, gameAccountNo, auth);
            }

            @Override
            void onResult(MocaaApiResult result) {
                if (isDone(result)) {
                    // A null auth skips the provider logout but still clears the SDK login.
                    if (auth != null) {
                        auth.logout(activity, IGNORE_LOGOUT);
                    }
                    // Local login state is cleared only when the server accepted; on a failure the
                    // login stays in place.
                    MocaaSDK.getSdk().resetLogin();
                    MocaaSDK.getSdk().getConfig().clearMultiLogin();
                }
                // super passes the result to the listener in every case, after any cleanup.
                super.onResult(result);
            }
        };
    }

    static ApiTask makeDisconnectRequest(final Activity activity, final int gameAccountNo, final MocaaListener.ApiListener listener) {
        // The primary auth is captured when the task is built, not when the result arrives.
        final AuthProvider auth = MocaaSDK.getSdk().getPrimaryAuth();
        return new PostTask(activity, MocaaApiUrls.ApiEndpoint.DISCONNECT, listener) {
            @Override
            JSONObject buildBody() throws JSONException {
                return accountBody(activity, gameAccountNo, auth);
            }

            @Override
            void onResult(MocaaApiResult result) {
                // Follows the same order as logout, but the provider is disconnected instead of
                // signed out.
                if (isDone(result)) {
                    if (auth != null) {
                        auth.disconnect(activity, IGNORE_DISCONNECT);
                    }
                    MocaaSDK.getSdk().resetLogin();
                    MocaaSDK.getSdk().getConfig().clearMultiLogin();
                }
                super.onResult(result);
            }
        };
    }

    static ApiTask makeMeRequest(final Activity activity, final int gameAccountNo, MocaaListener.ApiListener listener) {
        return new PostTask(activity, MocaaApiUrls.ApiEndpoint.ME, listener) {
            @Override
            JSONObject buildBody() throws JSONException {
                // The primary auth is read at body time, so the partner fields name whoever is
                // primary when the request is sent.
                return accountBody(activity, gameAccountNo, MocaaSDK.getSdk().getPrimaryAuth());
            }
        };
    }

    /**
     * Moves the account from the user's provider to the partner: the partner logs in, and on
     * success it becomes the primary auth.
     */
    static ApiTask makeChangePartnerRequest(final Activity activity, final AuthProvider userProvider, final AuthProvider partnerProvider, final MocaaListener.LoginApiListener listener) {
        // The listener is null because onResult reports through the LoginApiListener without
        // calling super.
        return new PostTask(activity, MocaaApiUrls.ApiEndpoint.CHANGE_PARTNER, null) {
            @Override
            protected void authenticate() {
                // The partner is logged in before the request, not the user's provider.
                loginThenRequest(partnerProvider);
            }

            @Override
            JSONObject buildBody() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("email", AccountIdHasher.hash(partnerProvider.getEmail()));

                // The user's provider identifies the current account, and the change_ fields
                // describe the partner taking its place.
                JSONObject body = accountBody(activity, MocaaSDK.getSdk().getGameAccountNo(), userProvider);
                body.put("change_partner_code", AccountIdHasher.hash(partnerProvider.getPartnerCode()));
                body.put("change_partner_user_id", AccountIdHasher.hash(partnerProvider.getUserId()));
                body.put("change_partner_user_token", AccountIdHasher.hash(partnerProvider.getToken(activity)));
                body.put("params", params);
                return body;
            }

            @Override
            void onResult(MocaaApiResult result) {
                MocaaSDKImp sdk = MocaaSDK.getSdk();
                if (isDone(result)) {
                    // On success the old provider is signed out and the partner is promoted. On
                    // failure the partner is signed out and released instead, and the user's
                    // provider stays.
                    userProvider.logout(activity, IGNORE_LOGOUT);
                    sdk.getConfig().setLastLoginAuthType(partnerProvider.getAuthType());
                    sdk.promotePartner();
                    listener.onResult(result, partnerProvider.getUserId(), partnerProvider.getEmail());
                } else {
                    partnerProvider.logout(activity, IGNORE_LOGOUT);
                    sdk.releasePartnerAuth();
                    listener.onResult(result, null, null);
                }
            }
        };
    }

    static ApiTask makeAddPartnerRequest(Activity activity, AuthProvider userProvider, AuthProvider partnerProvider, MocaaListener.ApiListener listener) {
        return new AddPartnerTask(activity, userProvider, partnerProvider, listener);
    }

    static ApiTask makeOverwritePartnerRequest(Activity activity, AuthProvider currentAccount, AuthProvider targetAccount, MocaaListener.ApiListener listener) {
        return new OverwritePartnerTask(activity, currentAccount, targetAccount, listener);
    }

    /**
     * After add-partner answered 90130: leaves the current account for the one the partner is
     * already linked to (the account number and pin id add-partner kept on the partner).
     */
    static ApiTask makeLoadPartnerRequest(final Activity activity, final int gameAccountNo, final AuthProvider userProvider, final AuthProvider partnerProvider, final MocaaListener.LoadPartnerListener listener) {
        return new PostTask(activity, MocaaApiUrls.ApiEndpoint.DISCONNECT_BY_LOAD, null) {
            @Override
            JSONObject buildBody() throws JSONException {
                JSONObject body = accountBody(activity, gameAccountNo, userProvider);
                body.put("load_partner_code", AccountIdHasher.hash(partnerProvider.getPartnerCode()));
                body.put("load_partner_user_id", AccountIdHasher.hash(partnerProvider.getUserId()));
                // The load account number goes out as a plain number, not hashed like the string
                // fields.
                body.put("load_game_account_no", partnerProvider.getLoadAccountNo());
                return body;
            }

            @Override
            void onResult(MocaaApiResult result) {
                if (isDone(result)) {
                    MocaaSDKImp sdk = MocaaSDK.getSdk();
                    SdkConfig config = sdk.getConfig();
                    // These values come from the partner, where they were stored before this
                    // request; the response body is not read.
                    int loadAccountNo = partnerProvider.getLoadAccountNo();

                    sdk.setGameAccountNo(loadAccountNo);
                    sdk.setDeviceKey(partnerProvider.getLoadPinId());
                    config.setLastLoginAuthType(partnerProvider.getAuthType());
                    config.setLastLoginGameAccountNo(loadAccountNo);
                    // The multi-login list is reset to hold only the partner, since the account
                    // changes.
                    config.clearMultiLogin();
                    config.addMultiLogin(partnerProvider);
                    // The old provider is signed out only after the account switch, and then the
                    // partner becomes primary.
                    userProvider.logout(activity, IGNORE_LOGOUT);
                    sdk.promotePartner();
                }
                // The listener gets a MocaaResult, not the raw API result, whether or not the
                // request is done.
                listener.onResult(toResult(result));
            }
        };
    }

    /**
     * Gives up the partner being added: no request, the partner is logged out and released.
     */
    static ApiTask makeCancelPartnerRequest(final Activity activity, final AuthProvider partnerProvider, final MocaaListener.CancelPartnerListener listener) {
        // There is no endpoint: authenticate is overridden and never enters the token or request
        // step, so nothing is sent.
        return new PostTask(activity, null, null) {
            @Override
            protected void authenticate() {
                partnerProvider.logout(activity, IGNORE_LOGOUT);
                MocaaSDK.getSdk().releasePartnerAuth();
                // Always answers Success, without depending on the provider's logout answer.
                listener.onResult(MocaaResult.Success);
            }
        };
    }

    static ApiTask makeGetAddedPartnersRequest(Activity activity, MocaaListener.ApiListener listener) {
        // Uses the default account body and passes the result straight to the listener.
        return new PostTask(activity, MocaaApiUrls.ApiEndpoint.GET_ADDED_PARTNERS, listener);
    }

    /**
     * Asks which game account the Play Games player is linked to (game_account_no, 0 for none).
     */
    static ApiTask makeCheckPGSGameAccount(final Activity activity, final String playerId, MocaaListener.ApiListener listener) {
        return new PostTask(activity, MocaaApiUrls.ApiEndpoint.CHECK_PGS_GAMEACCOUNT, listener) {
            @Override
            JSONObject buildBody() throws JSONException {
                // Starts from the no-provider body, then overwrites both partner fields with the
                // Play Games code name and the given player id.
                JSONObject body = accountBody(activity, 0, null);
                body.put("partner_code", AccountIdHasher.hash(LoginProviderType.GOOGLE_PLAY_GAME_SERVICES.getLoginTypeCodeName()));
                body.put("partner_user_id", AccountIdHasher.hash(playerId));
                return body;
            }
        };
    }

    static ApiTask makeReleaseRefundBlockRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new PostTask(activity, MocaaApiUrls.ApiEndpoint.RELEASE_REFUND_BLOCK, listener) {
            @Override
            void onResult(MocaaApiResult result) {
                if (isDone(result)) {
                    // The local flag is cleared only on a done reply; the listener is called
                    // either way.
                    MocaaSDK.getSdk().setRefundBlock(false);
                }
                super.onResult(result);
            }
        };
    }
}
