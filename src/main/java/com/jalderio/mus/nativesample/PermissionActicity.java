/*
 * Full-screen gate that asks for the storage or media-read permission and finishes once it is
 * granted. It swaps between an explanation panel (subView) and a plain layout (mainView); the
 * panel's button requests the permission, and a denial opens a Korean dialog. After an ordinary
 * denial the dialog returns to the panel; once the system will no longer show the prompt, it
 * offers to open the app's settings page, and onResume re-checks on return. storageFlag chooses
 * which path the button takes, and pressing back ends the whole process.
 */
package com.jalderio.mus.nativesample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.jalderio.mus.util.Logger;

public class PermissionActicity extends Activity {

    /**
     * mainView holds permission_activity and stays visible while the system prompt is up; subView
     * holds permission_layout with the request button.
     */
    private View mainView;
    private View subView;
    /**
     * Request code for the system prompt; onRequestPermissionsResult acts only on this value.
     */
    public int REQUEST_PERMISSION = 0;
    /**
     * Starts true so the first button press asks the system; after a denial it holds
     * shouldShowRequestPermissionRationale, and false sends the button to the settings dialog
     * instead.
     */
    private boolean storageFlag = true;
    /**
     * Set just before opening the app settings page so that the next onResume checks the
     * permission exactly once.
     */
    public boolean isJudgeStoragePermission = false;
    /**
     * Default for API 18 and lower; onCreate overwrites it for newer levels.
     */
    public String permissionStr="android.permission.WRITE_EXTERNAL_STORAGE";
    // 初始化载入主应用程序
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: on API 33 and later the second assignment replaces the first.
        if(Build.VERSION.SDK_INT > 18) permissionStr="android.permission.READ_EXTERNAL_STORAGE";
        if(Build.VERSION.SDK_INT > 32) permissionStr="android.permission.READ_MEDIA_IMAGES";

        // Views are inflated before Initial, which may show subView.
        InitContentView();
        Initial();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before checking so later resumes, such as after the system prompt closes, do not
        // check again.
        if (isJudgeStoragePermission) {
            isJudgeStoragePermission = false;
            //检查存储权限
            boolean storageAllow = this.getPackageManager().checkPermission(permissionStr, this.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            if (!storageAllow)
                MocaaPermissionShowPanel();
            else
                finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Exits the process after finishing, so backing out here closes the game as well.
        System.exit(0);
    }
    //------------------------------------------------------------------------
    public void Initial() {
        Log.e("PermissionActivity Log", "init storage permission");
        //检查存储权限
        boolean storageAllow = this.getPackageManager().checkPermission(permissionStr, this.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        // The panel is shown and IsFirstStart is set to false only when a request is needed;
        // commit writes the preference synchronously.
        if (Build.VERSION.SDK_INT >= 23 && !storageAllow) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            MocaaPermissionShowPanel();

            //存一个flag表示已经不是第一次了
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IsFirstStart", false);
            editor.commit();
        }
    }


    private void InitContentView() {
        // Both layouts are inflated with no parent and kept so setContentView can swap them
        // repeatedly.
        subView = getLayoutInflater().inflate(R.layout.permission_layout, null);
        mainView = getLayoutInflater().inflate(R.layout.permission_activity, null);
        setContentView(mainView);


        // 权限获取
        final Button positiveButton = subView.findViewById(R.id.positiveButton);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switches back to mainView before the system prompt or dialog appears over it.
                setContentView(mainView);
                if (storageFlag) {
                    requestPermission();
                } else {
                    RequestStorageDefeatTwo();
                }
            }
        });
    }

    //------------------------------------------------------------------------------------------
    public void MocaaPermissionShowPanel() {
        setContentView(subView);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{permissionStr}, REQUEST_PERMISSION);
    }

    /**
     * The Cancel button appears only when IsShowCancel is true; setCancelable(false) means the
     * dialog can be closed only by one of its buttons. The message says the game can be used after
     * the permission is reset from the device settings menu.
     */
    private void ShowStorageMessage(DialogInterface.OnClickListener okListener, boolean IsShowCancel, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);//创建AlertDialog.Builder对象
        if (IsShowCancel) {
            builder.setNegativeButton("취소", cancelListener);//添加取消按钮,加监听器
        }

        builder.setMessage("권한을 허용하지 않으면 이후 디바이스\n설정 메뉴에서 권한을 재설정 후 게임\n이용이 가능합니다.")
                .setCancelable(false)
                .setPositiveButton("확인", okListener)
                .show();
    }

    /**
     * Path after an ordinary denial: back to the panel, whose button asks the system again because
     * storageFlag is still true.
     */
    private void OnStorageOkClick1(DialogInterface dialog, int which) {
        MocaaPermissionShowPanel();
    }

    /**
     * Opens this app's details page in system settings; the user's return is handled in onResume.
     */
    private void OnStorageOkClick2(DialogInterface dialog, int which) {
        isJudgeStoragePermission = true;

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS); //根据包名打开对应的设置界面
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Returns to the panel; storageFlag is still false, so the button reopens this dialog.
     */
    private void OnStorageCancelClick(DialogInterface dialog, int which) {
        MocaaPermissionShowPanel();
    }

    private void RequestStorageDefeatOne() {
        ShowStorageMessage(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                OnStorageOkClick1(dialog, id);
            }
        }
                , false, null);
    }

    private void RequestStorageDefeatTwo() {
        ShowStorageMessage(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                OnStorageOkClick2(dialog, id);
            }
        }
                , true, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        OnStorageCancelClick(dialog, id);
                    }
                });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Logger.d("onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // One permission is requested, so a single result is expected; an empty array leaves
            // the current view unchanged.
            if (grantResults.length == 1) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    //没有授予权限
                    Log.e("PermissionActticity Log", "Get Storage Permission Defeat");

                    if (permissions.length > 0) {
                        // 用户不再询问
                        storageFlag = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                        if (!storageFlag) {
                            RequestStorageDefeatTwo();
                        } else {
                            RequestStorageDefeatOne();
                        }
                    }
                } else {
                    //获取权限，关闭主立即退出
                    finish();
                }
            }
        }
    }
}
