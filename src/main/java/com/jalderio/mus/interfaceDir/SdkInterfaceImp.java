/*
 * Bridges a Unity game to the MocaaSDK, OrangeSDK and Adjust libraries on Android. Each public
 * method logs its call and forwards its arguments to an SDK. Where the SDK answers through a
 * listener, the result is turned into JSON and sent to the Unity GameObject "Game" through
 * UnityPlayer.UnitySendMessage, under a fixed method name. Almost every SDK call reads
 * UnityPlayer.currentActivity, so the Unity activity must exist before these methods run. Some
 * methods switch to the UI thread with runOnUiThread before calling the SDK, while others call it
 * directly on the caller's thread. Two static fields carry state between calls: SDK_INIT_STATUS
 * records whether initialization succeeded, and resultCheck holds a popup's success result until
 * that popup closes.
 */
package com.jalderio.mus.interfaceDir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.welbelor.mocaa.unityplugin.MocaaJSONUtils;
import com.jalderio.mus.util.Logger;
import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.MocaaDevice;
import com.welbelor.mocaa.MocaaError;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener.ApiListener;
import com.welbelor.mocaa.result.MocaaListener.CancelPartnerListener;
import com.welbelor.mocaa.result.MocaaListener.CouponListener;
import com.welbelor.mocaa.result.MocaaListener.DeepLinkListener;
import com.welbelor.mocaa.result.MocaaListener.ForceConsumeAllProductsListener;
import com.welbelor.mocaa.result.MocaaListener.InitializeListener;
import com.welbelor.mocaa.result.MocaaListener.LoadAchievementsListener;
import com.welbelor.mocaa.result.MocaaListener.LoadPartnerListener;
import com.welbelor.mocaa.result.MocaaListener.LoginApiListener;
import com.welbelor.mocaa.result.MocaaListener.PopupListener;
import com.welbelor.mocaa.result.MocaaListener.PopupResultListener;
import com.welbelor.mocaa.result.MocaaListener.PurchaseListener;
import com.welbelor.mocaa.result.MocaaListener.SetBillingStoreListener;
import com.welbelor.mocaa.result.MocaaListener.UnconsumedListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.orange.OrangeSDK;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkInterfaceImp {
	
	/**
	 * Receiver for every UnitySendMessage call made here. Each kCALLBACK_UNITY_* string below is
	 * the name of a method on that GameObject, so these names must match the Unity side exactly or
	 * the messages have no handler.
	 */
	private static final String kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME = "Game";
	
	// MOCAA Callback Names of JSON
	private static final String kCALLBACK_UNITY_INITIALIZE             = "ReceivedCallBackInitialize";
	private static final String kCALLBACK_UNITY_REGIST_DEVICE          = "ReceivedCallBackRegistDevice";
	private static final String kCALLBACK_UNITY_DELETE_DEVICE          = "ReceivedCallBackDeleteDevice";
	private static final String kCALLBACK_UNITY_REGIST_TAG             = "ReceivedCallBackRegistTag";
	private static final String kCALLBACK_UNITY_DELETE_TAG             = "ReceivedCallBackDeleteTag";
	private static final String kCALLBACK_UNITY_SET_PUSHNOTIFICATION    = "ReceivedCallBackSetPushNotification";
	private static final String kCALLBACK_UNITY_UPDATE_PUSHNOTIFICATION = "ReceivedCallBackUpdatePushNotification";
	private static final String kCALLBACK_UNITY_GET_PUSHNOTIFICATION    = "ReceivedCallBackGetPushNotification";
	private static final String kCALLBACK_UNITY_SET_LOCAL_PUSHNOTIFICATION    = "ReceivedCallBackSetLocalPushNotification";
	private static final String kCALLBACK_UNITY_CANCEL_LOCAL_PUSHNOTIFICATION = "ReceivedCallBackCancelLocalPushNotification";
	private static final String kCALLBACK_UNITY_LOCAL_PUSH_ID_LIST     = "ReceivedCallBackLocalPushIDList";
	private static final String kCALLBACK_UNITY_PERSIST_LOGIN          = "ReceivedCallBackPersistLogin";
	private static final String kCALLBACK_UNITY_LOGIN                  = "ReceivedCallBackLogin";
	private static final String kCALLBACK_UNITY_GET_ACCOUNT_INFO       = "ReceivedCallBackGetAccountInfo";
	private static final String kCALLBACK_UNITY_LOGOUT                 = "ReceivedCallBackLogout";
	private static final String kCALLBACK_UNITY_LOGOUT_TYPE            = "ReceivedCallBackLogoutType";
	private static final String kCALLBACK_UNITY_DISCONNECT             = "ReceivedCallBackDisconnect";
	private static final String kCALLBACK_UNITY_CHANGE_PARTNER         = "ReceivedCallBackChangePartner";
	private static final String kCALLBACK_UNITY_SETBILLINGSTORE        = "ReceivedCallBackSetBillingStore";
	private static final String kCALLBACK_UNITY_QUERY_PRODUCT          = "ReceivedCallBackGetBillingProduct";
	private static final String kCALLBACK_UNITY_PURCHASE_PRODUCT       = "ReceivedCallBackPurchaseProduct";
	private static final String kCALLBACK_UNITY_ONBACKPRESSED          = "ReceivedCallBackOnBackPressed";
	private static final String kCALLBACK_UNITY_CONSUME_PRODUCT        = "ReceivedCallBackConsumeProduct";
	private static final String kCALLBACK_UNITY_UNCONSUMED_PRODUCTS    = "ReceivedCallBackUnconsumedProducts";
	private static final String kCALLBACK_UNITY_FORCE_CONSUME_ALL_PRODUCTS = "ReceivedCallBackForceConsumeAllProducts";
	private static final String kCALLBACK_UNITY_SHOW_NOTICE         = "ReceivedCallBackShowNotice";
	private static final String kCALLBACK_UNITY_SHOW_EVENT          = "ReceivedCallBackShowEvent";
	private static final String kCALLBACK_UNITY_SHOW_CS             = "ReceivedCallBackShowCS";
	private static final String kCALLBACK_UNITY_SHOW_FAQ            = "ReceivedCallBackShowFAQ";
	private static final String kCALLBACK_UNITY_SHOW_BANNER         = "ReceivedCallBackShowBanner";
	private static final String kCALLBACK_UNITY_SHOW_COUPON         = "ReceivedCallBackShowCoupon";
	private static final String kCALLBACK_UNITY_SHOW_COUPON_PROPERTY = "ReceivedCallBackShowCouponProperty";
	private static final String kCALLBACK_UNITY_SHOW_POSTBOX        = "ReceivedCallBackShowPostBox";
	private static final String kCALLBACK_UNITY_SHOW_COMMUNITY      = "ReceivedCallBackShowCommunity";
	private static final String kCALLBACK_UNITY_SHOW_OVERLAY_COMMUNITY = "ReceivedCallBackShowOverlayCommunity";
	private static final String kCALLBACK_UNITY_DEEPLINK               = "ReceivedCallBackDeepLink";
	private static final String kCALLBACK_UNITY_SHOW_WEBVIEW           = "ReceivedCallBackShowWebView";
	private static final String kCALLBACK_UNITY_CHECK_MAINTENANCE      = "ReceivedCallBackCheckMaintenance";
	private static final String kCALLBACK_UNITY_UPLOAD_BINARY          = "ReceivedCallBackUploadBinary";
	private static final String kCALLBACK_UNITY_CONNECT_PLAY_GAME_SERVICE    = "ReceivedCallBackConnectPlayGameService";
	private static final String kCALLBACK_UNITY_DISCONNECT_PLAY_GAME_SERVICE = "ReceivedCallBackDisconnectPlayGameService";
	private static final String kCALLBACK_UNITY_LOAD_ACHIEVEMENTS           = "ReceivedCallBackLoadAchievements";
	private static final String kCALLBACK_UNITY_ADD_PARTNER                 = "ReceivedCallBackAddPartner";
	private static final String kCALLBACK_UNITY_LOAD_PARTNER                = "ReceivedCallBackLoadPartner";
	private static final String kCALLBACK_UNITY_OVERWRITE_PARTNER           = "ReceivedCallBackOverwritePartner";
	private static final String kCALLBACK_UNITY_CANCEL_PARTNER              = "ReceivedCallBackCancelPartner";
	private static final String kCALLBACK_UNITY_GET_REFUNDPRODUCTS          = "ReceivedCallBackGetRefundProducts";
	private static final String kCALLBACK_UNITY_REFUNDPURCHASEPRODUCT       = "ReceivedCallBackRefundPurchaseProduct";
	private static final String kCALLBACK_UNITY_RELEASEREFUNDBLOCK          = "ReceivedCallBackReleaseRefundBlock";
	

	
	/**
	 * Keys written into JSON payloads. "closed" is true for a coupon popup's close message and
	 * false for a coupon result. The two list keys hold the arrays built by
	 * createUnconsumedProductsJson and createAchievementResult.
	 */
	private static final String kJSON_KEY_CLOSED_POPUP      = "closed";
	private static final String kJSON_KEY_UNCONSUMED_LIST   = "unconsumed_list";
	private static final String kJSON_KEY_ACHIEVEMENT_LIST   = "achievement_list";
	
	/**
	 * Shared instance created when the class loads. Every field in the class is static, so any
	 * instance reads and writes the same SDK_INIT_STATUS and resultCheck state.
	 */
	public static SdkInterfaceImp instance = new SdkInterfaceImp();
	
	/**
	 * Holds at most one successful MocaaResult per popup key ("showNotice", "showEvent",
	 * "showEventWithOpenOptions", "showCS", "showFAQ", "showBanner", "showPostBox") between that
	 * popup's onResult and its onClosed. A second success before the close replaces the first, and
	 * the entry is removed once it has been sent to Unity.
	 */
	private static HashMap<String, MocaaResult> resultCheck = new HashMap<String, MocaaResult>();
	
	
	//App 별 appkey 값은 발급받아서 사용해야 합니다.
	private static String appkey = "YOUR_MOCAA_APP_KEY";
	
	/**
	 * True only when SDK_INIT_STATUS is exactly 1. It reads false before any initialization, while
	 * a new InitializeMocaa attempt is pending, and after a failed attempt.
	 */
	public boolean isInitOk()
	{
		if(SDK_INIT_STATUS== 1) return true;
		return false;
	}
	
	/**
	 * 0 means not initialized or in progress, and 1 means MocaaSDK.initialize reported success.
	 * InitializeMocaa resets it to 0 before each attempt, and the initialize listener is the only
	 * code here that sets it to 1. Because it is public and static, other code can also read or
	 * overwrite it directly.
	 */
	public static int SDK_INIT_STATUS = 0;

	/* Helper methods */
	private static void callbackToUnity(String methodName, String json)
	{
		// Used for raw string payloads. Popup close callbacks pass "" here, so the Unity handler
		// receives an empty argument. The log line joins the method name and the payload with no
		// separator.
		Log.d("UNITY_CALLBACK", "Method:"+methodName+json);
		
		UnityPlayer.UnitySendMessage(kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME, methodName , json);
	}
	
	/**
	 * Serializes the object with toString at the moment of sending, so later changes to json never
	 * reach Unity. json must not be null, because toString is called on it for both the log line
	 * and the message.
	 */
	private static void callbackToUnity(String methodName, JSONObject json)
	{
		Log.d("UNITY_CALLBACK", "Method:"+methodName+json.toString());
		UnityPlayer.UnitySendMessage(kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME, methodName, json.toString() );
	}

	/**
	 * Starts from the SDK result's own JSON and adds "is_open" and "message". A null message is
	 * written as "" so the key is always present. If a put throws JSONException, the trace is
	 * printed and null is returned instead of a partial object.
	 */
	private static JSONObject createInitializeResult(MocaaResult result, boolean isOpen, String message)
	{
		try {
			JSONObject j = result.toJSON();
			j.put("is_open", isOpen);
			j.put("message", message == null ? "" : message);
			return j;
		}
		catch(JSONException e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * 채널 자체 로직
	 */
	public void SDKLogout(){
		Logger.d("SDKLogout");
		// The confirm button ends the whole process with System.exit(0). The dialog text asks the
		// player whether to quit the game.
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		};
		
        // Passing true adds a cancel button with no listener, so choosing it only dismisses the
        // dialog and the game keeps running.
        ShowMessage("게임을 종료하시겠습니까?", listener, true);
	}
    
    /**
     * Builds an AlertDialog on UnityPlayer.currentActivity, adding the cancel button first when
     * requested and then the message and confirm button bound to listener. show() is called
     * directly, without runOnUiThread, so the dialog is created on whichever thread calls this.
     */
    private void ShowMessage(String message, DialogInterface.OnClickListener listener, boolean cancel) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
    	if(cancel) builder.setNegativeButton("취소",null);
            
    	builder.setMessage(message)
                .setPositiveButton("확인", listener)
                .show();
	}
	
    /**
     * Starts OrangeSDK with the fixed user name "sentry" and then configures Adjust. Both steps
     * read UnityPlayer.currentActivity, so this needs the Unity activity to be set first.
     */
    public void onCreate()
	{
		InitInOrange("sentry");
		InitAdjust();
	}

	/**
	 * Forwards the start event to MocaaSDK and then tracks a fixed Adjust event token on every
	 * start. SendAdjustEvent attaches the game account number only when MocaaSDK already has a
	 * non-zero one.
	 */
	public void onStart(Activity a)
	{
		Logger.d("onStart");
		MocaaSDK.onStart(a);
		SendAdjustEvent("a3pldy");// start
	}
	/**
	 * The resume, pause, stop and destroy hooks pass their activity argument straight to the
	 * matching MocaaSDK method. Unlike the rest of the class, they do not read
	 * UnityPlayer.currentActivity.
	 */
	public void onResume(Activity a)
	{
		Logger.d("onResume");
		MocaaSDK.onResume(a);
	}
	public void onPause(Activity a)
	{
		Logger.d("onPause");
		MocaaSDK.onPause(a);
	}
	public void onStop(Activity a)
	{
		Logger.d("onStop");
		MocaaSDK.onStop(a);
	}
	public void onDestroy(Activity a)
	{
		Logger.d("onDestroy");
		MocaaSDK.onDestroy(a);
	}
	/**
	 * Forwards requestCode, resultCode and data to MocaaSDK unchanged. Nothing here inspects them,
	 * so every activity result reaches the SDK.
	 */
	public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data)
	{
		Logger.d("onActivityResult");
		MocaaSDK.onActivityResult(a, requestCode, resultCode, data);
	}
	
	/**
	 * Forwards the new intent to MocaaSDK with null as the third argument.
	 */
	public void onNewIntent(Activity a, Intent i)
	{
		Logger.d("onNewIntent");
		MocaaSDK.onNewIntent(a, i, null);
	}
	
	/**
	 * Returns the same constant string on every call; nothing is read from any SDK.
	 */
	public static String GetGid()
	{
		Logger.d("GetGid");
		return "10000__10001";
	}
	
	/**
	 * Opens an asset through the current activity's AssetManager. On IOException the trace is
	 * printed and null is returned. On success the caller owns the stream and must close it.
	 */
	private static InputStream getAssetsStream(String path)
	{
		try { return UnityPlayer.currentActivity.getAssets().open(path); }
		catch (IOException e) { e.printStackTrace(); }
		return null;
	}
	
	/**
	 * Returns MocaaSDK's answer as is, so the caller learns whether the SDK consumed the back
	 * press.
	 */
	public boolean onBackPressed()
	{
		Logger.d("onBackPressed");
		return MocaaSDK.onBackPressed();
	}
	


	// ==========================================================

	public void InitializeMocaa(String jsonText)
	{
		Logger.d("InitializeMocaa " + jsonText);
		// The flag is reset before the asynchronous call, so isInitOk reads false until this
		// attempt succeeds, even if an earlier attempt had set it to 1.
		SDK_INIT_STATUS = 0;
		
		final Activity activity = UnityPlayer.currentActivity;
		// Converts the JSON text Unity sent into a Bundle on the calling thread. The Bundle and
		// the activity are held in final locals so the UI-thread Runnable can capture them.
		final Bundle _properties = MocaaJSONUtils.convertBundleWithJsontext(jsonText);
		
		// MocaaSDK.initialize runs on the UI thread. Its listener sets SDK_INIT_STATUS to 1 only
		// on success, and on every result it reports to Unity with is_open and message added by
		// createInitializeResult.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MocaaSDK.initialize(activity, _properties, new InitializeListener() {
					@Override
					public void onResult(MocaaResult result, boolean isOpen, String message) {
						// 초기화가 성공하면, 이 게임 내 앱 내부적으로 사용가능한 상태가 됩니다.
						if (result.isSuccess())
							SdkInterfaceImp.SDK_INIT_STATUS = 1;
						// isOpen : 서비스 오픈가능상태 true / false
						
						  callbackToUnity(kCALLBACK_UNITY_INITIALIZE,
						  createInitializeResult(result, isOpen, message));
						 
					}
				});
			}
		});
	}

	/**
	 * Registers push notification token with Mocaa
	 */
	public void RegistDeviceMocaa(){
		Logger.d( "RegistDeviceMocaa");
		
		// Called on the caller's thread with no runOnUiThread step. The ApiListener passes the
		// SDK's result JSON to Unity unchanged. The device, tag and push methods that follow use
		// the same pattern, each with its own callback name.
		MocaaSDK.registDevice(UnityPlayer.currentActivity, new ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				callbackToUnity(kCALLBACK_UNITY_REGIST_DEVICE, result.toJSON());
			}
		});
	}
	
	/**
	 * Deletes registered push notification token with Mocaa
	 */
	public void DeleteDeviceMocaa(){
		Logger.d( "DeleteDeviceMocaa");
		
		MocaaSDK.deleteDevice(UnityPlayer.currentActivity, new ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {

				callbackToUnity(kCALLBACK_UNITY_DELETE_DEVICE, result.toJSON());
			}
		});
	}
	
	/**
	 * Registers tag for push notification 
	 */
	public void RegistTagMocaa(String tag){
		Logger.d("RegistTagMocaa "+tag);
		
		// The tag string goes to the SDK exactly as given; this method does no null or empty
		// check.
		MocaaSDK.registTag(UnityPlayer.currentActivity, tag, new ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {

				callbackToUnity(kCALLBACK_UNITY_REGIST_TAG, result.toJSON());
			}
		});
	}
	
	/**
	 * Deletes tag for push notification 
	 */
	public void DeleteTagMocaa(String tag){
		Logger.d("DeleteTagMocaa "+tag);
		
		MocaaSDK.deleteTag(UnityPlayer.currentActivity, tag, new ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {

				callbackToUnity(kCALLBACK_UNITY_DELETE_TAG, result.toJSON());
			}
		});
	}

	
	/**
	 * Set push notification status
	 */
	public void SetPushNotificationMocaa(boolean payment_notification, boolean popup_notification, boolean night_work,boolean game_marketing){
		Logger.d("SetPushNotificationMocaa "+payment_notification+","
											+popup_notification+","
											+night_work+","
											+game_marketing);
		
		// The four booleans are positional, so a Unity caller must pass them in the order payment,
		// popup, night, marketing. Swapping two of them changes which setting is stored, and no
		// error is raised.
		MocaaSDK.setPushNotification(UnityPlayer.currentActivity,
										payment_notification,
										popup_notification,
										night_work,
										game_marketing,
										
                                        new ApiListener() {
											@Override
											public void onResult(MocaaApiResult result) {
			
												callbackToUnity(kCALLBACK_UNITY_SET_PUSHNOTIFICATION, result.toJSON());
											}
										});
	}
	
	/**
	 * Update push notification status
	*/
    public void UpdatePushNotificationMocaa(String jsonText) {
        Logger.d("UpdatePushNotificationMocaa " + jsonText);
		
		// Hands the JSON text to the SDK unparsed. InitializeMocaa, by contrast, converts its JSON
		// to a Bundle first.
		MocaaSDK.updatePushNotification(UnityPlayer.currentActivity,
										jsonText,
		
		new ApiListener() {
				@Override
				public void onResult(MocaaApiResult result) {
		
					callbackToUnity(kCALLBACK_UNITY_UPDATE_PUSHNOTIFICATION, result.toJSON());
				}
			});
    }

	/**
	 * Get push notification status
	*/
    public void GetPushNotificationMocaa(String gameServerId) {
        Logger.d("GetPushNotificationMocaa " + gameServerId);
		
		// gameServerId is passed through as is. The current settings arrive in Unity only through
		// the callback, not as a return value.
		MocaaSDK.getPushNotification(UnityPlayer.currentActivity,
									gameServerId,
		
		new ApiListener() {
				@Override
				public void onResult(MocaaApiResult result) {
		
					callbackToUnity(kCALLBACK_UNITY_GET_PUSHNOTIFICATION, result.toJSON());
				}
			});
	}

    public void SetLocalPushNotificationMocaa(String notification_id, String title, String body, int delay, String param) {
        Logger.d("SetLocalPushNotificationMocaa " + notification_id+","+title+","+body+","+delay+","+param);

		// Every argument, including the int delay, is passed straight to the SDK. Any unit or
		// limit for delay is decided inside MocaaSDK.setLocalPushNotification, not here.
		MocaaSDK.setLocalPushNotification(UnityPlayer.currentActivity,					
				notification_id,
				title,
				body,
				delay,
				param,
		
		new ApiListener() {
				@Override
				public void onResult(MocaaApiResult result) {
		
					callbackToUnity(kCALLBACK_UNITY_SET_LOCAL_PUSHNOTIFICATION, result.toJSON());
				}
			});
	}

    public void CancelLocalPushNotificationMocaa(String notification_id) {
        Logger.d("CancelLocalPushNotificationMocaa " + notification_id);
		
		// Cancels by the same notification_id string that was given to
		// SetLocalPushNotificationMocaa.
		MocaaSDK.cancelLocalPushNotification(UnityPlayer.currentActivity,
		                                    notification_id,
		
		
		new ApiListener() {
				@Override
				public void onResult(MocaaApiResult result) {
		
					callbackToUnity(kCALLBACK_UNITY_CANCEL_LOCAL_PUSHNOTIFICATION, result.toJSON());
				}
			});
	}

   public void LocalPushIDListMocaa() {
        Logger.d("LocalPushIDListMocaa");
		
		// Takes no input; the list of scheduled ids comes back only inside the callback JSON.
		MocaaSDK.localPushIDList(UnityPlayer.currentActivity,
		
		
		new ApiListener() {
				@Override
				public void onResult(MocaaApiResult result) {
					 
					callbackToUnity(kCALLBACK_UNITY_LOCAL_PUSH_ID_LIST, result.toJSON());
				}
			});
	}

	/**
	 * Adds the third-party user id and email to the login result JSON. With org.json, putting a
	 * null value removes the key, so a null id or email leaves that field out. On JSONException
	 * the trace is printed and null is returned.
	 */
	private JSONObject createLoginReturn(MocaaApiResult result, String thirdpartyUserId, String thirdpartyEmail) {
		JSONObject j = null;
		try {
			j = result.toJSON();
			j.put("thirdpartyUserId", thirdpartyUserId);
			j.put("thirdpartyEmail", thirdpartyEmail);
		}
		catch(JSONException e) { e.printStackTrace(); return null; }
		
		return j;
	}
	
	public void PersistLoginMocaa(){
		Logger.d( "PersistLoginMocaa");
		// Restores a stored login on the caller's thread. It reports through the same
		// createLoginReturn shape as LoginMocaa and ChangePartnerMocaa, so Unity can parse all
		// three callbacks the same way.
		MocaaSDK.persistLogin(UnityPlayer.currentActivity, new LoginApiListener() {
			@Override
			public void onResult(MocaaApiResult result, String thirdpartyUserId, String thirdpartyEmail) {

				callbackToUnity(kCALLBACK_UNITY_PERSIST_LOGIN, createLoginReturn(result, thirdpartyUserId , thirdpartyEmail));
			}
		});
	}

	public void LoginMocaa(String type) {
		Logger.d("  " + type);
		
		// The provider name is parsed on the calling thread, and what happens with an unknown name
		// is up to LoginProviderType.parse. The login itself starts on the UI thread.
		final LoginProviderType loginType = LoginProviderType.parse(type);
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				 MocaaSDK.login(activity, loginType, new LoginApiListener() {
					@Override
					public void onResult(MocaaApiResult result, String thirdpartyUserId, String thirdpartyEmail) {
    
						callbackToUnity(kCALLBACK_UNITY_LOGIN, createLoginReturn(result, thirdpartyUserId , thirdpartyEmail));
					}
				});
				 
			}
		});
	}
	
	public void GetAccountInfoMocaa(int account_no){
		Logger.d( "GetAccountInfoMocaa "+account_no);
		
		MocaaSDK.getAccountInfo(UnityPlayer.currentActivity, account_no, new ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				callbackToUnity(kCALLBACK_UNITY_GET_ACCOUNT_INFO, result.toJSON());
			}
		});
	}

	public void LogoutMocaa(int account_no, String type){
		Logger.d("LogoutMocaa "+account_no+","+type);

		final Activity activity = UnityPlayer.currentActivity;
		
		// A null or empty type selects the overload without a provider; any other value is parsed
		// into a LoginProviderType. Both paths report under ReceivedCallBackLogout, so Unity gets
		// the same method name either way.
		if( type == null || type.isEmpty() ) {
			MocaaSDK.logout(activity, account_no, new ApiListener() {
				@Override
				public void onResult(MocaaApiResult result) {
					callbackToUnity(kCALLBACK_UNITY_LOGOUT, result.toJSON());
				}
			});
		}else {
			MocaaSDK.logout(activity, account_no, LoginProviderType.parse(type), new ApiListener() {
				@Override
				public void onResult(MocaaApiResult result) {
				
					callbackToUnity(kCALLBACK_UNITY_LOGOUT, result.toJSON());
				}
			});
		}
		
	}

	public void DisconnectMocaa(int account_no) {
        Logger.d("DisconnectMocaa " + account_no);
		
		// Runs on the caller's thread and sends the SDK's result JSON to Unity as is.
		MocaaSDK.disconnect(UnityPlayer.currentActivity, account_no, new ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				callbackToUnity(kCALLBACK_UNITY_DISCONNECT, result.toJSON());
			}
		});
	}
	

	public void ChangePartnerMocaa(String type) {
		Logger.d("ChangePartnerMocaa "+type);
		
		// Follows the same flow as LoginMocaa: the provider is parsed here, the SDK call runs on
		// the UI thread, and the third-party fields are added by createLoginReturn.
		final LoginProviderType loginType = LoginProviderType.parse(type);
		final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				 MocaaSDK.changePartner(activity, loginType, new LoginApiListener() {
						@Override
		                public void onResult(MocaaApiResult result, String thirdpartyUserId, String thirdpartyEmail) {
    
							callbackToUnity(kCALLBACK_UNITY_CHANGE_PARTNER, createLoginReturn(result, thirdpartyUserId , thirdpartyEmail));
						}
					});
				 
			}
		});
	}
	
	public void SetBillingStoreMocaa(String store) {
		Logger.d("SetBillingStoreMocaa "+store);
		// The store name is passed as given. This listener receives a plain MocaaResult rather
		// than an API result, and its toJSON output is forwarded unchanged.
		MocaaSDK.setBillingStore(UnityPlayer.currentActivity, store, new SetBillingStoreListener() {
			@Override
			public void onResult(MocaaResult result) {
    
				callbackToUnity(kCALLBACK_UNITY_SETBILLINGSTORE, result.toJSON());
			}
		});
	}
	
	public void GetBillingProductsMocaa() {
		Logger.d("GetBillingProductsMocaa ");
		MocaaSDK.getBillingProducts(UnityPlayer.currentActivity, new ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				// Logs the result description under its own tag before forwarding the JSON, so the
				// product query outcome appears in logcat in readable form next to the raw
				// callback log.
				Log.d("getBillingProducts", result.toResultDescription());
    
				callbackToUnity(kCALLBACK_UNITY_QUERY_PRODUCT, result.toJSON());
			}
		});
	}
	
	public void PurchaseProductMocaa(String productId, String transactionId, String developerPayload) {
		Logger.d("PurchaseProductMocaa "+productId+","+transactionId+","+developerPayload);
		
		
		
		final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				 // The purchase starts on the UI thread. The Runnable can capture the three string
				 // parameters because none of them is reassigned. The billing result JSON goes to
				 // Unity when the PurchaseListener fires.
				 MocaaSDK.purchaseProduct(activity, productId, transactionId, developerPayload, new PurchaseListener() {
						@Override
		                public void onResult(MocaaBillingResult result) {
    
							callbackToUnity(kCALLBACK_UNITY_PURCHASE_PRODUCT, result.toJSON());
						}
					});
				 
			}
		});
	}
	
	public void ConsumeProductMocaa(String jsonText) {
		Logger.d("ConsumeProductMocaa "+jsonText);
		
		final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				// Rebuilds a purchase record from JSON that Unity kept from a purchase callback,
				// then consumes it. Parsing happens inside the UI-thread Runnable, just before the
				// consume call.
				MocaaBillingResult purchaseSuccessData = MocaaBillingResult.parseJsonForSuccessResult(jsonText);
				
				 MocaaSDK.consumedProduct(activity, purchaseSuccessData, new PurchaseListener() {
						@Override
		                public void onResult(MocaaBillingResult result) {
    
							callbackToUnity(kCALLBACK_UNITY_CONSUME_PRODUCT, result.toJSON());
						}
					});
				 
			}
		});
	}

	
	public void UnconsumedProductsMocaa() {
		Logger.d("UnconsumedProductsMocaa ");
		
		final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				 // The listener receives a status plus a list, which createUnconsumedProductsJson
				 // merges into one object under unconsumed_list.
				 MocaaSDK.unconsumedProducts(activity, new UnconsumedListener() {
						@Override
		                public void onResult(MocaaResult result, List<MocaaBillingResult> unconsumedList) {
    
							callbackToUnity(kCALLBACK_UNITY_UNCONSUMED_PRODUCTS, createUnconsumedProductsJson(result, unconsumedList));
						}
					});
				 
			}
		});
	}

    /**
     * Writes result_code and error_description, then an array with one toJSON entry per purchase
     * in list order. Concatenating "" turns a null description into the text "null".
     */
    protected JSONObject createUnconsumedProductsJson(MocaaResult result, List<MocaaBillingResult> unconsumedList) {
        JSONObject returnObject = null;
        try {
            returnObject = new JSONObject();
            returnObject.put("result_code", result.getResultCode());
            returnObject.put("error_description", result.getErrorDescription() + "");
            final JSONArray jsonArray = new JSONArray();
            // A null list counts as zero items and gives an empty array; for example, two pending
            // purchases give a two-element array. If a put throws JSONException, the exception is
            // caught silently and the caller gets whatever keys were set before it.
            final int count = (null != unconsumedList) ? unconsumedList.size() : 0;
            for (int i = 0; i < count; i ++) {
                final MocaaBillingResult mappingObject = unconsumedList.get(i);
                final JSONObject tempObject = mappingObject.toJSON();

                jsonArray.put(tempObject);
            }
            returnObject.put(kJSON_KEY_UNCONSUMED_LIST, jsonArray);
        } catch (JSONException jsone) {

        }

        return returnObject;
    }
	
	public void ForceConsumeAllProductsMocaa() {
		Logger.d("ForceConsumeAllProductsMocaa");
		
		final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				 // Asks MocaaSDK to consume every pending purchase in one call. Only the overall
				 // MocaaResult comes back, with no per-product list.
				 MocaaSDK.forceConsumeAllProducts(activity, new ForceConsumeAllProductsListener() {
						@Override
		                public void onResult(MocaaResult result) {
							
							callbackToUnity(kCALLBACK_UNITY_FORCE_CONSUME_ALL_PRODUCTS, result.toJSON());
						}
					});
				 
			}
		});
	}
	
	public void ShowNoticeMocaa() {
		Logger.d("ShowNoticeMocaa");
		// The plain popup variants call back with "" only when the popup closes. They never
		// forward a success or failure result.
		MocaaSDK.showNotice(UnityPlayer.currentActivity, new PopupListener() {
			@Override
			public void onClosed() {
				callbackToUnity(kCALLBACK_UNITY_SHOW_NOTICE, "");
			}
		});
	}
	
	public void ShowNoticeWithResultMocaa() {
		Logger.d("ShowNoticeWithResultMocaa");
		// This variant holds a success back until the popup closes: onResult stores a success in
		// resultCheck and sends a failure at once, and onClosed sends the stored success and
		// removes it. If the popup closes with nothing stored, for example after a failure, Unity
		// gets no close message from this variant.
		MocaaSDK.showNotice(UnityPlayer.currentActivity, new PopupResultListener() {
			@Override
			public void onClosed() {
				// The null check skips sending when no success was stored, so a popup that failed
				// is not reported a second time on close.
				if(resultCheck.get("showNotice") != null) {
					callbackToUnity(kCALLBACK_UNITY_SHOW_NOTICE, resultCheck.get("showNotice").toJSON());
					resultCheck.remove("showNotice");
				}
			}
			
			@Override
			public void onResult(MocaaResult result) {
				// Only a successful result is stored. A failure goes to Unity immediately under
				// the same callback name.
				if(result.isSuccess()) {
					resultCheck.put("showNotice", result);
				}
				else {
					callbackToUnity(kCALLBACK_UNITY_SHOW_NOTICE, result.toJSON());
				}
			}
		});
	}
	
	public void ShowEventMocaa() {
		Logger.d("ShowEventMocaa");
		
		// Plain event popup: Unity gets "" under ReceivedCallBackShowEvent when it closes, and
		// nothing else.
		MocaaSDK.showEvent(UnityPlayer.currentActivity,  new PopupListener() {
			@Override
			public void onClosed() {
				callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, "");
			}
		});
	}
	
	public void ShowEventWithResultMocaa() {
		Logger.d("ShowEventWithResultMocaa");
		
		// Uses the same store-then-send flow as ShowNoticeWithResultMocaa, with "showEvent" as the
		// resultCheck key.
		MocaaSDK.showEvent(UnityPlayer.currentActivity, new PopupResultListener() {
			@Override
			public void onClosed() {
				if(resultCheck.get("showEvent") != null) {
					callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, resultCheck.get("showEvent").toJSON());
					resultCheck.remove("showEvent");
				}
			}
			
			@Override
			public void onResult(MocaaResult result) {
				if(result.isSuccess()) {
					resultCheck.put("showEvent", result);
				}
				else {
					callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, result.toJSON());
				}
			}
		});
	}
	
	public void ShowEventWithOpenOptionsMocaa(boolean useDoNotOpenAgain, boolean useDoNotOpenToday) {
		Logger.d("ShowEventWithOpenOptionsMocaa "+useDoNotOpenAgain+","+useDoNotOpenToday);
		
		// Passes the two open options positionally. The close callback reuses
		// ReceivedCallBackShowEvent, so Unity receives it exactly like a ShowEventMocaa close.
		MocaaSDK.showEventWithOpenOptions(UnityPlayer.currentActivity, useDoNotOpenAgain, useDoNotOpenToday, new PopupListener() {
			@Override
			public void onClosed() {
				callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, "");
			}
		});
	}
	
	public void ShowEventWithOpenOptionsWithResultMocaa(boolean useDoNotOpenAgain, boolean useDoNotOpenToday) {
		Logger.d("ShowEventWithOpenOptionsWithResultMocaa "+useDoNotOpenAgain+","+useDoNotOpenToday);
		
		// Uses its own resultCheck key, "showEventWithOpenOptions", so a result stored by
		// ShowEventWithResultMocaa under "showEvent" is not sent when this popup closes, even
		// though both report under ReceivedCallBackShowEvent.
		MocaaSDK.showEventWithOpenOptions(UnityPlayer.currentActivity, useDoNotOpenAgain, useDoNotOpenToday, new PopupResultListener() {
			@Override
			public void onClosed() {
				if(resultCheck.get("showEventWithOpenOptions") != null) {
					callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, resultCheck.get("showEventWithOpenOptions").toJSON());
					resultCheck.remove("showEventWithOpenOptions");
				}
			}
			
			@Override
			public void onResult(MocaaResult result) {
				if(result.isSuccess()) {
					resultCheck.put("showEventWithOpenOptions", result);
				} 
				else {
					callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, result.toJSON());
				}
			}
		});
	}
	
	public void ShowCSMocaa() {
		Logger.d("ShowCSMocaa");
		
		// Customer-service popup: only a "" close message, under ReceivedCallBackShowCS.
		MocaaSDK.showCS(UnityPlayer.currentActivity,  new PopupListener() {
			@Override
			public void onClosed() {
				callbackToUnity(kCALLBACK_UNITY_SHOW_CS, "");
			}
		});
	}
	
	public void ShowCSWithResultMocaa() {
		Logger.d("ShowCSWithResultMocaa");
		
		// Uses the same store-then-send flow as ShowNoticeWithResultMocaa, keyed "showCS".
		MocaaSDK.showCS(UnityPlayer.currentActivity, new PopupResultListener() {
			@Override
			public void onClosed() {
				if(resultCheck.get("showCS") != null) {
					callbackToUnity(kCALLBACK_UNITY_SHOW_CS, resultCheck.get("showCS").toJSON());
					resultCheck.remove("showCS");
				}
			}
			
			@Override
			public void onResult(MocaaResult result) {
				if(result.isSuccess()) {
					resultCheck.put("showCS", result);
				} 
				else {
					callbackToUnity(kCALLBACK_UNITY_SHOW_CS, result.toJSON());
				}
			}
		});
	}
	
	public void ShowFAQMocaa() {
		Logger.d("ShowFAQMocaa");
		
		// FAQ popup: only a "" close message, under ReceivedCallBackShowFAQ.
		MocaaSDK.showFAQ(UnityPlayer.currentActivity,  new PopupListener() {
			@Override
			public void onClosed() {
				callbackToUnity(kCALLBACK_UNITY_SHOW_FAQ, "");
			}
		});
	}
	
	public void ShowFAQWithResultMocaa() {
		Logger.d("ShowFAQWithResultMocaa");
		
		// Uses the same store-then-send flow, keyed "showFAQ".
		MocaaSDK.showFAQ(UnityPlayer.currentActivity, new PopupResultListener() {
			@Override
			public void onClosed() {
				if(resultCheck.get("showFAQ") != null) {
					callbackToUnity(kCALLBACK_UNITY_SHOW_FAQ, resultCheck.get("showFAQ").toJSON());
					resultCheck.remove("showFAQ");
				}
			}
			
			@Override
			public void onResult(MocaaResult result) {
				if(result.isSuccess()) {
					resultCheck.put("showFAQ", result);
				} 
				else {
					callbackToUnity(kCALLBACK_UNITY_SHOW_FAQ, result.toJSON());
				}
			}
		});
	}
	
	public void ShowBannerMocaa() {
		Logger.d("ShowBannerMocaa");
		
		// Banner popup: only a "" close message, under ReceivedCallBackShowBanner.
		MocaaSDK.showBanner(UnityPlayer.currentActivity,  new PopupListener() {
			@Override
			public void onClosed() {
				callbackToUnity(kCALLBACK_UNITY_SHOW_BANNER, "");
			}
		});
	}
	
	public void ShowBannerWithResultMocaa() {
		Logger.d("ShowBannerWithResultMocaa");
		
		// Uses the same store-then-send flow, keyed "showBanner".
		MocaaSDK.showBanner(UnityPlayer.currentActivity, new PopupResultListener() {
			@Override
			public void onClosed() {
				if(resultCheck.get("showBanner") != null) {
					callbackToUnity(kCALLBACK_UNITY_SHOW_BANNER, resultCheck.get("showBanner").toJSON());
					resultCheck.remove("showBanner");
				}
			}
			
			@Override
			public void onResult(MocaaResult result) {
				if(result.isSuccess()) {
					resultCheck.put("showBanner", result);
				} 
				else {
					callbackToUnity(kCALLBACK_UNITY_SHOW_BANNER, result.toJSON());
				}
			}
		});
	}
	
	public void ShowCouponMocaa(int couponNo, String propertiesJson) {
		Logger.d("ShowCouponMocaa "+couponNo+","+propertiesJson);

		Activity activity = UnityPlayer.currentActivity;
		
		// A null or empty propertiesJson selects the overload without properties and reports under
		// ReceivedCallBackShowCoupon. Otherwise the JSON becomes a HashMap, and every message goes
		// to ReceivedCallBackShowCouponProperty.
		if(propertiesJson == null || propertiesJson.isEmpty()) {
			MocaaSDK.showCoupon(activity, couponNo,  new CouponListener() {
				@Override
				public void onResult(MocaaCouponResult r) {
					// The coupon result is marked with closed false so Unity can tell it apart
					// from the close message. If the put fails, the trace is printed and the
					// object is sent anyway.
					JSONObject json = r.toJSON();
					try {
						json.put(kJSON_KEY_CLOSED_POPUP, false);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					callbackToUnity(kCALLBACK_UNITY_SHOW_COUPON, json);
				}
				
				@Override
				public void onClosed() {
					// The close message is a new object holding only closed true, with no coupon
					// data. A single popup can therefore produce two messages, one result and one
					// close.
					JSONObject json = new JSONObject();
					try {
						json.put(kJSON_KEY_CLOSED_POPUP, true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					callbackToUnity(kCALLBACK_UNITY_SHOW_COUPON, json);
				}
			});
		}
		else {
			// The properties map is built on the calling thread before the SDK call. The listener
			// mirrors the branch above apart from its callback name.
			MocaaSDK.showCoupon(activity, couponNo, MocaaJSONUtils.convertHashMapWithJsonText(propertiesJson), 
					new CouponListener() {

						@Override
						public void onResult(MocaaCouponResult r) {
	
							JSONObject json = r.toJSON();
							try {
								json.put(kJSON_KEY_CLOSED_POPUP, false);
		
							} catch (JSONException e) {
								e.printStackTrace();
							}
		
							callbackToUnity(kCALLBACK_UNITY_SHOW_COUPON_PROPERTY, json);
						}

						@Override
						public void onClosed() {
							// As in the branch above, the close message carries only closed true.
							JSONObject json = new JSONObject();
							try {
								json.put(kJSON_KEY_CLOSED_POPUP, true);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							callbackToUnity(kCALLBACK_UNITY_SHOW_COUPON_PROPERTY, json);
						}
						
					});
		}
	}
	
	public void ShowPostBoxMocaa() {
		Logger.d("ShowPostBoxMocaa");
		
		// Post box popup: only a "" close message, under ReceivedCallBackShowPostBox.
		MocaaSDK.showPostBox(UnityPlayer.currentActivity,  new PopupListener() {
			@Override
			public void onClosed() {
				callbackToUnity(kCALLBACK_UNITY_SHOW_POSTBOX, "");
			}
		});
	}
	
	public void ShowPostBoxWithResultMocaa() {
		Logger.d("ShowPostBoxWithResultMocaa");
		
		// Uses the same store-then-send flow, keyed "showPostBox".
		MocaaSDK.showPostBox(UnityPlayer.currentActivity, new PopupResultListener() {
			@Override
			public void onClosed() {
				if(resultCheck.get("showPostBox") != null) {
					callbackToUnity(kCALLBACK_UNITY_SHOW_POSTBOX, resultCheck.get("showPostBox").toJSON());
					resultCheck.remove("showPostBox");
				}
			}
			
			@Override
			public void onResult(MocaaResult result) {
				if(result.isSuccess()) {
					resultCheck.put("showPostBox", result);
				} 
				else {
					callbackToUnity(kCALLBACK_UNITY_SHOW_POSTBOX, result.toJSON());
				}
			}
		});
	}
	
	public void ShowCommunityMocaa(String propertiesJson) {
		Logger.d("ShowCommunityMocaa");
		
		// Converts the properties JSON and opens the community on the caller's thread.
		// ShowOverlayCommunityMocaa, by contrast, posts its call to the UI thread.
		MocaaSDK.showCommunity(UnityPlayer.currentActivity,  MocaaJSONUtils.convertHashMapWithJsonText(propertiesJson), new PopupListener() {
			@Override
			public void onClosed() {
				callbackToUnity(kCALLBACK_UNITY_SHOW_COMMUNITY, "");
			}
		});
	}
	
	public void ShowOverlayCommunityMocaa(String optionsJson) {
		Logger.d("ShowOverlayCommunityMocaa "+optionsJson);
		
        final Activity activity = UnityPlayer.currentActivity;
        // Options are converted before posting to the UI thread, so the Runnable captures only the
        // finished map.
        final HashMap<String, String> optionsData = MocaaJSONUtils.convertHashMapWithJsonText(optionsJson);
        
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MocaaSDK.showOverlayCommunity(activity, optionsData, new PopupListener() {
					@Override
					public void onClosed() {
						callbackToUnity(kCALLBACK_UNITY_SHOW_OVERLAY_COMMUNITY, "");
					}
				});
			}
		});
		
	}
	
	public void ShowWebViewMocaa(final String url , String optionsJson) {
		Logger.d("ShowWebViewMocaa");
		final Activity activity = UnityPlayer.currentActivity;
		// url is final so the Runnable can capture it, and the options JSON is converted here,
		// before the UI-thread post.
		final HashMap<String, String> optionsData = MocaaJSONUtils.convertHashMapWithJsonText(optionsJson);
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MocaaSDK.showWebView(activity, url, optionsData, new PopupListener() {
					@Override
					public void onClosed() {
						callbackToUnity(kCALLBACK_UNITY_SHOW_WEBVIEW, "");
					}
				});
			}
		});
	}
	
	public void RegisterDeepLinkHandlerMocaa() {
		Logger.d("RegisterDeepLinkHandlerMocaa");
		
		// After one registration, every deep link request sends target_game_account_no and path to
		// Unity. If a put fails, the trace is printed and the partial object is still sent.
		MocaaSDK.registerDeepLinkHandler(UnityPlayer.currentActivity, new DeepLinkListener() {
			
			@Override
			public void onDeepLinkRequest(int targetGameAccountNo, String path) {
				JSONObject json = new JSONObject();
				try {
					json.put("target_game_account_no", targetGameAccountNo);
					json.put("path", path);
				}
				catch (JSONException e) { e.printStackTrace(); }
				
				callbackToUnity(kCALLBACK_UNITY_DEEPLINK, json);
			}
		});
	}
	
	public void WriteGameLogMocaa(String category, String tag, String value) {
		Logger.d("WriteGameLogMocaa "+category+","+tag+","+value);
		// The listener body is empty, so the outcome of the log write never reaches Unity.
		MocaaSDK.writeGameLog(UnityPlayer.currentActivity, category, tag, value, new ApiListener() {
			
			@Override
			public void onResult(MocaaApiResult result) {
				
			}
		});
	}
	
	public void CheckMaintenanceMocaa() {
		Logger.d("CheckMaintenanceMocaa");
		// Runs on the caller's thread; Unity receives the maintenance status only through the
		// callback JSON.
		MocaaSDK.checkMaintenance(UnityPlayer.currentActivity, new ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				callbackToUnity(kCALLBACK_UNITY_CHECK_MAINTENANCE, result.toJSON());
			}
		});
	}
	
	public String GetPolicyUrl(String langCode) {
		Logger.d("GetPolicyUrl "+langCode);
		
		// Returns synchronously: whatever getPolicyUrl returns for langCode is converted with
		// toString and handed back to the caller.
		return MocaaSDK.getPolicyUrl(langCode).toString();
	}
	
	public void UploadBinaryMocaa(String filePath , String fileName) {
		Logger.d("UploadBinaryMocaa "+filePath+","+fileName);
		
		// Passes the path and name through unchanged; the upload outcome arrives later as callback
		// JSON.
		MocaaSDK.uploadBinary(UnityPlayer.currentActivity, 
				filePath,
				fileName, new ApiListener() {
					@Override
					public void onResult(MocaaApiResult result) {
						callbackToUnity(kCALLBACK_UNITY_UPLOAD_BINARY, result.toJSON());
					}
				});
	}
	
	public void ConnectPlayGameServiceMocaa() {
		Logger.d("ConnectPlayGameServiceMocaa");
		
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				 // The connect call runs on the UI thread, and its result JSON is forwarded
				 // unchanged.
				 MocaaSDK.connectPlayGameService(activity,  new ApiListener() {
					@Override
					public void onResult(MocaaApiResult result) {
						callbackToUnity(kCALLBACK_UNITY_CONNECT_PLAY_GAME_SERVICE, result.toJSON());
					}
				});
				 
			}
		});
	}
	
	public void DisconnectPlayGameServiceMocaa() {
		Logger.d("DisconnectPlayGameServiceMocaa");
		
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				 // Mirrors ConnectPlayGameServiceMocaa, reporting under the disconnect callback
				 // name.
				 MocaaSDK.disconnectPlayGameService(activity,  new ApiListener() {
					@Override
					public void onResult(MocaaApiResult result) {
						callbackToUnity(kCALLBACK_UNITY_DISCONNECT_PLAY_GAME_SERVICE, result.toJSON());
					}
				});
				 
			}
		});
	}
	
	public boolean IsConnectedPlayGameServiceMocaa() {
		Logger.d("IsConnectedPlayGameServiceMocaa");
		// Synchronous query. Unlike connect and disconnect, it takes no activity and no listener.
		return MocaaSDK.isConnectedPlayGameService();
	}
	
	public int GetPlayGameServiceMocaa() {
		Logger.d("GetPlayGameServiceMocaa");
		// Converts the SDK's play-game-service value to an int with toValue, because this method
		// returns an int to the caller.
		return MocaaSDK.getPlayGameService(UnityPlayer.currentActivity).toValue();
	}
	
	public String GetSDKVersionMocaa() {
		Logger.d("GetSDKVersionMocaa");
		
		// Returns a fixed string held in this class; MocaaSDK is not queried.
		return "3.12.0";
	}
	
	/**
	 * This getter and the device getters below return MocaaDevice values synchronously as strings.
	 * Those that need a Context read UnityPlayer.currentActivity.
	 */
	public String GetOSTypeMocaa() {
		Logger.d("GetOSTypeMocaa");
		
		return MocaaDevice.getOSType();
	}
	
	public String GetOSVersionMocaa() {
		Logger.d("GetOSVersionMocaa");
		
		return MocaaDevice.getOSVersion();
	}
	
	public String GetUUIDMocaa() {
		Logger.d("GetUUIDMocaa");
		
		return MocaaDevice.getUUID(UnityPlayer.currentActivity);
	}
	
	public String GetCountryCodeMocaa() {
		Logger.d("GetCountryCodeMocaa");
		
		return MocaaDevice.getCountryCode();
	}
	
	public String GetLanguageCodeMocaa() {
		Logger.d("GetLanguageCodeMocaa");
		
		return MocaaDevice.getLanguageCode();
	}
	
	public String GetTimezoneMocaa() {
		Logger.d("GetTimezoneMocaa");
		
		return MocaaDevice.getTimezone();
	}
	
	public String GetLocalTimeMocaa() {
		Logger.d("GetLocalTimeMocaa");
		
		return MocaaDevice.getLocalTime();
	}
	
	public String GetClientIPMocaa() {
		Logger.d("GetClientIPMocaa");
		
		return MocaaDevice.getClientIp(UnityPlayer.currentActivity);
	}
	
	public String GetDeviceTokenMocaa() {
		Logger.d("GetDeviceTokenMocaa");
		
		return MocaaDevice.getDeviceToken();
	}
	
	public String GetLastLoginProviderMocaa() {
		Logger.d("GetLastLoginProviderMocaa");
		
		// Returns the key name of the provider used for the last login, taken from MocaaSDK's
		// stored value.
		return MocaaSDK.getLastLoginProvider().getLoginTypeKeyName();
	}
	
	public void SetPushWakeUpDurationTimeMocaa(int durationTime) {
		Logger.d("SetPushWakeUpDurationTimeMocaa "+durationTime);
		
		// Only forwards the duration to the SDK; there is no callback and no return value.
		MocaaSDK.setPushNotificationWakeUpDurationTime(durationTime);
	}
	
	public String GetModelNameMocaa() {
		Logger.d("GetModelNameMocaa");
		
		return MocaaDevice.getModelName();
	}
	
	public String GetAppVersionMocaa() {
		Logger.d("GetAppVersionMocaa");
		
		return MocaaDevice.getAppVersion(UnityPlayer.currentActivity);
	}
	
	public String GetADIDMocaa() {
		Logger.d("GetADIDMocaa");
		
		return MocaaDevice.getAdvertisingId();
	}
	
	public void DisplayAchievementsMocaa() {
		Logger.d("DisplayAchievementsMocaa");
		// The achievement and leaderboard calls from here down to LoadAchievementsMocaa take no
		// listener, so nothing is sent back to Unity. Only the two display calls take the
		// activity.
		MocaaSDK.displayAchievements(UnityPlayer.currentActivity);
	}
	
	public void UnlockAchievementMocaa(String achievementId) {
		Logger.d("UnlockAchievementMocaa "+achievementId);
		// Passes the id straight through. The increment and set variants below add a step count
		// that is also forwarded unchanged.
		MocaaSDK.unlockAchievement(achievementId);
	}
	
	public void IncrementAchievementMocaa(String achievementId, int numSteps) {
		Logger.d("IncrementAchievementMocaa "+achievementId+","+numSteps);
		MocaaSDK.incrementAchievement(achievementId, numSteps);
	}
	
	public void SetAchievementMocaa(String achievementId, int stepsToSet) {
		Logger.d("SetAchievementMocaa "+achievementId+","+stepsToSet);
		MocaaSDK.setAchievement(achievementId, stepsToSet);
	}
	
	public void DisplayLeaderboardMocaa(String leaderboardId) {
		Logger.d("DisplayLeaderboardMocaa "+leaderboardId);
		MocaaSDK.displayLeaderboard(UnityPlayer.currentActivity, leaderboardId);
	}
	
	public void SubmitLeaderboardScoreMocaa(String leaderboardId, long score) {
		Logger.d("SubmitLeaderboardScoreMocaa "+leaderboardId+","+score);
		MocaaSDK.submitLeaderboardScore(leaderboardId, score);
	}
	
	public void LoadAchievementsMocaa() {
		Logger.d("LoadAchievementsMocaa");
		
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				 // Loading runs on the UI thread. The status and the Achievement list are merged
				 // into one JSON object by createAchievementResult.
				 MocaaSDK.loadAchievements(activity,  new LoadAchievementsListener() {
					@Override
					public void onResult(MocaaResult result, List<Achievement> achievements) {
                        callbackToUnity(kCALLBACK_UNITY_LOAD_ACHIEVEMENTS, createAchievementResult(result, achievements));
					}
				});
				 
			}
		});
	}

    /**
     * Builds ResultCode, ErrorDescription and achievement_list. These keys use different casing
     * from createUnconsumedProductsJson's result_code, so the Unity side must read each shape by
     * its own names.
     */
    protected JSONObject createAchievementResult(MocaaResult mocaaResult, List<Achievement> achievements) {
        JSONObject retVal = new JSONObject();
        try {
            retVal.put("ResultCode", mocaaResult.getResultCode());
            retVal.put("ErrorDescription", mocaaResult.getErrorDescription());
            // The list key is set to an empty array first, so it is present even when achievements
            // is null or the loop fails.
            retVal.put(kJSON_KEY_ACHIEVEMENT_LIST, new JSONArray());
            if (null != achievements) {
                final JSONArray jsonArray = new JSONArray();
                for (Achievement achievement: achievements) {
                    final Player player = achievement.getPlayer();
                    final String achievementId = achievement.getAchievementId();
                    final String name = achievement.getName();
                    // A missing player gives "" for player_id, and each image URI is turned into a
                    // string only when it is non-null. Every string field therefore ends up
                    // non-null in the JSON.
                    final String playerId = (null != player) ? player.getPlayerId() : "";
                    final String revealedImageUri = (null != achievement.getRevealedImageUri()) ? achievement.getRevealedImageUri().toString() : "";
                    final String unlockedImageUri = (null != achievement.getUnlockedImageUri()) ? achievement.getUnlockedImageUri().toString() : "";
                    final String description = achievement.getDescription();
                    JSONObject jObject = new JSONObject();
                    jObject.put("achievement_id", ((null != achievementId) ? achievementId : ""));
                    jObject.put("name", ((null != name) ? name : ""));
                    jObject.put("player_id", ((null != playerId) ? playerId : ""));
                    jObject.put("revealed_image_uri", ((null != revealedImageUri) ? revealedImageUri : ""));
                    jObject.put("unlocked_image_uri", ((null != unlockedImageUri) ? unlockedImageUri : ""));
                    jObject.put("description", ((null != description) ? description : ""));
                    jObject.put("xp_value", achievement.getXpValue());
                    jObject.put("type", achievement.getType());
                    jObject.put("state", achievement.getState());
                    // Steps default to 0 and are overwritten only for incremental achievements.
                    // For example, an incremental one at 3 of 10 writes current_steps 3 and
                    // total_steps 10, while a standard one keeps 0 and 0.
                    jObject.put("current_steps", 0);
                    jObject.put("total_steps", 0);
                    // This inner catch keeps a failure while reading steps from dropping the
                    // achievement. The error is logged, and the entry is still added with whatever
                    // step values were set.
                    try {
                        final int type = achievement.getType();
                        if (type == Achievement.TYPE_INCREMENTAL) {
                            jObject.put("current_steps", achievement.getCurrentSteps());
                            jObject.put("total_steps", achievement.getTotalSteps());
                        }
                    } catch (Exception ex) {
                        Log.e("MocaaUnityPlugin", ex.toString());
                        ex.printStackTrace();
                    }
                    jObject.put("last_updated_time_stamp", achievement.getLastUpdatedTimestamp());

                    jsonArray.put(jObject);
                }

                retVal.put(kJSON_KEY_ACHIEVEMENT_LIST, jsonArray);
            }
        } catch (Exception ex) {
            // Any other failure overwrites ResultCode with MocaaError.SDK_PARSE_ERROR and the
            // description with "Parse failed". achievement_list keeps the empty array, because the
            // filled array is stored only after the loop completes.
            try {
                retVal.put("ResultCode", MocaaError.SDK_PARSE_ERROR);
                retVal.put("ErrorDescription", "Parse failed");
            } catch (Exception exx) {

            }

            Log.e("MocaaUnityPlugin", ex.toString());
            ex.printStackTrace();
        }

        return retVal;
    }
	
	
	public void AddPartnerMocaa(String type) {
		Logger.d("AddPartnerMocaa "+type);
		
		// Parses the provider here and adds it as a partner on the UI thread. The result JSON is
		// forwarded unchanged.
		final LoginProviderType loginType = LoginProviderType.parse(type);
		final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				 MocaaSDK.addPartner(activity, loginType , new ApiListener() {
						@Override
						public void onResult(MocaaApiResult result) {
							callbackToUnity(kCALLBACK_UNITY_ADD_PARTNER, result.toJSON());
						}
					});
				 
			}
		});
	}
	
	public void LoadPartnerMocaa(int account_no) {
		Logger.d("LoadPartnerMocaa "+account_no);
		
		 final Activity activity = UnityPlayer.currentActivity;
		 activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				 // account_no is captured by the Runnable. The SDK answers with a plain
				 // MocaaResult, whose JSON is forwarded.
				 MocaaSDK.loadPartner(activity, account_no , new LoadPartnerListener() {
						@Override
						public void onResult(MocaaResult result) {
							callbackToUnity(kCALLBACK_UNITY_LOAD_PARTNER, result.toJSON());
						}
					});
				 
			}
		});
	}	
	
	public void OverwritePartnerMocaa() {
		Logger.d("OverwritePartnerMocaa");
		
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				 // Overwrite takes no arguments beyond the activity and runs on the UI thread.
				 MocaaSDK.overwritePartner(activity, new  ApiListener() {
						@Override
						public void onResult(MocaaApiResult result) {
							callbackToUnity(kCALLBACK_UNITY_OVERWRITE_PARTNER, result.toJSON());
						}
					});
				 
			}
		});
	}
	
	public void CancelPartnerMocaa() {
		Logger.d("CancelPartnerMocaa");
		
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
    
				 // Cancel runs on the UI thread and reports a plain MocaaResult.
				 MocaaSDK.cancelPartner(activity, new CancelPartnerListener() {
						@Override
						public void onResult(MocaaResult result) {
							callbackToUnity(kCALLBACK_UNITY_CANCEL_PARTNER, result.toJSON());
						}
					});
				 
			}
		});
	}
	
	public void RegisterGameCenterUseStatusChangeHandlerMocaa() {
		// Only logs; on this platform Unity receives no callback from this method.
		Logger.d("RegisterGameCenterUseStatusChangeHandlerMocaa");
		
		//ios only
	}
	
	/**
	 * The three refund methods run their SDK calls on the UI thread. Each logs under a lower-case
	 * name that differs from its method name.
	 */
	public void GetRefundProductsMocaa() {
		Logger.d("getRefundProducts");
		
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MocaaSDK.getRefundProducts(activity, new ApiListener() {
					@Override
					public void onResult(MocaaApiResult result) {
						callbackToUnity(kCALLBACK_UNITY_GET_REFUNDPRODUCTS, result.toJSON());
					}
				});

			}
		});

	}
	
	public void RefundPurchaseProductMocaa(String productId, String transactionId) {
		Logger.d("refundPurchaseProduct "+ productId +" TID "+ transactionId);
		
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Takes the product and transaction ids and answers with a MocaaBillingResult, the
				// same type a purchase returns.
				MocaaSDK.refundPurchaseProduct(activity, productId,transactionId, new PurchaseListener() {
					@Override
					public void onResult(MocaaBillingResult result) {
						callbackToUnity(kCALLBACK_UNITY_REFUNDPURCHASEPRODUCT, result.toJSON());
					}
				});

			}
		});
	}
	
	public void ReleaseRefundBlockMocaa() {
		Logger.d("releaseRefundBlock");
		
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MocaaSDK.releaseRefundBlock(activity, new ApiListener() {
					@Override
					public void onResult(MocaaApiResult result) {
						callbackToUnity(kCALLBACK_UNITY_RELEASEREFUNDBLOCK, result.toJSON());
					}
				});

			}
		});

	}
	
	public void InitInOrange(String userName) {
		Logger.d("InitInOrange");
		
		// Starts OrangeSDK with the current activity and the given name. onCreate calls this with
		// "sentry".
		OrangeSDK.init(UnityPlayer.currentActivity, userName);
	}
	
	public void ForceCrashExceptionInOrange() {
		Logger.d("ForceCrashExceptionInOrange");
		
		// Asks OrangeSDK to raise its forced crash exception on the caller's thread.
		OrangeSDK.forceCrashException();
	}
	
	public void SetUserNameInOrange(String userName) {
		Logger.d("SetUserNameInOrange");
		
		// This setter and the attribute calls below forward straight to OrangeSDK and log only the
		// method name, not the values.
		OrangeSDK.setUsername(userName);
	}
	
	public void NetworkReportInOrange(String url, String requestType, int statusCode, int duration) {
		Logger.d("NetworkReportInOrange");
		
		// Reports one network call with URL, request type, status code and duration, all passed
		// through unchanged.
		OrangeSDK.networkReport(url, requestType, statusCode, duration);
	}
	
	public void SetAttributeInOrange(String key, String value) {
		Logger.d("SetAttributeInOrange");
		
		OrangeSDK.setAttribute(key , value);
	}
	
	public void RemoveAttributeInOrange(String key) {
		Logger.d("RemoveAttributeInOrange");
		
		OrangeSDK.removeAttribute(key);
	}
	
	
	
	public void InitAdjust() {
		Logger.d("InitAdjust");

        // Adjust is configured against the Application rather than the activity, so the lifecycle
        // callbacks registered at the end cover every activity in the app.
        Application application = UnityPlayer.currentActivity.getApplication();

		String appToken = "YOUR_ADJUST_APP_TOKEN";
		String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
		AdjustConfig config = new AdjustConfig(application, appToken, environment);
		// Production environment with verbose logging is set before the secret and before
		// Adjust.onCreate, so the config is complete when it is handed over.
		config.setLogLevel(LogLevel.VERBOSE);
		 
		// Adjust 앱 시크릿 값
		long[] fingerprint_sdk = {
				0L, 0L, 0L, 0L, 0L
			};
			
		// The five entries of fingerprint_sdk are passed in array order as the five app secret
		// arguments.
		config.setAppSecret(
				fingerprint_sdk[0],
				fingerprint_sdk[1],
				fingerprint_sdk[2],
				fingerprint_sdk[3],
				fingerprint_sdk[4]);

		Adjust.onCreate(config);

		// Activity Lifecycle management.
		application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
	}
	
	public void SendAdjustEvent(String eventToken) {
		Logger.d("StartAdjust code:"+eventToken);

		AdjustEvent event = new AdjustEvent(eventToken);
		// GameAccountNo is added as a string callback parameter only when MocaaSDK.getSdk() is
		// non-null and the account number is non-zero. For account 12345 the parameter is "12345";
		// with 0 the event is tracked without it.
		if( MocaaSDK.getSdk() != null ) {
            int gameAccountNo = MocaaSDK.getSdk().getGameAccountNo();
            if( gameAccountNo != 0 ) {
                event.addCallbackParameter("GameAccountNo", gameAccountNo+"");
            }
		}

		Adjust.trackEvent(event);
	}
	
 
    
    /**
     * These members have empty bodies and return immediately; calling them touches no SDK and
     * changes no state.
     */
    public void init() {}
	public void onRestart(Activity a) {}
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
	public void CreateRole(String serverId, String serverName, String roleId, String roleName, String roleLevel,
			String balance, String partyName, String vip, String roleCreateTime) {}
	public void Login(){}
	public void SubmitRoleInfo(String serverId, String serverName, String roleId, String roleName, String roleLevel,
			String balance, String partyName, String vip, String roleCreateTime, String roleUpgradeTime){}
	public void UpgradeRoleInfo(String serverId, String serverName, String roleId, String roleName, String roleLevel,
			String balance, String partyName, String vip, String roleCreateTime, String roleUpgradeTime){}
	public void ShowExit(){}
	public void Pay(String orderId, String productName, 
            String productCoinType, String serverId, String serverName,
            String externParam, String userId, String roleName, int roleLevel, float money, int ratio){}
	public void ChangeAccount() {}
    public void setDebug(boolean debug) {}
    public void sendLog(String tName)    {}
    public void performFeature(Context context, String name, Object object, Object view) {}

    
    //==========================================================
    // Adjust에 필요한 모듈 추가
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Registered on the Application in InitAdjust, this pair forwards every activity's resume
         * and pause to Adjust. The other lifecycle callbacks are empty.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) { }
    }

}
