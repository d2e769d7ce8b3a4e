/*
 * Stores strings in one private SharedPreferences file held in a static field; init must run
 * before putString, while getString returns the default until then.
 */
package com.dtf.face.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalPreferencesUtil {
    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences("dtf_local_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return sPreferences == null ? defValue : sPreferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        sPreferences.edit().putString(key, value).apply();
    }
}
