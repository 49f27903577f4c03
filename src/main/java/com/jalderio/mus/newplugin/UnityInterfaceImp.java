/*
 * Bridges Unity to Android: one shared instance exposes device queries (battery, network type,
 * signal, memory, disk, IDs, brightness), app actions (restart, APK install, clipboard, media
 * scan, camera probe) and many methods that pass straight through to SdkInterfaceImp, GetUIHelper
 * or ScreenAdaptation. Most device methods look up UnityPlayer.currentActivity at each call rather
 * than holding an activity. Some state is shared between calls: the cached package name, the
 * clipboard manager that CopyTextToClipboard stores and GetTextFromClipboard reads, the cached
 * total RAM, and a volatile flag for a deferred restart. Reading the clipboard gives null until a
 * copy has run on the UI thread.
 */
package com.jalderio.mus.newplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalderio.mus.getuihelper.GetUIHelper;
import com.jalderio.mus.interfaceDir.SdkInterfaceImp;
import com.jalderio.mus.nativesample.UnityActivity;
import com.jalderio.mus.notchAdapt.ScreenAdaptation;
import com.jalderio.mus.util.BatteryReceiver;
import com.jalderio.mus.util.ChangeBrightness;
import com.jalderio.mus.util.GsmSignalStrListener;
import com.jalderio.mus.util.Logger;
import com.jalderio.mus.util.WifiSignalStrUtil;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UnityInterfaceImp {
	public static final int REQUEST_WRITE_SETTINGS_PERMISSION = 0;
	/**
	 * Single shared instance, created eagerly when the class loads; the instance methods are
	 * reached through it, while the static methods need no instance.
	 */
	public static UnityInterfaceImp instance = new UnityInterfaceImp();
	/**
	 * Filled by the first successful GetPackageName call and reused afterwards.
	 */
	private String packageName = null;
	/**
	 * Stays null until the UI-thread task in CopyTextToClipboard has run, and GetTextFromClipboard
	 * returns null while it is null.
	 */
	private ClipboardManager clipboard = null;
	public static int tempBrightness = 0;
	
	private Activity unityActivity(){
		return UnityPlayer.currentActivity;
	}
	
	/**
	 * Returns whatever BatteryReceiver last stored in its static field; no query is made here.
	 */
	public int getCurBattery(){
		return BatteryReceiver.curBattery;
	}
	
	/**
	 * Volatile because restartApplicationForJJ may set it on one thread while
	 * isJJPlatformNeedRestart reads it on another; it is set true only when a restart was asked
	 * for before the SDK was ready, and nothing in this class clears it.
	 */
	private volatile boolean isJJNeedRestart = false;
	/**
	 * Relaunches the app in three steps: on the UI thread a worker thread is started that asks the
	 * system to open this package's launch activity with CLEAR_TOP and then kills this process,
	 * while the UI thread finishes the current activity.
	 */
	public void restartApplication(){
		Logger.d("RestartApplication");
		Activity act = this.unityActivity();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The launch intent lookup, the start request and the kill run off the UI thread,
				// so the finish call below is not delayed by them.
				new Thread(){
					public void run() {
						String pkName = GetPackageName();
						Context base = UnityPlayer.currentActivity.getBaseContext();
						PackageManager packageManager = base.getPackageManager();
						Intent intent = packageManager.getLaunchIntentForPackage(pkName);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						UnityPlayer.currentActivity.startActivity(intent);
						// Runs only after startActivity has been called, so the relaunch request
						// has already been handed to the system when the process ends.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}.start();
				// Runs on the UI thread right after the worker starts, so the activity finishes
				// and the relaunch goes ahead at the same time.
				UnityPlayer.currentActivity.finish();
			}
		});
	}
	
	/**
	 * Lets the caller check whether restartApplicationForJJ deferred a restart because the SDK was
	 * not initialised yet.
	 */
	public boolean isJJPlatformNeedRestart(){
		return isJJNeedRestart;
	}
	/**
	 * Same pattern as restartApplication, but the relaunch is left to the SDK's "restart" feature
	 * before this process is killed.
	 */
	public void restartApplicationForJJ(){
		// Before init the request is only recorded in the flag; the restart happens only if this
		// method is called again after isInitOk turns true.
		if(SdkInterfaceImp.instance.isInitOk() == false){
			isJJNeedRestart = true;
			return;
		}
		Logger.d("JJ Platform RestartApplication");
		Activity act = this.unityActivity();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Thread(){
					public void run() {
						SdkInterfaceImp.instance.performFeature(UnityPlayer.currentActivity.getBaseContext(), "restart", null, null);
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}.start();
				UnityPlayer.currentActivity.finish();
			}
		});
	}
	
	/**
	 * The first call reads the name from the current activity and caches it; later calls return
	 * the cache. Any exception, for example while there is no current activity, returns "" and
	 * leaves the cache unset, so the next call tries again.
	 */
	public String GetPackageName(){
		String pk = "";
        try {
        	if(this.packageName == null || this.packageName == ""){
        		Activity activity = UnityPlayer.currentActivity;
        		String pn = activity.getPackageName();
	            Logger.d("pkName:" + pn);
	            pk = pn;
	            this.packageName = pn;
        	}
        	else{
        		pk = this.packageName;
        	}
        }
        catch (Exception e) {
            pk = "";
            return pk;
        }
        return pk;
	}
	/**
	 * Posts the work to the UI thread and returns before the clip is set, so a read made at once
	 * may still see the old content.
	 */
	public void CopyTextToClipboard(final String text){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Storing the manager in the field is what lets GetTextFromClipboard work later.
            	clipboard = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        		ClipData clip = ClipData.newPlainText("data",text);
        		clipboard.setPrimaryClip(clip);
            }
        });
	}
	/**
	 * Runs on the calling thread and reads only the first item of the primary clip. It returns
	 * null when the field is unset, when there is no clip, when the clip is not plain text, or
	 * when any exception occurs.
	 */
	public String GetTextFromClipboard(){
		try{
			if(clipboard !=null && clipboard.hasPrimaryClip()){
				if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
					return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
				}
			}
		} catch(Exception e){
			
		} 
		return null;
	}
	
	public int GetCameraNum(){
        return Camera.getNumberOfCameras();
    }
	
	/**
	 * Proves the camera is usable by opening it and writing its own parameters back; a camera that
	 * is busy or refuses either step throws, and any such exception leaves the result false.
	 */
	public boolean IsCameraCanUse(){
        boolean flag = false;
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        // Without the grant the camera is not opened and the result is false.
        if (packageManager.checkPermission("android.permission.CAMERA", GetPackageName()) == PackageManager.PERMISSION_GRANTED) {
            Camera localCamera = null;
            try{
                localCamera = Camera.open();
                Camera.Parameters localParameters = localCamera.getParameters();
                localCamera.setParameters(localParameters);
                flag = true;
            }
            catch (Exception localException){
            }
            // Runs whether or not the setParameters round trip succeeded, so the probe never keeps
            // the camera open.
            if (localCamera != null)
                localCamera.release();
        }
        return flag;
    }
    
    /**
     * Expects the full permission string, for example "android.permission.RECORD_AUDIO", and
     * checks it against this app's own package name.
     */
    public boolean IsHasSomePermission(String permission){
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		return pm.checkPermission(permission,GetPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
    
    public void RequestCameraPermission() {
		// Runtime permissions start at API 23, so older devices never ask; on newer ones the check
		// opens the camera through IsCameraCanUse before deciding.
		if (Build.VERSION.SDK_INT >= 23 && !IsCameraCanUse()) {
			GetUIHelper.instance.requestCameraPermission();
		}
	}
    
    public void RequestRecordPermission() {
    	GetUIHelper.instance.requestRecordPermission();
	}
	
	/**
	 * The current activity must be a UnityActivity; any other activity type makes the cast throw.
	 */
	public static void showSQWebDialog(String url)
	{
		((UnityActivity)UnityPlayer.currentActivity).ShowWebDialog(url);
	}
	
	/**
	 * Joins brand and model with an underscore, so brand "acme" and model "X1" give "acme_X1".
	 */
	public String GetPhoneMsg(){
        return Build.BRAND + "_" + Build.MODEL;
    }
	
	/**
	 * Sends a VIEW intent for a file Uri with the APK MIME type from the current activity, so the
	 * path must point to an existing .apk file.
	 */
	public void InstallApk(String path){
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        UnityPlayer.currentActivity.startActivity(intent);
    }
	
	/**
	 * Returns the versionName from the package info; it returns null when there is no current
	 * activity or the package lookup fails.
	 */
	public String GetVersion(){
		if (UnityPlayer.currentActivity == null) {
			return null;
		}
		PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return null;
	}
	
	/**
	 * Sorts the active connection into one of "NONE", "WIFI", "_2G", "_3G" or "_4G", or returns
	 * null when there is no current activity. For example, a mobile connection with subtype EVDO_A
	 * gives "_3G", while UNKNOWN and any subtype not listed fall to "_4G".
	 */
	public String GetCurrentNetType() {
		if (UnityPlayer.currentActivity == null) {
			return null;
		}
		ConnectivityManager watchDog = (ConnectivityManager) UnityPlayer.currentActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This starting value is what any active connection that is neither Wi-Fi nor mobile
		// returns.
		String resultType = "_4G";
		NetworkInfo networkInfo = watchDog.getActiveNetworkInfo();
		
		if (networkInfo == null) {
			resultType = "NONE";
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			resultType = "WIFI";
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			// 1xRTT, CDMA, EDGE and GPRS give "_2G"; EVDO_0, EVDO_A, EVDO_B, HSDPA and UMTS give
			// "_3G"; every other subtype gives "_4G".
			switch (networkInfo.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				resultType = "_2G";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				resultType = "_2G";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				resultType = "_2G";
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				resultType = "_4G";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				resultType = "_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				resultType = "_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				resultType = "_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				resultType = "_2G";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				resultType = "_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				resultType = "_4G";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				resultType = "_4G";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				resultType = "_4G";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				resultType = "_4G";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				resultType = "_4G";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				resultType = "_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				resultType = "_4G";
				break;
			default:
				resultType = "_4G";// 未定义;
				break;
			}
		}
		return resultType;
	}
	
	
	/**
	 * Returns a bar count taken from the connection kind: mobile types scale the listener's stored
	 * value, Wi-Fi asks WifiSignalStrUtil, and "NONE" gives 0.
	 */
	public int GetSignalStr(){
        int count=0;
        String netType =GetCurrentNetType();
        if( netType.equals("_2G") || netType.equals("_3G") || netType.equals("_4G")){
            // Divides by 100, multiplies by 6 and then truncates, so a stored value of 75 gives
            // 0.75 × 6 = 4.5, which becomes 4.
            count = (int) (((float)GsmSignalStrListener.CurSignalStr/100) * 6);
        }
        else if(netType.equals("WIFI")){
            count = WifiSignalStrUtil.GetWifiSignalStr();
        }
        return count;
    }
	
	/**
	 * Reads the label from the application info of the given context's package; if the package is
	 * not found it logs the error and returns "".
	 */
	public String GetAppname(Context context){  
        String Appname="";  
        PackageManager pm = (context.getApplicationContext()).getPackageManager();  
        try{  
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(),0);  
            Appname = (String)pm.getApplicationLabel(applicationInfo);  
        }catch(PackageManager.NameNotFoundException e){  
            e.printStackTrace();  
        }  
        return Appname;  
    }  
    
    /**
     * Returns getDeviceId from the telephony service of the current activity.
     */
    public String GetIMEI() {
       TelephonyManager tm =  (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
       return tm.getDeviceId();
    }
    /**
     * Reads total RAM in bytes from the first line of /proc/meminfo and returns 0 on an
     * IOException.
     */
    public long GetSubMemoryLine(){
    	String memInfoPath = "/proc/meminfo";// 系统内存信息文件   
        String firstLine;
        try {
			FileReader fr = new FileReader(memInfoPath);
			BufferedReader localBufferedReader = new BufferedReader(fr, 2048);   
			firstLine = localBufferedReader.readLine();
    		// Keeps the text from "MemTotal:" onwards; the next step strips every non-digit, so
    		// "MemTotal:  3915600 kB" becomes "3915600".
    		String numbers = firstLine.substring(firstLine.indexOf("MemTotal:"));
			localBufferedReader.close();   
    		numbers = numbers.replaceAll("\\D+", "");
    		// The long literal makes the multiply run in long, so 3915600 kB gives 4009574400
    		// bytes; an int product would overflow for any value above 2097151 kB.
    		long ramSize = Integer.parseInt(numbers) * 1024l;
    		Logger.d("---GetSubMemoryLine:"+ ramSize);	
    		return ramSize;
    		
		} catch (IOException e) {
			e.printStackTrace();
		}
        return 0;
    }
    /**
     * A value of 0 means not read yet; since a failed read also returns 0, a failure is retried on
     * the next call.
     */
    private long totalMemory = 0;
    /**
     * Returns used RAM in bytes as cached total minus the system's available memory; for example,
     * 4009574400 − 1500000000 = 2509574400.
     */
    public long GetCurUseMemorySize(){
    	if(totalMemory == 0){
    		totalMemory = GetSubMemoryLine();
    	}
    	ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);  
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
    	am.getMemoryInfo(mi);  
    	// mi.availMem: 当前系统的可用内存
    	
    	Logger.d("手机总内存："+totalMemory+"  当前可用内存："+mi.availMem);
    	return totalMemory -  mi.availMem;
    }
    
    /**
     * Builds a stable 32-character hex ID by hashing the device id, a 15-character string built
     * from Build fields, and the secure ANDROID_ID joined together; if the device id is null,
     * string concatenation puts the text "null" in its place.
     */
    public String GetAndroidID(){
    	    	
    	    	String IMEI_ID = ((TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    	    	// Since % binds tighter than +, and the left side is already a String, each term
    	    	// appends one digit, the field's length mod 10; for example, a BOARD of length 7
    	    	// adds "7".
    	    	String 	IS_ID = "35" +  //we make this look like a valid IMEI
    	    	             Build.BOARD.length()%10+ Build.BRAND.length()%10 +
    	    	             Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
    	    	             Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
    	    	             Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
    	    	             Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
    	    	             Build.TAGS.length()%10 + Build.TYPE.length()%10 +
    	    	            Build.USER.length()%10 ; //13 digits
    	    	 
    	    	String 	ANDROID_ID =Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),Settings.Secure.ANDROID_ID);
    	    	
    	    	String Finstring = IMEI_ID+IS_ID+ANDROID_ID;
    	    	
    	    	// MD5 of the combined id, as upper-case hex
    	    	MessageDigest m = null;
    	    	try {
    	    	       m = MessageDigest.getInstance("MD5");
    	    	} catch (NoSuchAlgorithmException e) {
    	    	       e.printStackTrace();
    	    	}
    	    	
    	    	m.update(Finstring.getBytes(),0,Finstring.length());
    	    	byte[] p_md5Data = m.digest();
    	    	String m_szUniqueID = new String();
    	    	for(int i=0;i<p_md5Data.length;i++)
    	    	{
    	    	       // Masking turns the signed byte into the range 0–255, so byte −1 becomes
    	    	       // "ff" and not "ffffffff"; byte 10 becomes "0a" once the zero is added.
    	    	       int b = (0xFF & p_md5Data[i]);
    	    	       //if it is a single digit, make sure it have 0 in front
    	    	       if (b <= 0xF) m_szUniqueID += "0";
    	    	       m_szUniqueID += Integer.toHexString(b);
    	    	}
    	    	m_szUniqueID = m_szUniqueID.toUpperCase();
    	    	return m_szUniqueID;
    }
    
    /**
     * Returns false when there is no current activity or when reading the mode setting throws, for
     * example because the setting does not exist.
     */
    public boolean isAutoBrightness(){
    	boolean autoBrightness = false;
    	try {
        	Activity act = UnityPlayer.currentActivity;
        	if (act == null) {
        		return false;
        	}
            int mode = Settings.System.getInt(act.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE);
            return mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return autoBrightness;
    }
    /**
     * Returns the raw system brightness setting; it gives 0 when there is no activity or resolver,
     * or when the read fails.
     */
    public int getScreenBrightness(){
    	Activity act = UnityPlayer.currentActivity;
    	if (act != null) {
    		ContentResolver cr = act.getContentResolver();
    		if (cr != null) {
    			try {
    				return Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	return 0;
    }
    /**
     * Reads the auto-brightness mode on the calling thread at call time and passes it, together
     * with the value, to a ChangeBrightness task run on the UI thread.
     */
    public void setBrightness(int brightness){
    	Activity act = UnityPlayer.currentActivity;
    	if (act == null) {
    		return ;
    	}
    	ChangeBrightness ch = new ChangeBrightness();
    	ch.auto = this.isAutoBrightness();
    	ch.brightness = brightness;
    	act.runOnUiThread(ch);
    }
    
    /**
     * Switches the system to manual brightness only on API 23+ and only while write-settings
     * access is granted; otherwise it does nothing.
     */
    public void stopAutoBrightness(){
    	Activity act = UnityPlayer.currentActivity;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	      if (Settings.System.canWrite(UnityPlayer.currentActivity)) {
	        Settings.System.putInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	      }
	    }
    }
    
    /**
     * Mirror of stopAutoBrightness that sets the automatic mode under the same version and access
     * checks.
     */
    public void startAutoBrightness(){
    	Activity act = UnityPlayer.currentActivity;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	      if (Settings.System.canWrite(UnityPlayer.currentActivity)) {
	        Settings.System.putInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	      }
	    }
    }
    
    /**
     * Writes the system brightness value only on API 23+ with write-settings access; in every
     * other case it does nothing, and any exception is logged and swallowed.
     */
    public void saveBrightness(int curBrightness) {
    	try {
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
		      if (Settings.System.canWrite(UnityPlayer.currentActivity)) {
		    	  ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
		          Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		          Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, curBrightness);
		          // Notifies observers registered on the brightness setting's URI so they see the
		          // new value.
		          resolver.notifyChange(uri, null);
		      }
		  }
        } catch (Exception e) {
        	Logger.d("没有写入系统设置权限，开始申请权限...");
        }
    }
    
    /**
     * Sends the media-scanner broadcast for the file so that the media store picks up the saved
     * image.
     */
    public void SavePictureFile(String path){
    	Log.d("SavePictureFile path : ",path);
	    Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
	    intent.setData(Uri.fromFile(new File(path)));
	    UnityPlayer.currentActivity.sendBroadcast(intent);
    }
    
    /**
     * Below API 23 there is no canWrite check to make, so the method reports true; from API 23 on
     * it returns canWrite.
     */
    public boolean IsHasWriteSettingsPermission(){
    	Activity act = UnityPlayer.currentActivity;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	      if (Settings.System.canWrite(act)) {  
	          return true;
	      } else {
	          return false;
	      }
	    }else{
	    	return true;
	    }
    }
    
    //************************************37SDK
	public void init37SDK(){
		// The methods from here down to SDKLogout pass their arguments unchanged to
		// SdkInterfaceImp or GetUIHelper and add no checks of their own.
		SdkInterfaceImp.instance.init();
	}
	
	public void SDKLogin(){
		SdkInterfaceImp.instance.Login();
	}
	
	public void SDKChangeAccount(){
		SdkInterfaceImp.instance.ChangeAccount();
	}
	
	public void SDKPay(String orderId, String productName, String productCoinType, String serverId,
			String serverName, String externParam, String userId, String roleName, int roleLevel, float money, int ratio){
		// Every payment argument is logged on its own before being forwarded unchanged.
		Logger.d("orderId:" + orderId);
		Logger.d("productName:" + productName);
		Logger.d("productCoinType:" + productCoinType);
		Logger.d("serverId:" + serverId);
		Logger.d("serverName:" + serverName);
		Logger.d("externParam:" + externParam);
		Logger.d("userId:" + userId);
		Logger.d("roleName:" + roleName);
		Logger.d("roleLevel:" + roleLevel);
		Logger.d("money:" + money);
		Logger.d("ratio:" + ratio);
		SdkInterfaceImp.instance.Pay(orderId, productName, productCoinType, serverId, serverName, externParam, userId, roleName, roleLevel, money, ratio);
	}
	
	public void SDKShowExit(){
		SdkInterfaceImp.instance.ShowExit();
	}
	
	public void SDKCreateRole(String serverid,String servername,String roleid,String rolename,String rolelevel,String balance,String partyname,String vip,String rolecreatetime){
		SdkInterfaceImp.instance.CreateRole(serverid, servername, roleid, rolename, rolelevel, balance, partyname, vip, rolecreatetime);
	}
	
	/**
	 * Takes the same arguments as SDKUpgradeRoleInfo and differs from it only in which
	 * SdkInterfaceImp method it calls.
	 */
	public void SDKSubmitRoleInfo(String serverid,String servername,String roleid,String rolename,String rolelevel,String balance,String partyname,String vip,String rolecreatetime,String roleupgradetime){
		SdkInterfaceImp.instance.SubmitRoleInfo(serverid, servername, roleid, rolename, rolelevel, balance, partyname, vip, rolecreatetime, roleupgradetime);
	}
	
	public void SDKUpgradeRoleInfo(String serverid,String servername,String roleid,String rolename,String rolelevel,String balance,String partyname,String vip,String rolecreatetime,String roleupgradetime){
		SdkInterfaceImp.instance.UpgradeRoleInfo(serverid, servername, roleid, rolename, rolelevel, balance, partyname, vip, rolecreatetime, roleupgradetime);
	}
	
	public void SDKGetUIInit(){
		// This method and the two cid getters below go to GetUIHelper and not to SdkInterfaceImp.
		GetUIHelper.instance.Initial();
	}
	
	public String SDKGetCid(){
		return GetUIHelper.instance.getCid();
	}
	
	public String SDKGetCurCid(){
		return GetUIHelper.instance.getCurCid();
	}
	
	public void SDKLogout(){
		SdkInterfaceImp.instance.SDKLogout();
	}
	
	//=================================Get Adapaion Height
	public static int GetScreenAdaptationHeight(){
		// Static, so Unity can call it without the instance; it passes the current activity to
		// ScreenAdaptation.
		return ScreenAdaptation.GetScreenAdaptationHeight(UnityPlayer.currentActivity);
	}
	
	//==================================MocaaSDK
	public void InitializeMocaa(String jsonText) {
		// The methods from here to ReleaseRefundBlockMocaa forward to SdkInterfaceImp unchanged,
		// except for the Show methods that take a flag.
		SdkInterfaceImp.instance.InitializeMocaa(jsonText);
	}
	
	public void RegistDeviceMocaa() {
		SdkInterfaceImp.instance.RegistDeviceMocaa();
	}
	
	public void DeleteDeviceMocaa() {
		SdkInterfaceImp.instance.DeleteDeviceMocaa();
	}
	
	public void RegistTagMocaa(String tag) {
		SdkInterfaceImp.instance.RegistTagMocaa(tag);
	}
	
	public void DeleteTagMocaa(String tag) {
		SdkInterfaceImp.instance.DeleteTagMocaa(tag);
	}
	
	public void SetPushNotificationMocaa(boolean infoPush, boolean gamePush, boolean nightPush, boolean advertisingPush) {
		SdkInterfaceImp.instance.SetPushNotificationMocaa(infoPush, gamePush, nightPush, advertisingPush);
	}
	
	public void UpdatePushNotificationMocaa(String jsonText) {
		SdkInterfaceImp.instance.UpdatePushNotificationMocaa(jsonText);
	}
	
	public void GetPushNotificationMocaa(String gameServerId) {
		SdkInterfaceImp.instance.GetPushNotificationMocaa(gameServerId);
	}
	
	
	public void SetLocalPushNotificationMocaa(String pushId, String title, String body, int delay, String param) {
		SdkInterfaceImp.instance.SetLocalPushNotificationMocaa(pushId, title, body, delay, param);
	}
	
	public void CancelLocalPushNotificationMocaa(String pushId) {
		SdkInterfaceImp.instance.CancelLocalPushNotificationMocaa(pushId);
	}
	
	public void LocalPushIDListMocaa() {
		SdkInterfaceImp.instance.LocalPushIDListMocaa();
	}
	
	public void PersistLoginMocaa() {
		SdkInterfaceImp.instance.PersistLoginMocaa();
	}
	
	public void LoginMocaa(String provider) {
		SdkInterfaceImp.instance.LoginMocaa(provider);
	}
	
	public void GetAccountInfoMocaa(int gameAccountNo) {
		SdkInterfaceImp.instance.GetAccountInfoMocaa(gameAccountNo);
	}
	
	public void LogoutMocaa(int gameAccountNo, String type) {
		SdkInterfaceImp.instance.LogoutMocaa(gameAccountNo, type);
	}
	
	public void DisconnectMocaa(int gameAccountNo) {
		SdkInterfaceImp.instance.DisconnectMocaa(gameAccountNo);
	}
	
	public void ChangePartnerMocaa(String type) {
		SdkInterfaceImp.instance.ChangePartnerMocaa(type);
	}
	
	public void SetBillingStoreMocaa(String store) {
		SdkInterfaceImp.instance.SetBillingStoreMocaa(store);
	}
	
	public void GetBillingProductsMocaa() {
		SdkInterfaceImp.instance.GetBillingProductsMocaa();
	}
	
	public void PurchaseProductMocaa(String productId, String transactionId, String developerPayload) {
		SdkInterfaceImp.instance.PurchaseProductMocaa(productId, transactionId, developerPayload);
	}
	
	public void ConsumeProductMocaa(String purchaseJson) {
		SdkInterfaceImp.instance.ConsumeProductMocaa(purchaseJson);
	}
	
	public void UnconsumedProductsMocaa() {
		SdkInterfaceImp.instance.UnconsumedProductsMocaa();
	}
	
	public void ForceConsumeAllProductsMocaa() {
		SdkInterfaceImp.instance.ForceConsumeAllProductsMocaa();
	}
	
	public void ShowNoticeMocaa(boolean closeable) {
		// closeable true selects the WithResult variant and false the plain one; the Event, CS,
		// FAQ, Banner and PostBox methods below use the same split.
		if(closeable) {
			SdkInterfaceImp.instance.ShowNoticeWithResultMocaa();
		} else {
			SdkInterfaceImp.instance.ShowNoticeMocaa();
		}
	}
	
	public void ShowEventMocaa(boolean closeable) {
		if(closeable) {
			SdkInterfaceImp.instance.ShowEventWithResultMocaa();
		} else {
			SdkInterfaceImp.instance.ShowEventMocaa();
		}
	}
	
	public void ShowEventWithOpenOptionsMocaa(boolean closeable, boolean useDoNotOpenAgain, boolean useDoNotOpenToday) {
		if(closeable) {
			// Both open-option flags are passed unchanged whichever variant the closeable flag
			// picks.
			SdkInterfaceImp.instance.ShowEventWithOpenOptionsWithResultMocaa(useDoNotOpenAgain, useDoNotOpenToday);
		} else {
			SdkInterfaceImp.instance.ShowEventWithOpenOptionsMocaa(useDoNotOpenAgain, useDoNotOpenToday);
		}
	}
	
	public void ShowCSMocaa(boolean closeable) {
		if(closeable) {
			SdkInterfaceImp.instance.ShowCSWithResultMocaa();
		} else {
			SdkInterfaceImp.instance.ShowCSMocaa();
		}
	}
	
	public void ShowFAQMocaa(boolean closeable) {
		if(closeable) {
			SdkInterfaceImp.instance.ShowFAQWithResultMocaa();
		} else {
			SdkInterfaceImp.instance.ShowFAQMocaa();
		}
	}
	
	public void ShowBannerMocaa(boolean closeable) {
		if(closeable) {
			SdkInterfaceImp.instance.ShowBannerWithResultMocaa();
		} else {
			SdkInterfaceImp.instance.ShowBannerMocaa();
		}
	}
	
	public void ShowCouponMocaa(int couponNo, String propertiesJson) {
		SdkInterfaceImp.instance.ShowCouponMocaa(couponNo, propertiesJson);
	}
	
	public void ShowPostBoxMocaa(boolean closeable) {
		if(closeable) {
			SdkInterfaceImp.instance.ShowPostBoxWithResultMocaa();
		} else {
			SdkInterfaceImp.instance.ShowPostBoxMocaa();
		}
	}
	
	public void ShowCommunityMocaa(String propertiesJson) {
		SdkInterfaceImp.instance.ShowCommunityMocaa(propertiesJson);
	}
	
	public void ShowOverlayCommunityMocaa(String optionsJson) {
		SdkInterfaceImp.instance.ShowOverlayCommunityMocaa(optionsJson);
	}
	
	public void ShowWebViewMocaa(String url, String optionsJson) {
		SdkInterfaceImp.instance.ShowWebViewMocaa(url, optionsJson);
	}
	
	public void RegisterDeepLinkHandlerMocaa() {
		SdkInterfaceImp.instance.RegisterDeepLinkHandlerMocaa();
	}
	
	public void WriteGameLogMocaa(String category, String tag, String value) {
		SdkInterfaceImp.instance.WriteGameLogMocaa(category, tag, value);
	}
	
	public void CheckMaintenanceMocaa() {
		SdkInterfaceImp.instance.CheckMaintenanceMocaa();
	}
	
	public String GetPolicyUrl(String langCode) {
		return SdkInterfaceImp.instance.GetPolicyUrl(langCode);
	}
	
	public void UploadBinaryMocaa(String filePath, String fileName) {
		SdkInterfaceImp.instance.UploadBinaryMocaa(filePath, fileName);
	}
	
	public void ConnectPlayGameServiceMocaa() {
		SdkInterfaceImp.instance.ConnectPlayGameServiceMocaa();
	}
	
	public void DisconnectPlayGameServiceMocaa() {
		SdkInterfaceImp.instance.DisconnectPlayGameServiceMocaa();
	}
	
	public boolean IsConnectedPlayGameServiceMocaa() {
		// Returns the SDK's value as is, with no caching.
		return SdkInterfaceImp.instance.IsConnectedPlayGameServiceMocaa();
	}
	
	public int GetPlayGameServiceMocaa() {
		return SdkInterfaceImp.instance.GetPlayGameServiceMocaa();
	}
	
	public String GetSDKVersionMocaa() {
		return SdkInterfaceImp.instance.GetSDKVersionMocaa();
	}
	
	public String GetOSTypeMocaa() {
		return SdkInterfaceImp.instance.GetOSTypeMocaa();
	}
	
	public String GetOSVersionMocaa() {
		return SdkInterfaceImp.instance.GetOSVersionMocaa();
	}
	
	public String GetUUIDMocaa() {
		return SdkInterfaceImp.instance.GetUUIDMocaa();
	}
	
	public String GetCountryCodeMocaa() {
		return SdkInterfaceImp.instance.GetCountryCodeMocaa();
	}
	
	public String GetLanguageCodeMocaa() {
		return SdkInterfaceImp.instance.GetLanguageCodeMocaa();
	}
	
	public String GetTimezoneMocaa() {
		return SdkInterfaceImp.instance.GetTimezoneMocaa();
	}
	
	public String GetLocalTimeMocaa() {
		return SdkInterfaceImp.instance.GetLocalTimeMocaa();
	}
	
	public String GetClientIPMocaa() {
		return SdkInterfaceImp.instance.GetClientIPMocaa();
	}
	
	public String GetDeviceTokenMocaa() {
		return SdkInterfaceImp.instance.GetDeviceTokenMocaa();
	}
	
	public String GetLastLoginProviderMocaa() {
		return SdkInterfaceImp.instance.GetLastLoginProviderMocaa();
	}
	
	public void SetPushWakeUpDurationTimeMocaa(int durationTime) {
		SdkInterfaceImp.instance.SetPushWakeUpDurationTimeMocaa(durationTime);
	}
	
	public String GetModelNameMocaa() {
		return SdkInterfaceImp.instance.GetModelNameMocaa();
	}
	
	public String GetAppVersionMocaa() {
		return SdkInterfaceImp.instance.GetAppVersionMocaa();
	}
	
	public String GetADIDMocaa() {
		return SdkInterfaceImp.instance.GetADIDMocaa();
	}
	
	public void DisplayAchievementsMocaa() {
		SdkInterfaceImp.instance.DisplayAchievementsMocaa();
	}
	
	public void UnlockAchievementMocaa(String achievementId) {
		SdkInterfaceImp.instance.UnlockAchievementMocaa(achievementId);
	}
	
	public void IncrementAchievementMocaa(String achievementId, int numSteps) {
		SdkInterfaceImp.instance.IncrementAchievementMocaa(achievementId,numSteps);
	}
	
	public void SetAchievementMocaa(String achievementId, int stepsToSet) {
		SdkInterfaceImp.instance.SetAchievementMocaa(achievementId,stepsToSet);
	}
	
	public void DisplayLeaderboardMocaa(String leaderboardId) {
		SdkInterfaceImp.instance.DisplayLeaderboardMocaa(leaderboardId);
	}
	
	public void SubmitLeaderboardScoreMocaa(String leaderboardId, long score) {
		SdkInterfaceImp.instance.SubmitLeaderboardScoreMocaa(leaderboardId,score);
	}
	
	public void LoadAchievementsMocaa() {
		SdkInterfaceImp.instance.LoadAchievementsMocaa();
	}
	
	public void AddPartnerMocaa(String type) {
		SdkInterfaceImp.instance.AddPartnerMocaa(type);
	}
	
	public void LoadPartnerMocaa(int gameAccountNo) {
		SdkInterfaceImp.instance.LoadPartnerMocaa(gameAccountNo);
	}
	
	public void OverwritePartnerMocaa() {
		SdkInterfaceImp.instance.OverwritePartnerMocaa();
	}
	
	public void CancelPartnerMocaa() {
		SdkInterfaceImp.instance.CancelPartnerMocaa();
	}
	
	public void RegisterGameCenterUseStatusChangeHandlerMocaa() {
		SdkInterfaceImp.instance.RegisterGameCenterUseStatusChangeHandlerMocaa();
	}
	
	public void GetRefundProductsMocaa() {
		SdkInterfaceImp.instance.GetRefundProductsMocaa();
	}
	
	public void RefundPurchaseProductMocaa(String productId, String transactionId) {
		SdkInterfaceImp.instance.RefundPurchaseProductMocaa(productId, transactionId);
	}
	
	public void ReleaseRefundBlockMocaa() {
		SdkInterfaceImp.instance.ReleaseRefundBlockMocaa();
	}
	
	//=====================================================================
	//_________orange function__________
	public void InitInOrange(String InOrange_APP_ID) {
		// These methods and the two below this section forward to SdkInterfaceImp with their
		// arguments unchanged.
		SdkInterfaceImp.instance.InitInOrange(InOrange_APP_ID);
	}
	
	public void ForceCrashExceptionInOrange() {
		SdkInterfaceImp.instance.ForceCrashExceptionInOrange();
	}
	
	public void SetUserNameInOrange(String userName) {
		SdkInterfaceImp.instance.SetUserNameInOrange(userName);
	}
	
	public void NetworkReportInOrange(String url, String requestType, int statusCode, int duration) {
		SdkInterfaceImp.instance.NetworkReportInOrange(url, requestType, statusCode, duration);
	}
	
	public void SetAttributeInOrange(String name, String value) {
		SdkInterfaceImp.instance.SetAttributeInOrange(name,value);
	}
	
	public void RemoveAttributeInOrange(String name) {
		SdkInterfaceImp.instance.RemoveAttributeInOrange(name);
	}
	
	//=================================
    //_________adjust function__________
	public void InitAdjust() {
		SdkInterfaceImp.instance.InitAdjust();
	}
	
	/**
	 * The event token string goes to SdkInterfaceImp unchanged.
	 */
	public void SendAdjustEvent(String eventToken) {
		SdkInterfaceImp.instance.SendAdjustEvent(eventToken);
	}
	
	//_________ getDiskSpace__________
	// Free megabytes of the app's data partition.
	public static long GetFreeDiskSpace(){
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Integer division by 1048576 truncates, so 1610612735 available bytes give 1535 and not
		// 1536.
		return stat.getAvailableBytes() / (1024 * 1024);
	}
}
