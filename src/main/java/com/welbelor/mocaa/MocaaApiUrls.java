/*
 * Maps each server API to its path and builds full request URLs by joining a scheme, an
 * environment- and region-specific host, and that path. The three builders differ only in scheme
 * (http or https) and in the domain they pass in. Every builder reads the SDK configuration at
 * call time, so the SDK must already hold a config when a URL is built.
 */
package com.welbelor.mocaa;

public class MocaaApiUrls {

    /**
     * Server api urls enum definition
     */
    public enum ApiEndpoint {
        /**
         * Paths are relative and are appended straight after the domain, so any path segment
         * inside the domain string comes before them.
         */
        OAUTH ("/oauth/token"),
        REGIST_DEVICE ("/push/regist-device"),
        UPDATE_DEVICE ("/push/update-device"),
        OPEN ("/push/open"),
        DELETE_DEVICE ("/push/delete-device"),
        REGIST_TAG ("/push/regist-tag"),
        DELETE_TAG ("/push/delete-tag"),
        SET_PUSH_NOTIFICATION("/push/set-push-notification"),
        UPDATE_PUSH_NOTIFICATION("/push/update-push-notification"),
        GET_PUSH_NOTIFICATION("/push/get-push-notification"),
        LOGIN ("/user/login"),
        LOGOUT ("/user/logout"),
        DISCONNECT ("/user/disconnect"),
		ME ("/user/me"),
        CHANGE_PARTNER ("/user/change-partner"),
        CHECK_EXIST_GAMEACCOUNT ("/user/check-exist-gameaccount"),
        PURCHASE ("/billing/purchase"),
        PRODUCT ("/billing/product"),
        NOTICE ("/contents/start"),
        BANNER ("/contents/banner"),
        MAINTENANCE ("/contents/maintenance"),
        LOG_PLATFORM ("/log/platform"),
        LOG_GAME ("/log/game"),
        LOG_DEVICE ("/log/device"),
        LOG_SESSION ("/session/on"),
        LOGGING ("/logging"),
        GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN("/game/google-play-game-service-sign-in"),
        GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT("/game/google-play-game-service-sign-out"),
        UPLOAD_BINARY("/file/upload-from-binary"),
        UPDATE_TOKEN("/user/update-gameaccount-token"),
        ADD_PARTNER("/user/multi-add-partner"),
        OVERWRITE_PARTNER("/user/multi-overwrite-partner"),
		DISCONNECT_BY_LOAD("/user/disconnect-by-load"),
		GET_ADDED_PARTNERS("/user/get-added-partner-list"),

		SET_PURCHASE_DEVELOPER_INFO("/billing/set-purchase-developer-info"),
		GET_PURCHASE_DEVELOPER_INFO("/billing/get-purchase-developer-info"),
		CHECK_IDENTIFICATION("/identification/check-identification"),

		BILLING_ONLINE_PRODUCT("/billingonline/product"),
		BILLING_ONLINE_UNCOUNSUME_LIST("/billingonline/unconsume-list"),
		CHECK_PGS_GAMEACCOUNT("/user/check-pgs-gameaccount"),
		REFUND_LIST("/billing/refund-list"),
		REFUND_VERIFY("/billing/purchase-complete"),
		RELEASE_REFUND_BLOCK("/user/block-cancel-gameaccount-bulk");

        // api name
        private String apiPath;

        ApiEndpoint(String apiPath){
            this.apiPath = apiPath;
        }

        /**
         * Returns the endpoint's path, not a display name.
         */
        public String getApiName(){
            return this.apiPath;
        }
    }

    /**
     * Returns a REST api address string related with domain type
     * @param apiEndpoint the endpoint enum
     * @return the server address of api
     */
    public static String getFullRestApiAddress(ApiEndpoint apiEndpoint) {
        // Plain http with the mapi domain; getFullRestApiSSLAddress builds the same address with
        // https.
        return "http://" + getServerRootAddress("mapi.gameplatform.example/v2") + apiEndpoint.getApiName();
    }

    /**
     * Returns a REST api address for sapi string related with domain type
     * @param apiEndpoint the endpoint enum
     * @return the server address of sapi
     */
    public static String getFullRestApiAddressSAPI(ApiEndpoint apiEndpoint) {
        // Same pattern as the other builders, but with the sapi domain, which carries no extra
        // path segment.
        return "http://" + getServerRootAddress("sapi.gameplatform.example") + apiEndpoint.getApiName();
    }

    /**
     * Returns a REST api address string related with domain type
     * @param apiEndpoint the endpoint enum
     * @return the server address of api
     */
    public static String getFullRestApiSSLAddress(ApiEndpoint apiEndpoint) {
        return "https://" + getServerRootAddress("mapi.gameplatform.example/v2") + apiEndpoint.getApiName();
    }

    /**
     * Example: server mode "SERVER_DEV" and location "KR" give "dev-kr-" followed by the domain.
     * With "SERVER_LIVE", stripping "SERVER_" and then "LIVE" leaves an empty mode, so no leading
     * dash is added and the result is "kr-" followed by the domain.
     */
    public static String getServerRootAddress(String domain){
        SdkConfig conf = MocaaSDK.getSdk().getConfig();
        // replace removes "LIVE" wherever it occurs in the mode, not only as a whole word.
        String serverMode = conf.getServerMode().replace("SERVER_", "").replace("LIVE", "").toLowerCase();
        String location   = conf.getMapiLocation().toLowerCase();
        String delimiter = serverMode.isEmpty() ? "" : "-";
        // The dash between location and domain is always written; only the one after the mode
        // depends on the mode being non-empty.
        return String.format("%s%s%s-%s", serverMode, delimiter, location, domain);
    }
}
