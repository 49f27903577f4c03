/*
 * Exposes a flat set of public static entry points that forward calls to the shared
 * UnityInterfaceImp.instance singleton, plus a few static helpers on UnityInterfaceImp,
 * SdkInterfaceImp and UnityExitGameInterface. Most methods pass their arguments straight through
 * on the caller's thread and return the delegate's result unchanged. The SDK init, login, account
 * change, pay, role and logout calls instead switch to the UI thread of
 * UnityPlayer.currentActivity before delegating. The pay and role calls take one packed string,
 * split it on "__" into positional fields, and parse any numbers on the caller's thread before
 * posting the work. So every forwarding call needs UnityInterfaceImp.instance to be set, and every
 * UI-thread call also needs a current activity.
 */
package com.jalderio.mus.newplugin;

import com.jalderio.mus.interfaceDir.SdkInterfaceImp;
import com.jalderio.mus.util.Logger;
import com.jalderio.mus.util.NotificationHelper;
import com.unity3d.player.UnityPlayer;

public class UnityInterface {


    /**
     * Runs synchronously on the caller's thread and hands back whatever the singleton reports; it
     * throws NullPointerException if UnityInterfaceImp.instance has not been assigned yet.
     */
    public static int GetCurBattery(){
        return UnityInterfaceImp.instance.getCurBattery();
    }

    public static int Get37SDKInitStatus(){
        // Reads the static field on every call with no caching, so each call sees the value
        // SdkInterfaceImp holds at that moment.
        int initStatus = SdkInterfaceImp.SDK_INIT_STATUS;
        Logger.d("call GetSDKInitStatus:" + initStatus);
        return initStatus;
    }

    public static void RestartApplication(){
        // getGid logs its own banner, so each restart writes two log lines before the branch.
        String gid = getGid();
        Logger.d("Restart App GidPid is " + gid);
        // Calling equals on gid means a null gid throws here. Only an exact match with this
        // literal picks restartApplicationForJJ, and any other value falls through to
        // restartApplication.
        if(gid.equals("1006471__318")){
            UnityInterfaceImp.instance.restartApplicationForJJ();
        }else{
            UnityInterfaceImp.instance.restartApplication();
        }

    }

    public static void showSQWebDialog(String url){
        // Static method on UnityInterfaceImp, so this call works even before the singleton
        // instance exists.
        UnityInterfaceImp.showSQWebDialog(url);
    }

    /** 复制 */
    public static void CopyTextToClipboard(String text){
        // The clipboard pair forwards on the caller's thread with no hop to the UI thread, unlike
        // the SDK calls further down.
        UnityInterfaceImp.instance.CopyTextToClipboard(text);
    }
    public static String GetTextFromClipboard(){
        return UnityInterfaceImp.instance.GetTextFromClipboard();
    }

    /** 获取摄像头数目 */
    public static int GetCameraNum(){
        return UnityInterfaceImp.instance.GetCameraNum();
    }

    /** 摄像头权限 */
    public static boolean IsCameraCanUse(){
        return UnityInterfaceImp.instance.IsCameraCanUse();
    }
    public static void RequestCameraPermission(){
        UnityInterfaceImp.instance.RequestCameraPermission();
    }

    /** 录音权限 */
    public static void RequestRecordPermission() {
        UnityInterfaceImp.instance.RequestRecordPermission();
    }

    /**
     * The permission string goes to the singleton unchanged; this layer does not check its format.
     */
    public static boolean IsHasSomePermission(String permission){
        return UnityInterfaceImp.instance.IsHasSomePermission(permission);
    }

    public static boolean IsHasWriteSettingsPermission(){
        return UnityInterfaceImp.instance.IsHasWriteSettingsPermission();
    }

    /** 获取手机信息 */
    public static String GetPhoneMsg(){
        return UnityInterfaceImp.instance.GetPhoneMsg();
    }

    /** 安装APK */
    public static void InstallApk(String apkPath){
        UnityInterfaceImp.instance.InstallApk(apkPath);
    }

    /** 获取版本号 */
    public static String GetVersion(){
        return UnityInterfaceImp.instance.GetVersion();
    }

    /** 获取网络类型 */
    public static String GetCurrentNetType(){
        return UnityInterfaceImp.instance.GetCurrentNetType();
    }

    /** 信号强度 */
    public static int GetSignalStr(){
        return UnityInterfaceImp.instance.GetSignalStr();
    }

    /** 获取IMEI */
    public static String GetIMEI(){
        return UnityInterfaceImp.instance.GetIMEI();
    }

    /** 内存与磁盘空间 */
    public static long GetSubMemoryLine(){
        // The three memory and disk getters return long values as the delegate computes them, with
        // no unit conversion here.
        return UnityInterfaceImp.instance.GetSubMemoryLine();
    }
    public static long GetCurUseMemorySize(){
        return UnityInterfaceImp.instance.GetCurUseMemorySize();
    }
    public static long GetFreeDiskSpace(){
        // Like showSQWebDialog, this calls a static method and skips UnityInterfaceImp.instance.
        return UnityInterfaceImp.GetFreeDiskSpace();
    }

    /** 获取AndroidID */
    public static String GetAndroidID(){
        return UnityInterfaceImp.instance.GetAndroidID();
    }

    /** 亮度 */
    public static boolean isAutoBrightness(){
        return UnityInterfaceImp.instance.isAutoBrightness();
    }
    public static int getScreenBrightness(){
        return UnityInterfaceImp.instance.getScreenBrightness();
    }
    /**
     * The value passes through as given, with no range check in this layer.
     */
    public static void setBrightness(int brightness){
        UnityInterfaceImp.instance.setBrightness(brightness);
    }

    /** 自动亮度 */
    public static void stopAutoBrightness(){
        UnityInterfaceImp.instance.stopAutoBrightness();
    }
    public static void startAutoBrightness(){
        UnityInterfaceImp.instance.startAutoBrightness();
    }
    /**
     * Forwards separately from setBrightness; any difference in effect lies entirely in
     * UnityInterfaceImp.
     */
    public static void saveBrightness(int brightness){
        UnityInterfaceImp.instance.saveBrightness(brightness);
    }

    /** 保存图片 */
    public static void SavePictureFile(String source){
        UnityInterfaceImp.instance.SavePictureFile(source);
    }

    public static String SDKGetUICurCid(){
        // The wrapper names differ from the delegate names: SDKGetUICurCid maps to SDKGetCurCid
        // and SDKGetUICid maps to SDKGetCid.
        return UnityInterfaceImp.instance.SDKGetCurCid();
    }
    public static String SDKGetUICid(){
        return UnityInterfaceImp.instance.SDKGetCid();
    }

    public static String getGid(){
        Logger.d("-------------------------getgid and pid-------------------------");
        // Static lookup on SdkInterfaceImp. RestartApplication relies on this result and calls
        // equals on it.
        return SdkInterfaceImp.GetGid();
    }

   public static void ExitGame(){
        // Goes through UnityExitGameInterface rather than UnityInterfaceImp.
        UnityExitGameInterface.ExitGame();
   }

    public static void init37SDK(){
        Logger.d("-------------------------init37SDK-------------------------");
        // If the caller is already on the UI thread, runOnUiThread runs the Runnable at once.
        // Otherwise it queues it and this method returns before init37SDK has run, with no result
        // passed back.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityInterfaceImp.instance.init37SDK();
            }
        });
    }

   public static void GetNotification(){
       // Uses the application context rather than the activity, and sends the two fixed strings
       // given here.
       NotificationHelper.SendNotification(UnityPlayer.currentActivity.getApplicationContext(),"11","22");
   }

    public static void SDKLogin(){
        Logger.d("-------------------------SDKLogin-------------------------");
        // Same UI-thread hop as init37SDK, so a caller on another thread gets no completion signal
        // from this method.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityInterfaceImp.instance.SDKLogin();
            }
        });
    }

    public static void SDKChangeAccount(){
        Logger.d("-------------------------SDKChangeAccount-------------------------");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityInterfaceImp.instance.SDKChangeAccount();
            }
        });
    }

    public static void SDKPay(String param){
        // String.split takes a regex and drops trailing empty strings. A packed value whose last
        // fields are empty yields fewer elements, and the first missing index throws
        // ArrayIndexOutOfBoundsException before anything is posted. Fields past index 10 are
        // ignored.
        String[] arr = param.split("__");
        final String tradeId = arr[0];
        final String goodsName = arr[1];
        final String goodsId = arr[2];
        final String gameServerId = arr[3];
        final String gameServerName = arr[4];
        final String info = arr[5];
        final String uid = arr[6];
        final String roleName = arr[7];
        // Example: "t1__Gem__g01__s1__S1__x__u9__Ann__30__6.0__10" gives roleLevel 30, amount 6.0f
        // and amountRatio 10. A value like "30.5" here throws NumberFormatException on the
        // caller's thread.
        final int roleLevel = Integer.parseInt(arr[8]);
        // parseFloat accepts both "6" and "6.0". A non-numeric value throws NumberFormatException
        // before the UI-thread work is queued.
        final float amount = Float.parseFloat(arr[9]);
        final int amountRatio = Integer.parseInt(arr[10]);

        Logger.d("-------------------------SDKPay-------------------------\n" + param);

        // All parsed values are final so the anonymous Runnable can capture them. They go to
        // SDKPay in the same order they were split.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityInterfaceImp.instance.SDKPay(tradeId,goodsName,goodsId,gameServerId,gameServerName,info,uid,roleName,roleLevel,amount,amountRatio);
            }
        });

    }

    public static void SDKCreateRole(String param){
        // The nine fields stay strings with no parsing, so a non-numeric level or balance is not
        // rejected here. This differs from SDKPay, which parses roleLevel.
        String[] arr = param.split("__");
        /** 区服ID */
        final String gameAreaId = arr[0];
        /** 区服名称 */
        final String gameAreaName = arr[1];
        /**  角色ID */
        final String gameRoleId = arr[2];
        /**  角色名称 */
        final String gameRoleName = arr[3];
        /**  玩家等级 */
        final String gameRoleLevel = arr[4];
        /**  当前余额 */
        final String balance = arr[5];
        /**  公会名称 */
        final String party = arr[6];
        /**  VIP等级 */
        final String vip = arr[7];
        /**  角色创建时间 */
        final String roleCreateTime = arr[8];

        Logger.d("-------------------------SDKCreateRole-------------------------\n" + param);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityInterfaceImp.instance.SDKCreateRole(gameAreaId,gameAreaName,gameRoleId,gameRoleName,gameRoleLevel,balance,party,vip,roleCreateTime);
            }
        });

    }

    public static void SDKSubmitRole(String param){
        // Uses the same nine-field layout as SDKCreateRole. Fewer than nine non-trailing-empty
        // fields throws ArrayIndexOutOfBoundsException before the post.
        String[] arr = param.split("__");
        final String gameAreaId = arr[0];
        final String gameAreaName = arr[1];
        final String gameRoleId = arr[2];
        final String gameRoleName = arr[3];
        final String gameRoleLevel = arr[4];
        final String balance = arr[5];
        final String party = arr[6];
        final String vip = arr[7];
        final String roleCreateTime = arr[8];

        Logger.d("-------------------------SDKSubmitRole-------------------------\n" + param);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The nine fields carry no login time.
                UnityInterfaceImp.instance.SDKSubmitRoleInfo(gameAreaId,gameAreaName,gameRoleId,gameRoleName,gameRoleLevel,balance,party,vip,roleCreateTime,"");
            }
        });

    }

    public static void SDKSubmitRoleInfo(String param){
        // Needs ten fields, with loginTime at index 9. Because split drops trailing empties, an
        // empty loginTime at the end leaves nine elements and arr[9] throws. SDKSubmitRole is the
        // nine-field form that supplies an empty login time itself.
        String[] arr = param.split("__");
        final String gameAreaId = arr[0];
        final String gameAreaName = arr[1];
        final String gameRoleId = arr[2];
        final String gameRoleName = arr[3];
        final String gameRoleLevel = arr[4];
        final String balance = arr[5];
        final String party = arr[6];
        final String vip = arr[7];
        final String roleCreateTime = arr[8];
        final String loginTime = arr[9];

        Logger.d("-------------------------SDKSubmitRoleInfo-------------------------\n" + param);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityInterfaceImp.instance.SDKSubmitRoleInfo(gameAreaId,gameAreaName,gameRoleId,gameRoleName,gameRoleLevel,balance,party,vip,roleCreateTime,loginTime);
            }
        });

    }

    public static void SDKUpgradeRoleInfo(String param){
        // Uses the same ten-field layout as SDKSubmitRoleInfo, including the failure when a
        // trailing loginTime is empty, but forwards to SDKUpgradeRoleInfo.
        String[] arr = param.split("__");
        final String gameAreaId = arr[0];
        final String gameAreaName = arr[1];
        final String gameRoleId = arr[2];
        final String gameRoleName = arr[3];
        final String gameRoleLevel = arr[4];
        final String balance = arr[5];
        final String party = arr[6];
        final String vip = arr[7];
        final String roleCreateTime = arr[8];
        final String loginTime = arr[9];

        Logger.d("-------------------------SDKSubmitRoleInfo-------------------------\n" + param);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityInterfaceImp.instance.SDKUpgradeRoleInfo(gameAreaId,gameAreaName,gameRoleId,gameRoleName,gameRoleLevel,balance,party,vip,roleCreateTime,loginTime);
            }
        });

    }


    public static void SDKLogout(){
        Logger.d("-------------------------SDKLogout-------------------------1");

        // Like the other SDK calls, logout runs on the UI thread of UnityPlayer.currentActivity,
        // so that activity must be non-null when this is called.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityInterfaceImp.instance.SDKLogout();
            }
        });
    }

    public static int GetScreenAdapationHeight(){
        // Another static delegate that does not need the singleton instance.
        return UnityInterfaceImp.GetScreenAdaptationHeight();
    }

    // Mocaa
    public static void InitializeMocaa(String jsonText) {
        // Each Mocaa entry point passes its arguments unchanged to the method of the same name on
        // UnityInterfaceImp.instance, on the caller's thread. None of them switch to the UI thread
        // in this class.
        UnityInterfaceImp.instance.InitializeMocaa(jsonText);
    }
    public static void RegistDeviceMocaa() {
        UnityInterfaceImp.instance.RegistDeviceMocaa();
    }
    public static void DeleteDeviceMocaa() {
        UnityInterfaceImp.instance.DeleteDeviceMocaa();
    }
    public static void RegistTagMocaa(String tag) {
        UnityInterfaceImp.instance.RegistTagMocaa(tag);
    }
    public static void DeleteTagMocaa(String tag) {
        UnityInterfaceImp.instance.DeleteTagMocaa(tag);
    }
    /**
     * The four flags go through in this exact order, so swapping them at the call site changes
     * which setting each one controls.
     */
    public static void SetPushNotificationMocaa(boolean infoPush, boolean gamePush, boolean nightPush, boolean advertisingPush) {
        UnityInterfaceImp.instance.SetPushNotificationMocaa(infoPush, gamePush, nightPush, advertisingPush);
    }
    /**
     * The JSON text is not parsed or validated here; any malformed input surfaces only in the
     * delegate.
     */
    public static void UpdatePushNotificationMocaa(String jsonText) {
        UnityInterfaceImp.instance.UpdatePushNotificationMocaa(jsonText);
    }
    public static void GetPushNotificationMocaa(String gameServerId) {
        UnityInterfaceImp.instance.GetPushNotificationMocaa(gameServerId);
    }
    /**
     * The delay is passed through untouched, and this layer defines no unit or bounds for it.
     */
    public static void SetLocalPushNotificationMocaa(String pushId, String title, String body, int delay, String param) {
        UnityInterfaceImp.instance.SetLocalPushNotificationMocaa(pushId, title, body, delay, param);
    }
    public static void CancelLocalPushNotificationMocaa(String pushId) {
        UnityInterfaceImp.instance.CancelLocalPushNotificationMocaa(pushId);
    }
    public static void LocalPushIDListMocaa() {
        UnityInterfaceImp.instance.LocalPushIDListMocaa();
    }
    public static void PersistLoginMocaa() {
        UnityInterfaceImp.instance.PersistLoginMocaa();
    }
    public static void LoginMocaa(String providerId) {
        UnityInterfaceImp.instance.LoginMocaa(providerId);
    }
    /**
     * The account number methods take an int, so callers must fit the value into 32 bits before
     * calling.
     */
    public static void GetAccountInfoMocaa(int gameAccountNo) {
        UnityInterfaceImp.instance.GetAccountInfoMocaa(gameAccountNo);
    }
    public static void LogoutMocaa(int gameAccountNo, String type) {
        UnityInterfaceImp.instance.LogoutMocaa(gameAccountNo, type);
    }
    public static void DisconnectMocaa(int gameAccountNo) {
        UnityInterfaceImp.instance.DisconnectMocaa(gameAccountNo);
    }
    public static void ChangePartnerMocaa(String type) {
        UnityInterfaceImp.instance.ChangePartnerMocaa(type);
    }
    public static void SetBillingStoreMocaa(String store) {
        UnityInterfaceImp.instance.SetBillingStoreMocaa(store);
    }
    public static void GetBillingProductsMocaa() {
        UnityInterfaceImp.instance.GetBillingProductsMocaa();
    }
    public static void PurchaseProductMocaa(String productId, String transactionId, String developerPayload) {
        // The product, transaction and payload strings keep their positional order. Unlike SDKPay,
        // nothing is split or parsed here.
        UnityInterfaceImp.instance.PurchaseProductMocaa(productId, transactionId, developerPayload);
    }
    public static void ConsumeProductMocaa(String purchaseJson) {
        UnityInterfaceImp.instance.ConsumeProductMocaa(purchaseJson);
    }
    public static void UnconsumedProductsMocaa() {
        UnityInterfaceImp.instance.UnconsumedProductsMocaa();
    }
    public static void ForceConsumeAllProductsMocaa() {
        UnityInterfaceImp.instance.ForceConsumeAllProductsMocaa();
    }
    public static void ShowNoticeMocaa(boolean popup) {
        UnityInterfaceImp.instance.ShowNoticeMocaa(popup);
    }
    public static void ShowEventMocaa(boolean popup) {
        UnityInterfaceImp.instance.ShowEventMocaa(popup);
    }
    /**
     * The three booleans are forwarded in declaration order, with the popup flag first.
     */
    public static void ShowEventWithOpenOptionsMocaa(boolean popup, boolean useDoNotOpenAgain, boolean useDoNotOpenToday) {
        UnityInterfaceImp.instance.ShowEventWithOpenOptionsMocaa(popup, useDoNotOpenAgain, useDoNotOpenToday);
    }

    public static void ShowCSMocaa(boolean popup) {
        UnityInterfaceImp.instance.ShowCSMocaa(popup);
    }
    public static void ShowFAQMocaa(boolean popup) {
        UnityInterfaceImp.instance.ShowFAQMocaa(popup);
    }
    public static void ShowBannerMocaa(boolean popup) {
        UnityInterfaceImp.instance.ShowBannerMocaa(popup);
    }
    /**
     * The coupon number and properties JSON pass through as given, with no lookup in this class.
     */
    public static void ShowCouponMocaa(int couponNo, String propertiesJson) {
        UnityInterfaceImp.instance.ShowCouponMocaa(couponNo, propertiesJson);
    }
    public static void ShowPostBoxMocaa(boolean popup) {
        UnityInterfaceImp.instance.ShowPostBoxMocaa(popup);
    }
    public static void ShowCommunityMocaa(String propertiesJson) {
        UnityInterfaceImp.instance.ShowCommunityMocaa(propertiesJson);
    }
    public static void ShowOverlayCommunityMocaa(String optionsJson) {
        UnityInterfaceImp.instance.ShowOverlayCommunityMocaa(optionsJson);
    }
    /**
     * The url and options JSON are handed over separately, and this layer does not combine or
     * encode them.
     */
    public static void ShowWebViewMocaa(String url, String optionsJson) {
        UnityInterfaceImp.instance.ShowWebViewMocaa(url, optionsJson);
    }

    public static void RegisterDeepLinkHandlerMocaa() {
        UnityInterfaceImp.instance.RegisterDeepLinkHandlerMocaa();
    }

    public static void WriteGameLogMocaa(String category, String tag, String value) {
        UnityInterfaceImp.instance.WriteGameLogMocaa(category, tag, value);
    }

    public static void CheckMaintenanceMocaa() {
        UnityInterfaceImp.instance.CheckMaintenanceMocaa();
    }

    public static String GetPolicyUrl(String langCode) {
       // Has no Mocaa suffix but forwards the same way, returning the delegate's string for the
       // given language code.
       return UnityInterfaceImp.instance.GetPolicyUrl(langCode);
    }

    public static void UploadBinaryMocaa(String filePath, String fileName) {
        UnityInterfaceImp.instance.UploadBinaryMocaa(filePath, fileName);
    }

    public static void ConnectPlayGameServiceMocaa() {
        UnityInterfaceImp.instance.ConnectPlayGameServiceMocaa();
    }

    public static void DisconnectPlayGameServiceMocaa() {
        UnityInterfaceImp.instance.DisconnectPlayGameServiceMocaa();
    }

    public static boolean IsConnectedPlayGameServiceMocaa() {
       // Returns the delegate's boolean directly, with no caching, so each call queries the
       // singleton again.
       return  UnityInterfaceImp.instance.IsConnectedPlayGameServiceMocaa();
    }

    public static int GetPlayGameServiceMocaa() {
       return UnityInterfaceImp.instance.GetPlayGameServiceMocaa();
    }

    public static String GetSDKVersionMocaa() {
       // This and the following getters down to GetADIDMocaa each return a fresh string from the
       // singleton per call, with nothing stored in this class.
       return UnityInterfaceImp.instance.GetSDKVersionMocaa();
    }

    public static String GetOSTypeMocaa() {
       return UnityInterfaceImp.instance.GetOSTypeMocaa();
    }

    public static String GetOSVersionMocaa() {
       return UnityInterfaceImp.instance.GetOSVersionMocaa();
    }

    public static String GetUUIDMocaa() {
       return UnityInterfaceImp.instance.GetUUIDMocaa();
    }

    public static String GetCountryCodeMocaa() {
       return UnityInterfaceImp.instance.GetCountryCodeMocaa();
    }

    public static String GetLanguageCodeMocaa() {
       return UnityInterfaceImp.instance.GetLanguageCodeMocaa();
    }

    public static String GetTimezoneMocaa() {
       return UnityInterfaceImp.instance.GetTimezoneMocaa();
    }

    public static String GetLocalTimeMocaa() {
       return UnityInterfaceImp.instance.GetLocalTimeMocaa();
    }

   public static String GetClientIPMocaa() {
      return UnityInterfaceImp.instance.GetClientIPMocaa();
   }

   public static String GetDeviceTokenMocaa() {
       return UnityInterfaceImp.instance.GetDeviceTokenMocaa();
   }

   public static String GetLastLoginProviderMocaa() {
       return UnityInterfaceImp.instance.GetLastLoginProviderMocaa();
   }

    /**
     * The duration value passes through without conversion or a range check.
     */
    public static void SetPushWakeUpDurationTimeMocaa(int time) {
        UnityInterfaceImp.instance.SetPushWakeUpDurationTimeMocaa(time);
    }

    public static String GetModelNameMocaa() {
        return UnityInterfaceImp.instance.GetModelNameMocaa();
    }

    public static String GetAppVersionMocaa() {
        return UnityInterfaceImp.instance.GetAppVersionMocaa();
    }

    public static String GetADIDMocaa() {
       return UnityInterfaceImp.instance.GetADIDMocaa();
    }

    public static void DisplayAchievementsMocaa() {
        UnityInterfaceImp.instance.DisplayAchievementsMocaa();
    }

    public static void UnlockAchievementMocaa(String achievementId) {
        UnityInterfaceImp.instance.UnlockAchievementMocaa(achievementId);
    }

    /**
     * Increment and set both take a step count, and the delegate decides how each applies it.
     */
    public static void IncrementAchievementMocaa(String achievementId, int steps) {
        UnityInterfaceImp.instance.IncrementAchievementMocaa(achievementId, steps);
    }

    public static void SetAchievementMocaa(String achievementId, int steps) {
        UnityInterfaceImp.instance.SetAchievementMocaa(achievementId, steps);
    }

    public static void DisplayLeaderboardMocaa(String leaderboardId) {
        UnityInterfaceImp.instance.DisplayLeaderboardMocaa(leaderboardId);
    }

    /**
     * The score is a long and is forwarded without narrowing.
     */
    public static void SubmitLeaderboardScoreMocaa(String leaderboardId, long score) {
        UnityInterfaceImp.instance.SubmitLeaderboardScoreMocaa(leaderboardId, score);
    }

    public static void LoadAchievementsMocaa() {
        UnityInterfaceImp.instance.LoadAchievementsMocaa();
    }

    public static void AddPartnerMocaa(String type) {
        UnityInterfaceImp.instance.AddPartnerMocaa(type);
    }

    /**
     * Takes the same int account number as the other account-based calls above.
     */
    public static void LoadPartnerMocaa(int gameAccountNo) {
        UnityInterfaceImp.instance.LoadPartnerMocaa(gameAccountNo);
    }

    public static void OverwritePartnerMocaa() {
        UnityInterfaceImp.instance.OverwritePartnerMocaa();
    }

    public static void CancelPartnerMocaa() {
        UnityInterfaceImp.instance.CancelPartnerMocaa();
    }

    public static void RegisterGameCenterUseStatusChangeHandlerMocaa() {
        UnityInterfaceImp.instance.RegisterGameCenterUseStatusChangeHandlerMocaa();
    }

    public static void GetRefundProductsMocaa() {
        UnityInterfaceImp.instance.GetRefundProductsMocaa();
    }

    public static void RefundPurchaseProductMocaa(String productId, String transactionId) {
        // Forwards the product and transaction ids in that order, mirroring the first two
        // arguments of PurchaseProductMocaa.
        UnityInterfaceImp.instance.RefundPurchaseProductMocaa(productId, transactionId);
    }

    public static void ReleaseRefundBlockMocaa() {
        UnityInterfaceImp.instance.ReleaseRefundBlockMocaa();
    }

    // Orange
    public static void InitInOrange(String appId ) {
        // The Orange methods follow the same pattern, forwarding on the caller's thread to
        // same-named methods on the singleton.
        UnityInterfaceImp.instance.InitInOrange(appId);
    }

    public static void ForceCrashExceptionInOrange() {
        UnityInterfaceImp.instance.ForceCrashExceptionInOrange();
    }

    public static void SetUserNameInOrange(String userName) {
        UnityInterfaceImp.instance.SetUserNameInOrange(userName);
    }

    public static void NetworkReportInOrange(String url, String requestType, int statusCode, int duration) {
        // Status code and duration are ints forwarded as given, and this class attaches no unit to
        // duration.
        UnityInterfaceImp.instance.NetworkReportInOrange(url, requestType, statusCode, duration);
    }

    public static void SetAttributeInOrange(String key, String value) {
        // Key and value go through as a pair, while RemoveAttributeInOrange below takes only the
        // key.
        UnityInterfaceImp.instance.SetAttributeInOrange(key, value);
    }

    public static void RemoveAttributeInOrange(String key) {
        UnityInterfaceImp.instance.RemoveAttributeInOrange(key);
    }

    // adjust
    public static void InitAdjust() {
        // The adjust pair forwards on the caller's thread as well. SendAdjustEvent passes its
        // token string unchanged.
        UnityInterfaceImp.instance.InitAdjust();
    }

    public static void SendAdjustEvent(String eventToken) {
        UnityInterfaceImp.instance.SendAdjustEvent(eventToken);
    }
}
