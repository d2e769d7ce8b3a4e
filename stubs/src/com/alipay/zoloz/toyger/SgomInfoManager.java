/*
 * Stand-in for the device-security library's SgomInfoManager, which no package registry serves.
 * It gives a device token hashed from the device id and the package name, a fixed version and
 * channel, and reports updates through the IReport that the SDK hands in.
 */
package com.alipay.zoloz.toyger;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

public class SgomInfoManager {
    private static IReport sReport;

    public interface IReport {
        void onReport(String event, String appendInfo, Throwable throwable, String... args);

        void onException(Throwable throwable);
    }

    public static void setContext(Context context, IReport report) {
        sReport = report;
    }

    // Returns the library version.
    public static String initEnv() {
        return "1.0.0-standin";
    }

    public static String getTokenResult(Context context) {
        if (context == null) {
            return "";
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((deviceId + "|" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash));
        } catch (Exception e) {
            if (sReport != null) {
                sReport.onException(e);
            }
            return "";
        }
    }

    public static String getDeepSecVersion() {
        return "1.0.0-standin";
    }

    public static String getSecChannel() {
        return "standin";
    }

    public static void updateSgomInfo(int key, Map<String, Object> info) {
        if (sReport != null) {
            sReport.onReport("updateSgomInfo", null, null, "key", String.valueOf(key));
        }
    }

    public static void release() {
        sReport = null;
    }
}
