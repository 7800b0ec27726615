/*
 * Static helpers that read package and device data from a Context: the installed APK path, the
 * app's private data directory, and a device identifier chosen from a chain of fallbacks. No
 * method keeps state, so calls may come in any order.
 */
package com.aldanix.light;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class NativeUtils {

    /**
     * 获取apk路径
     *
     * @return
     */
    public static String getApkFilePath(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            // Looks up the app's own package with flags 0; sourceDir is the path of its installed
            // APK. A missing package prints its trace and returns null, so callers must handle
            // null.
            ApplicationInfo info = manager.getApplicationInfo(
                    context.getPackageName(), 0);
            return info.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getAppDataDir(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    public static String getDeviceUid(Context context) {
        // Each source below runs only while deviceId is still null: telephony ID, then ANDROID_ID,
        // then hardware serial, then a hash of build values, so the result is never null.
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Q and above use getImei and M to P use getDeviceId, each only with
                // READ_PHONE_STATE granted; Lollipop to L-MR1 call getDeviceId unchecked. Below
                // Lollipop no telephony ID is read, and any exception is swallowed, leaving null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        deviceId = tm.getImei();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        deviceId = tm.getDeviceId();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    deviceId = tm.getDeviceId();
                }
            }
        } catch (Exception e) {
        }
        if (deviceId == null) {
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // One specific ANDROID_ID value is rejected. A null ANDROID_ID also passes this test,
            // leaving deviceId null, so the serial step runs.
            if (!"9774d56d682e549c".equals(androidID)) {
                deviceId = androidID;
            }
        }
        if (null == deviceId) {
            try {
                // From O the serial needs READ_PHONE_STATE; older releases read Build.SERIAL. A
                // SecurityException leaves deviceId null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        deviceId = Build.getSerial();
                    }
                } else {
                    deviceId = Build.SERIAL;
                }
            } catch (SecurityException ignored) {
            }
        }
        if (null == deviceId) {
            // Joins seven build strings and returns their hashCode as decimal text, so a hash of
            // -12345 becomes "-12345"; devices with identical build values share this ID.
            String deviceInfo = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MODEL + Build.PRODUCT + Build.MANUFACTURER;
            deviceId = String.valueOf(deviceInfo.hashCode());
        }
        return deviceId;
    }
}
