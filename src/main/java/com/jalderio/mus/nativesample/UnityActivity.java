/*
 * Unity host activity that hands each lifecycle callback, activity result, new intent and
 * permission result to ActivityHandler and passes key, touch and generic motion input to the Unity
 * player. onCreate passes the files directory path to Boostrap before the superclass starts, then
 * installs the player view and lets the handler run its startup. ShowWebDialog queues message
 * 20030 that the handler turns into a web dialog on the main thread. Back goes to the SDK first
 * and falls back to the default handling.
 */
package com.jalderio.mus.nativesample;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.games37.riversdk.demo.config.Boostrap;
import com.jalderio.mus.util.Logger;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UnityActivity extends UnityPlayerActivity {
    /**
     * Created in the constructor and given this activity there, so its main-looper Handler can be
     * built later in onCreate.
     */
    private ActivityHandler handler;
    //==============Boot--------------------------------------------------------------------
    public UnityActivity(){
        handler = new ActivityHandler();
        handler.SetUnityActivity(this);
    }

    // 初始化载入主应用程序
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //请求无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //添加包路径
        Boostrap.InitNativeLibBeforeUnityPlay(getApplication().getApplicationContext().getFilesDir().getPath());

        // Runs after the Boostrap call, so the files directory path is handed over before the
        // superclass creates the Unity player.
        super.onCreate(savedInstanceState);

        // Uses an RGBX_8888 window format and sets the player as the content view, with input
        // focus.
        getWindow().setFormat(PixelFormat.RGBX_8888);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // The handler runs last, so the player view is already set when the permission activity
        // may be started on top.
        handler.onCreate(savedInstanceState);
    }

    // 通过反射关闭隐藏API警告弹窗
    private void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handler.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player resumes before the handler registers the battery receiver and notifies the
        // SDK; onPause likewise pauses the player before the handler.
        mUnityPlayer.resume();
        handler.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
        handler.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player quits before the SDK gets its onDestroy.
        mUnityPlayer.quit();
        handler.onDestroy(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handler.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handler.onNewIntent(this, intent);
    }

    @Override
    public void onBackPressed() {
        if (!handler.onBackPressed())
            super.onBackPressed();
    }


    //START CUSTOM
    //---------------------------------------------------------------------------------------
    public void onRequestPermissionsResult(int pRequestCode,String pPermissions[],int[] pGrantResults){
        Logger.d("onRequestPermissionsResult");
        // The superclass sees the result first; the handler then passes it to GetUIHelper, the SDK
        // and the brightness handling.
        super.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
        handler.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
    }


    public void ShowWebDialog(String url) {
        Logger.d("ShowWebDialog");
        // Sent as message 20030 with the URL in obj so the dialog is built on the main looper
        // whatever thread calls this; sdkMsgHandler is null before onCreate.
        Message message = new Message();
        message.what = 20030;
        message.obj = url;
        handler.sdkMsgHandler.sendMessage(message);
    }

    //---------------------------------------------------------------------------------------
    //END CUSTOM


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events go straight to Unity; all others take normal dispatch and reach
        // onKeyDown or onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returns Unity's result, so keys Unity does not consume are not handled further here.
        // Back also reaches onBackPressed, where the SDK gets its chance.
        boolean handled = mUnityPlayer.injectEvent(event);
        // Back is always reported as handled, whatever Unity returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key-down goes to Unity, and its result decides whether the event counts as
        // handled.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }
}
