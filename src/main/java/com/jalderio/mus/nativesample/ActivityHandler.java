/*
 * Hosts the SDK side of the Unity activity, forwarding each lifecycle, activity-result,
 * new-intent, back and permission callback to the SDK singleton. It registers the battery
 * broadcast on resume and unregisters it on pause, and on creation starts PermissionActicity when
 * the storage or media-read permission is missing. A main-looper Handler turns message 20030 into
 * a transparent web dialog request. After a write-settings permission request it applies
 * UnityInterfaceImp.tempBrightness to the system brightness and reports "1" or "0" through
 * PluginCallback. SetUnityActivity must run before onCreate, because the Handler's constructor
 * reads that activity's main looper.
 */
package com.jalderio.mus.nativesample;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.jalderio.mus.getuihelper.GetUIHelper;
import com.jalderio.mus.interfaceDir.SdkInterfaceImp;
import com.jalderio.mus.newplugin.PluginCallback;
import com.jalderio.mus.newplugin.UnityInterfaceImp;
import com.jalderio.mus.util.BatteryReceiver;
import com.jalderio.mus.util.Logger;
import com.unity3d.player.UnityPlayer;

public class ActivityHandler
{
    /**
     * Null until SetUnityActivity; used only to supply the main looper for SdkMessageHandler.
     */
    private UnityActivity unityActivity;

    public void SetUnityActivity(UnityActivity unityPlayerActivity) {
        this.unityActivity = unityPlayerActivity;
    }


    /**
     * Inner (non-static) class so its constructor can read the outer unityActivity; being bound to
     * the main looper, messages sent from any thread are handled on the UI thread.
     */
    public class SdkMessageHandler extends Handler {
        public SdkMessageHandler() {
            super(unityActivity.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 显示透明网页
                case 20030:
                    // For 20030 the obj field carries the URL string set by
                    // UnityActivity.ShowWebDialog; an obj of any other type throws
                    // ClassCastException here.
                    String url = (String) msg.obj;
                    SdkInterfaceImp.instance.performFeature(UnityPlayer.currentActivity, "showTransparentWebDialog", url, null);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Stays null until onCreate, so a message sent before that fails with a NullPointerException
     * at the caller.
     */
    public SdkMessageHandler sdkMsgHandler ;

    //==============SDKApi实现--------------------------------------------------------------------
    public void onCreate(Bundle savedInstanceState){
        sdkMsgHandler = new SdkMessageHandler();
        // 初始化Mus SDK接口
        SdkInterfaceImp.instance.onCreate();
        GetUIHelper.instance.Initial();
        //检查存储权限
        final String _STORAGE_PERMISSION = Build.VERSION.SDK_INT > 18 ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final String storageNew = Build.VERSION.SDK_INT > 32 ? Manifest.permission.READ_MEDIA_IMAGES : _STORAGE_PERMISSION;
        boolean storageAllow = UnityPlayer.currentActivity.getPackageManager().checkPermission(storageNew, UnityPlayer.currentActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        // Runtime permissions start at API 23, so older devices never see the permission screen;
        // the activity is started without waiting for any result.
        if (Build.VERSION.SDK_INT >= 23 && !storageAllow) {
            Intent intent = new Intent(UnityPlayer.currentActivity, PermissionActicity.class);
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    public void onStart(Activity activity){
        SdkInterfaceImp.instance.onStart(activity);
    }

    /**
     * The battery receiver is registered here and unregistered in onPause, so it is active only
     * while the activity is in the foreground.
     */
    public void onResume(Activity activity){
        //注册电池广播
        BatteryReceiver.RegistBattery();
        SdkInterfaceImp.instance.onResume(activity);
    }

    public void onPause(Activity activity){
        //取消注册电池广播
        BatteryReceiver.UnRegistBattery();
        SdkInterfaceImp.instance.onPause(activity);
    }

    public void onStop(Activity activity){
        SdkInterfaceImp.instance.onStop(activity);
    }

    public void onDestroy(Activity activity){
        SdkInterfaceImp.instance.onDestroy(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        // The SDK sees every result first; only the write-settings request code continues below.
        SdkInterfaceImp.instance.onActivityResult(activity, requestCode, resultCode, data);

        //系统设置写入权限，返回后的回调
        if(requestCode == UnityInterfaceImp.REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            // resultCode is not consulted; the grant is read back with canWrite, and when it is
            // false nothing is reported to PluginCallback.
            if (Build.VERSION.SDK_INT >= 23){
                if (Settings.System.canWrite(UnityPlayer.currentActivity)) {
                    //用户已授权
                    Logger.d("writeSetting权限设置成功");
                    ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
                    Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
                    // Writes the brightness stored before the request; notifyChange lets observers
                    // of the brightness URI pick up the new value.
                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, UnityInterfaceImp.tempBrightness);
                    resolver.notifyChange(uri, null);
                    PluginCallback.GetBrightnessPermissionResult("1");
                }
            }
        }
    }

    public void onNewIntent(Activity activity, Intent intent){
        SdkInterfaceImp.instance.onNewIntent(activity, intent);
    }


    /**
     * True means the SDK consumed back; UnityActivity calls the default back handling only on
     * false.
     */
    public boolean onBackPressed(){
        return SdkInterfaceImp.instance.onBackPressed();
    }

    public void onRestart(Activity activity){
    }

    /**
     * Both GetUIHelper and the SDK see every request code before the write-settings branch is
     * checked.
     */
    public void onRequestPermissionsResult(int pRequestCode,String pPermissions[],int[] pGrantResults){
        Logger.d("ActivityHandler onRequestPermissionsResult");
        GetUIHelper.instance.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
        SdkInterfaceImp.instance.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);

        Logger.d("REQUEST_WRITE_SETTINGS_PERMISSION");
        if(pRequestCode == UnityInterfaceImp.REQUEST_WRITE_SETTINGS_PERMISSION){
            Logger.d("Settings.System.canWrite start");
            if (Build.VERSION.SDK_INT >= 23){
                if (Settings.System.canWrite(UnityPlayer.currentActivity)){
                    // Success requires exactly one grant result that is granted; any other shape,
                    // including an empty array, reports "0".
                    if(pGrantResults.length == 1 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED){
                        //用户已授权
                        ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
                        Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
                        // A null resolver skips the write but still reports "1" below.
                        if (resolver != null){
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, UnityInterfaceImp.tempBrightness);
                            resolver.notifyChange(uri, null);
                        }else
                            Log.d("brightness resolver", "is Null");

                        PluginCallback.GetBrightnessPermissionResult("1");
                        Logger.d("写入设置权限获取成功");
                    }else{
                        PluginCallback.GetBrightnessPermissionResult("0");
                        Logger.d("写入设置权限获取失败");
                    }
                }
            }
            Logger.d("Settings.System.canWrite end");
        }
    }
}
