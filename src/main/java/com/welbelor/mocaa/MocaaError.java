/*
 * Defines the integer result codes used across the SDK as public constants. Codes from 90001 to
 * 90532 are grouped by the hundreds digit after the 90 prefix: 900xx covers service and partner,
 * 901xx game accounts, blocking and multi-login, 902xx purchases and cash products, 903xx
 * promotions, coupons and reward products, 904xx push, and 905xx notices, banners and app
 * information. SDK-side codes are SDK_ERROR_OFFSET plus a value whose hundreds digit names the
 * category. NO_ERROR is 1, not 0, so success must be tested against this constant.
 */
package com.welbelor.mocaa;

/**
 * Holds only static members, so the codes are read as MocaaError.NAME without creating an
 * instance.
 */
public class MocaaError {
   public static final int NO_ERROR =                       1;
   /**
    * From here the codes are listed by name, not by value, so neighbouring lines can be far apart
    * numerically; for example 90516, 90518, 90524 and 90517 appear in that order.
    */
   public static final int APP_BASIC_INFORMATION_ALREADY_EXISTS = 90516;
   public static final int APP_BASIC_INFORMATION_CHANGE_FAILED = 90518;
   public static final int APP_BASIC_INFORMATION_LOG_REGISTRATION_FAILED = 90524;
   public static final int APP_BASIC_INFORMATION_REGISTRATION_FAILED = 90517;
   public static final int APP_CONFIG_CHANGE_FAILED = 90522;
   public static final int APP_CONFIG_INFORMATION_ALREADY_EXISTS = 90519;
   public static final int APP_CONFIG_LOG_REGISTRATION_FAILED = 90520;
   public static final int APP_CONFIG_REGISTRATION_FAILED = 90521;
   public static final int APP_STATUS_CHANGE_FAILED = 90527;
   public static final int APP_STATUS_INFORMATION_ALREADY_EXISTS = 90528;
   public static final int APP_STATUS_LOG_REGISTRATION_FAILED = 90525;
   public static final int APP_STATUS_REGISTRATION_FAILED = 90526;
   /**
    * Banner codes use 90507 to 90511 and share the 905xx range with notices and app information.
    */
   public static final int BANNER_CHANGE_FAILED =           90511;
   public static final int BANNER_DELETE_FAILED =           90510;
   public static final int BANNER_LOG_REGISTRATION_FAILED = 90508;
   public static final int BANNER_REGISTRATION_FAILED = 90507;
   /**
    * Block and block-cancel codes occupy 90106 to 90109, directly after the game account codes
    * 90101 to 90105.
    */
   public static final int BLOCK_CANCEL_FAILED = 90109;
   public static final int BLOCK_CANCEL_LOG_REGISTRATION_FAILED = 90108;
   public static final int BLOCK_FAILED = 90107;
   public static final int BLOCK_LOG_REGISTRATION_FAILED = 90106;
   /**
    * Cash product codes run from 90206 to 90212, after the purchase transaction codes 90201 to
    * 90205.
    */
   public static final int CASH_PRODUCT_ALREADY_EXISTS = 90206;
   public static final int CASH_PRODUCT_DATA_CHANGE_FAILED = 90211;
   public static final int CASH_PRODUCT_DELETE_FAILED = 90209;
   public static final int CASH_PRODUCT_LOG_REGISTRATION_FAILED = 90208;
   public static final int CASH_PRODUCT_REGISTRATION_FAILED = 90207;
   public static final int CASH_PRODUCT_STATUS_CHANGE_FAILED = 90210;
   /**
    * Coupon codes are spread through 903xx between promotion and reward product codes, from 90302
    * up to 90332.
    */
   public static final int COUPON_CONFIGURATION_CHANGE_FAILED = 90325;
   public static final int COUPON_CONFIGURATION_LOG_REGISTRATION_FAILED = 90324;
   public static final int COUPON_GROUP_CHANGE_FAILED = 90330;
   public static final int COUPON_GROUP_LOG_REGISTRATION_FAILED = 90327;
   public static final int COUPON_GROUP_PRODUCT_REGISTRATION_FAILED = 90328;
   public static final int COUPON_GROUP_REGISTRATION_FAILED = 90326;
   public static final int COUPON_USE_LOG_REGISTRATION_FAILED = 90304;
   public static final int GAMEACCOUNT_PARTNER_CHANGE_FAILED = 90105;
   public static final int GAMEACCOUNT_REGISTRATION_FAILED = 90101;
   public static final int GAMEACCOUNT_STATUS_CHANGE_FAILED = 90103;
   public static final int GAMEACCOUNT_STATUS_LOG_REGISTRATION_FAILED = 90102;
   /**
    * INVALID_ codes sit inside the range of the domain they check, so INVALID_BANNER is 90509 and
    * INVALID_CASH_PRODUCT is 90212.
    */
   public static final int INVALID_APP_CONFIG_INFORMATION = 90523;
   public static final int INVALID_BANNER = 90509;
   public static final int INVALID_CASH_PRODUCT = 90212;
   public static final int INVALID_CHANGE_PROMOTION_STATUS = 90309;
   public static final int INVALID_COUPON = 90303;
   public static final int INVALID_COUPON_CONFIGURATION = 90322;
   public static final int INVALID_COUPON_ISSUE_COUNT = 90321;
   public static final int INVALID_NOTICE = 90503;
   public static final int INVALID_NOTICE_TYPE = 90514;
   public static final int INVALID_PARTNER = 90002;
   public static final int INVALID_PROMOTION = 90301;
   public static final int INVALID_PROMOTION_IN_PROGRESS_STATUS = 90312;
   public static final int INVALID_PROMOTION_STANDBY_OR_STOP_STATUS = 90308;
   public static final int INVALID_PROMOTION_STANDBY_STATUS = 90320;
   public static final int INVALID_PROMOTION_START_AND_END_DATE = 90310;
   public static final int INVALID_REWARDPRODUCT = 90317;
   /**
    * INVALID_SERVICE and INVALID_PARTNER are the only codes in the 900xx range.
    */
   public static final int INVALID_SERVICE = 90001;
   public static final int IN_PROGRESS_BANNER_NOT_EXISTS = 90505;
   /**
    * The multi-login codes 90130 to 90132 and USER_CANCEL_APPLE_LOGIN at 90135 extend the 901xx
    * account range past its other codes.
    */
   public static final int MULTI_LOGIN_ANOTHER_PARTNER_ALREADY_EXISTS = 90132;
   public static final int MULTI_LOGIN_AVAILABLE_LOAD = 90130;
   public static final int MULTI_LOGIN_AVAILABLE_MERGE = 90131;
   public static final int NOTICE_CHANGE_FAILED = 90504;
   public static final int NOTICE_DELETE_FAILED = 90506;
   public static final int NOTICE_LOG_REGISTRATION_FAILED = 90502;
   public static final int NOTICE_REGISTRATION_FAILED = 90501;
   public static final int NOTICE_TYPE_CHANGE_FAILED = 90515;
   public static final int NOTICE_TYPE_LOG_REGISTRATION_FAILED = 90513;
   public static final int NOTICE_TYPE_REGISTRATION_FAILED = 90512;
   public static final int NOT_ENOUGH_SERIAL_COUNT = 90323;
   /**
    * This lookup failure is 90231, well past the other purchase codes, which end at 90212.
    */
   public static final int NOT_FOUND_SET_TRANSACTION_DETAIL = 90231;
   public static final int PARTNERUSERID_ALREADY_EXISTS = 90111;
   public static final int PINID_GENERATION_FAILED = 90110;
   public static final int PROMOTION_ALREADY_EXISTS = 90305;
   public static final int PROMOTION_CHANGE_FAILED = 90311;
   public static final int PROMOTION_COUPON_ALREADY_EXIST = 90329;
   public static final int PROMOTION_DELETE_FAILED = 90313;
   public static final int PROMOTION_LOG_REGISTRATION_FAILED = 90307;
   public static final int PROMOTION_REGISTRATION_FAILED = 90306;
   public static final int PURCHASE_PROCESS_LOG_REGISTRATION_FAILED = 90202;
   public static final int PURCHASE_TRANSACTIONID_IS_FAILED = 90204;
   public static final int PURCHASE_TRANSACTIONID_LIMIT_EXCEEDED = 90205;
   public static final int PURCHASE_TRANSACTIONID_REGISTRATION_FAILED = 90201;
   /**
    * Push codes occupy 90401 to 90407 and are the only codes in 904xx.
    */
   public static final int PUSH_CANCEL_FAILED = 90406;
   public static final int PUSH_CHANGE_FAILED = 90407;
   public static final int PUSH_DELETE_FAILED = 90405;
   public static final int PUSH_LOG_REGISTRATION_FAILED = 90402;
   public static final int PUSH_NOTIFICATION_LOG_REGISTRATION_FAILED = 90404;
   public static final int PUSH_NOTIFICATION_REGISTRATION_FAILED = 90403;
   public static final int PUSH_REGISTRATION_FAILED = 90401;
   public static final int RECEIPT_VERIFICATION_RESULT_FAILED = 90203;
   public static final int REWARDPRODUCT_ALREADY_EXISTS = 90314;
   public static final int REWARDPRODUCT_CHANGE_FAILED = 90318;
   public static final int REWARDPRODUCT_DELETE_FAILED = 90319;
   public static final int REWARDPRODUCT_LOG_REGISTRATION_FAILED = 90316;
   public static final int REWARDPRODUCT_REGISTRATION_FAILED = 90315;
   public static final int THERE_IS_NO_DATA_OF_GAMEACCOUNT = 90104;
   public static final int USED_THIS_COUPON_ALREADY = 90302;
   public static final int USER_CANCEL_APPLE_LOGIN = 90135;
   public static final int USER_LIMIT_COUNT_EXCEEDED = 90331;
   public static final int USE_COUPON_COUNT_CHANGE_FAILED = 90332;

   public static String getLocalizedErrorMessage(int errorCode) {
      throw new RuntimeException("not implement");
   }

   // SDK ERROR CODE
   private static final int SDK_ERROR_OFFSET = 100000;

   /**
    * Stays at -1 rather than using the offset, so it is the only negative code and cannot equal
    * any positive code defined here.
    */
   public static final int SDK_INTERNAL_ERROR = -1;
   /**
    * With the offset of 100000 this is 100101; the 1xx block after the offset covers general SDK
    * failures up to SDK_NO_LOGIN at 100110.
    */
   public static final int SDK_CONFIG_FAILED = SDK_ERROR_OFFSET + 101;
   public static final int SDK_INVALID_HTTPSTATUS = SDK_ERROR_OFFSET + 102;
   public static final int SDK_INTERNAL_EXCEPTION = SDK_ERROR_OFFSET + 103;
   public static final int SDK_PARSE_ERROR = SDK_ERROR_OFFSET + 104;
   public static final int SDK_NETWORK_ERROR = SDK_ERROR_OFFSET + 105;
   public static final int SDK_NOT_AVAILABLE_URL = SDK_ERROR_OFFSET + 106;
   public static final int SDK_ALREADY_INITIALIZED = SDK_ERROR_OFFSET + 107;
   public static final int SDK_PARAMETER_ERROR = SDK_ERROR_OFFSET + 108;
   public static final int SDK_NOT_INITIALIZED = SDK_ERROR_OFFSET + 109;
   public static final int SDK_NO_LOGIN = SDK_ERROR_OFFSET + 110;

   // 3rd Party Auth Errors
   public static final int SDK_3RDPARTY_AUTH_FAILED = SDK_ERROR_OFFSET + 201;
   /**
    * 100202; the 2xx block after the offset covers third-party authentication outcomes.
    */
   public static final int SDK_3RDPARTY_AUTH_CANCEL = SDK_ERROR_OFFSET + 202; // user cancel
   public static final int SDK_3RDPARTY_AUTH_INVALID_USERINFO = SDK_ERROR_OFFSET + 203; // auth info is null
   public static final int SDK_3RDPARTY_AUTH_NO_AUTOLOGIN = SDK_ERROR_OFFSET + 204; // no login information to autologin
   public static final int SDK_3RDPARTY_AUTH_NOT_AVAILABLE = SDK_ERROR_OFFSET + 205; // function is not supported
   public static final int SDK_3RDPARTY_AUTH_EXCEPTION = SDK_ERROR_OFFSET + 206; // exception
   public static final int SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP = SDK_ERROR_OFFSET + 207; // need login popup to resolve issue
   public static final int SDK_3RDPARTY_AUTH_ALREADY_LOGIN = SDK_ERROR_OFFSET + 208; // already login
   public static final int SDK_3RDPARTY_AUTH_USER_DISAGREED = SDK_ERROR_OFFSET + 209; // 유저 동의 하지 않음.

   // Contents Errors
   public static final int SDK_COUPON_USER_CANCEL = SDK_ERROR_OFFSET + 401; // user cancel
   /**
    * 100402; the 4xx block holds the contents codes.
    */
   public static final int SDK_CONTENTS_EXCEPTION = SDK_ERROR_OFFSET + 402; // exception

   //Google PGS Errors
   public static final int SDK_GOOGLE_PGS_CONNECTION_CANCEL = SDK_ERROR_OFFSET + 601; // user cancel
   /**
    * 100602; the 6xx block holds the Google Play Games connection codes.
    */
   public static final int SDK_GOOGLE_PGS_CONNECTION_FAIL = SDK_ERROR_OFFSET + 602; // connection failed

   //Billing Errors
   public static final int SDK_BILLING_STORE_ERROR = SDK_ERROR_OFFSET + 301; // store error
   /**
    * 100302; the 3xx block holds the generic billing codes, while store-specific codes use 7xx.
    */
   public static final int SDK_BILLING_PURCHASE_USER_CANCEL = SDK_ERROR_OFFSET + 302; // user cancel
   public static final int SDK_BILLING_INITIALIZE_ERROR = SDK_ERROR_OFFSET + 303; // initialize error
   public static final int SDK_BILLING_EXCEPTION = SDK_ERROR_OFFSET + 304; // exception

   //Onestore Error
   public static final int SDK_BILLING_ONESTORE_ERROR_DISCONNECTED = 100701; // IAP_ERROR_DISCONNECTED
   /**
    * Written as literals, these equal SDK_ERROR_OFFSET plus 701 to 706, but they would keep their
    * values if the offset changed while the offset-based codes moved.
    */
   public static final int SDK_BILLING_ONESTORE_ERROR_NEED_UPDATE = 100702; // IAP_ERROR_NEED_UPDATE
   public static final int SDK_BILLING_ONESTORE_ERROR_REMOTE_EXCEPTION = 100703; // IAP_ERROR_REMOTE_EXCEPTION
   public static final int SDK_BILLING_ONESTORE_ERROR_SECURITY_EXCEPTION = 100704; // IAP_ERROR_SECURITY_EXCEPTION
   public static final int SDK_BILLING_ONESTORE_ERROR_PRODUCT_DETAIL_EXCEPTION = 100705; // IAP_ERROR_PRODUCT_DETAIL_EXCEPTION
   public static final int SDK_BILLING_ONESTORE_ERROR_PRODUCT_NOT_IN_MAPI = 100706; // IAP_ERROR_PRODUCT_NOT_IN_MAPI

   //IDFA
   public static final int SDK_IDENTIFICATION_FAILED = SDK_ERROR_OFFSET + 901;
   /**
    * 100902; the 9xx block holds the identification results, from failure through cancel to
    * timeout.
    */
   public static final int SDK_IDENTIFICATION_CANCEL = SDK_ERROR_OFFSET + 902;
   public static final int SDK_IDENTIFICATION_TIMEOUT = SDK_ERROR_OFFSET + 903;

   //Maintenance error
   public static final int SDK_MAINTENANCE_IO_ERROR = SDK_ERROR_OFFSET + 801;
   /**
    * 100802; the 8xx block holds the maintenance codes, with a separate code for I/O failure while
    * checking.
    */
   public static final int SDK_MOCAA_MAINTENANCE = SDK_ERROR_OFFSET + 802;
   public static final int SDK_SERVICE_MAINTENANCE = SDK_ERROR_OFFSET + 803;

   //PUSH errors
   public static final int SDK_PUSH_REGISTRATION_FAILED = SDK_ERROR_OFFSET + 501; // push token registration failed
   public static final int SDK_PUSH_UPDATE_FAILED = SDK_ERROR_OFFSET + 502; // push token update failed
   public static final int SDK_PUSH_NO_PUSHINFO = SDK_ERROR_OFFSET + 503; // no push info
   public static final int SDK_PUSH_CANCEL_FAILED = SDK_ERROR_OFFSET + 504; // failed to cancel a push
   public static final int SDK_PUSH_NOT_EXIST = SDK_ERROR_OFFSET + 505; // push does not exist
   /**
    * 100506; push codes use the 5xx block, and the permission code that follows is the literal
    * 102001, which equals the offset plus 2001 and lies outside the three-digit blocks.
    */
   public static final int SDK_PUSH_PENDING = SDK_ERROR_OFFSET + 506; // push pending

   //Permission
   public static final int SDK_PERMISSION_FAILED = 102001;

}
