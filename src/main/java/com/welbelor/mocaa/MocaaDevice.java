/*
 * Collects device, app and locale details for the SDK and keeps two of them in static fields: a
 * persistent install UUID and the advertising ID. initialize runs on its own worker thread. It
 * loads or creates the UUID, then blocks that thread until requestAdvertisingIdInfo has finished
 * its AsyncTask, and finally fires the callback. getCachedUUID and getAdvertisingId return empty
 * strings until that run has stored values, so callers should wait for the callback before reading
 * them. The other getters are stateless and read Build, Locale, the package manager or the network
 * interfaces on every call.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MocaaDevice {
   /**
    * Signals only that initialize has finished, whether or not it succeeded, so the receiver must
    * read results through the getters.
    */
   public interface ResultCallback {
      void onResult();
   }

   private static final String TAG = MocaaLog.LogModule.MocaaDevice.toString();
   public static final String OSType = "android";

   /**
    * Holds the value last returned by getUUID; it stays empty until getUUID has run at least once
    * in this process.
    */
   private static String UUID = "";
   /**
    * Set only by initialize; it stays empty when the advertising ID lookup fails or has not yet
    * completed.
    */
   private static String AdvertisingId = "";
   /**
    * The single "Z" pattern gives the numeric offset from UTC, such as +0900, with no date or
    * time.
    */
   private static SimpleDateFormat SDF_TIMEZONE = new SimpleDateFormat("Z");
   private static SimpleDateFormat SDF_TIME_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");


   private MocaaDevice() {

   }

   /**
    * Upper-cases only the first character and returns null or empty input as "", so "pixel 7"
    * becomes "Pixel 7" while "iPhone" has no change in case after its first letter.
    */
   private static String capitalize(String str) {
      if (str == null || str.length() == 0) {
         return "";
      }

      char c = str.charAt(0);
      if (Character.isUpperCase(c)) {
         return str;
      }
      return Character.toUpperCase(c) + str.substring(1);
   }

   private static String convertIpV4Address(int v) {
      return String.format("%d.%d.%d.%d", v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff, (v >> 24) & 0xff);
   }

   public static String getAdvertisingId() {
      return AdvertisingId;
   }

   /**
    * Before Android O the static SERIAL field is read. From O on, Build.getSerial is called, and
    * it throws SecurityException without the needed permission; any exception is logged and "" is
    * returned.
    */
   @SuppressWarnings("deprecation")
   private static String getAndroidBuildSerial() {
      String serialNumber = "";

      try {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serialNumber = android.os.Build.SERIAL;
         } else {
            serialNumber = Build.getSerial();
         }
      } catch (SecurityException e) {
         MocaaLog.logError(TAG, e.getLocalizedMessage());
      } catch (Exception e) {
         MocaaLog.logError(TAG, e.getLocalizedMessage());
      }
      return serialNumber;
   }

   /**
    * Looks up this app's own package with no flags and returns its versionName, or "" when the
    * package lookup fails.
    */
   public static String getAppVersion(Context context) {
      String version = "";
      try {
         PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         version = pi.versionName;
      } catch (PackageManager.NameNotFoundException e) {
      }
      return version;
   }

   public static String getCachedUUID() {
      return UUID;
   }

   public static String getClientIp() {
      try {
         Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();

         while (networkInterfaceEnumeration.hasMoreElements()) {
            Enumeration<InetAddress> inetAddressEnumeration = networkInterfaceEnumeration.nextElement().getInetAddresses();

            while (inetAddressEnumeration.hasMoreElements()) {
               InetAddress inetAddress = inetAddressEnumeration.nextElement();

               if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                  return inetAddress.getHostAddress();
               }
            }
         }

         return "0.0.0.0";
      } catch (Exception ignored) {
         return "";
      }
   }

   /**
    * The activity is not read; this overload gives the same result as the no-argument form.
    */
   public static String getClientIp(Activity activity) {
      return getClientIp();
   }

   /**
    * The default locale's country code, lower-cased; it is "" for a locale with no country part.
    */
   public static String getCountryCode() {
      return Locale.getDefault().getCountry().toLowerCase();
   }

   private static String getDeviceName() {
      String modelName = Build.MODEL;
      return capitalize(modelName);
   }


   public static String getDeviceToken() {
      return MocaaSDK.getSdk().getConfig().getDeviceToken();
   }

   /**
    * Chooses the language by country before language. A zh_TW locale gives "tw" and therefore
    * "zz", zh_SG gives "zh", and en_US falls through to the locale language "en".
    */
   public static String getLanguageCode() {
      switch (getCountryCode()) {
         case "mo":
         case "hk":
         case "tw":
            return "zz";
         case "cn":
         case "sg":
            return "zh";
         default:
            return Locale.getDefault().getLanguage().toLowerCase();
      }
   }

   public static String getLocalTime() {
      return SDF_TIME_FORMAT_ISO8601.format(new Date());
   }

   public static String getModelName() {
      return getDeviceName();
   }

   public static String getOSType() {
      return OSType;
   }

   public static String getOSVersion() {
      return Build.VERSION.RELEASE;
   }

   /**
    * Builds a new value on each call and stores none. The result is 32 upper-case hex digits, the
    * MD5 of a random UUID string, and the context is not read.
    */
   public static String getSessionId(Context context) {
      String sessionid = "";
      try {
         sessionid = makeMD5(java.util.UUID.randomUUID().toString()).toUpperCase();
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException("Can't make SessionId");
      }
      return sessionid;
   }

   public static String getTimezone() {
      return SDF_TIMEZONE.format(new Date());
   }

   /**
    * Reads MOCAA_UUID from the default shared preferences and only generates a new ID when the
    * stored one is empty. commit writes to disk synchronously, which is why initialize calls this
    * on its worker thread. The static cache is updated in both cases.
    */
   public static String getUUID(Context context) {
      SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
      String uuid = prefs.getString("MOCAA_UUID", "");

      if (TextUtils.isEmpty(uuid)) {
         uuid = getUUID4(context);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString("MOCAA_UUID", uuid);
         editor.commit();
      }

      UUID = uuid;

      return uuid;
   }

   private static String getUUID4(Context context) {
      String uuid = "";
      try {
         uuid = makeMD5(java.util.UUID.randomUUID().toString()).toUpperCase();
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException("Can't make UUID");
      }
      return uuid;
   }

   /**
    * A fresh single-thread executor runs one task. getUUID sets the static UUID just before the
    * equality check, so the advertising lookup proceeds whenever no other thread changed the cache
    * in between. Tasks.await blocks this worker until the AsyncTask posts its result; await is not
    * allowed on the main thread. Any exception is logged as a warning, and the finally block calls
    * the callback on this worker thread in every outcome.
    */
   static void initialize(final Context context, final ResultCallback resultCallback) {
      ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.execute(new Runnable() {
         @Override
         public void run() {
            try {
               String uuid = getUUID(context);

               if (UUID.equals(uuid)) {
                  AdvertisingId = Tasks.await(requestAdvertisingIdInfo(context));
               } else {
                  throw new RuntimeException("MocaaDevice can not initialize!");
               }
            } catch (Exception ex) {
               MocaaLog.logWarn(TAG, ex.getMessage());
            } finally {
               if (resultCallback != null) {
                  resultCallback.onResult();
               }
            }
         }
      });
      // The worker ends once the lookup has run.
      executor.shutdown();
   }

   /**
    * Hashes the string's bytes in the platform default charset. Each digest byte becomes two
    * lower-case hex digits by adding 0x100 and dropping the leading "1", so 0x0a gives "10a" and
    * then "0a". A 16-byte MD5 therefore yields 32 characters.
    */
   private static String makeMD5(String param) throws NoSuchAlgorithmException {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(param.getBytes());

      byte byteData[] = md.digest();

      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < byteData.length; i++) {
         sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
      }

      return sb.toString();
   }

   /**
    * Bridges an AsyncTask to a Play Services Task. The blocking ID lookup runs in doInBackground,
    * and onPostExecute completes the Task on the main thread. Every failure path ends in "" rather
    * than an exception, so Tasks.await in initialize always receives a non-null string.
    */
   private static Task<String> requestAdvertisingIdInfo(final Context context) {
      final TaskCompletionSource<String> taskSource = new TaskCompletionSource<String>();
      new AsyncTask<Void, Void, String>() {
         @Override
         protected String doInBackground(Void... voids) {
            AdvertisingIdClient.Info idInfo = null;

            try {
               idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            } catch (GooglePlayServicesNotAvailableException e) {
               e.printStackTrace();
               // GPS Not Available
            } catch (GooglePlayServicesRepairableException e) {
               e.printStackTrace();
               // GPS Not Available but user can resolve the issue
            } catch (Exception e) {
               e.printStackTrace();
            }

            String advertisingId = null;

            // getId is guarded separately so that a throw here leaves advertisingId null, which
            // onPostExecute turns into "".
            try {
               advertisingId = idInfo != null ? idInfo.getId() : "";
            } catch (Exception e) {
               e.printStackTrace();
            }

            return advertisingId;
         }

         @Override
         protected void onPostExecute(String AdId) {
            taskSource.setResult(AdId == null ? "" : AdId);
         }
      }.execute();

      return taskSource.getTask();
   }
}
