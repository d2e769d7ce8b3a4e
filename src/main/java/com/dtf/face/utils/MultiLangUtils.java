/*
 * Caches one JSON map of UI texts for the chosen language, loaded lazily from assets, and falls
 * back to a string resource for each key the map lacks. customerLanguage and resetLanMap drop the
 * cache, so the next getLanguageValue reloads it for the current language. All methods synchronize
 * on the class, so a reload and a lookup never interleave.
 */
package com.dtf.face.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dtf.face.ToygerConfig;
import com.dtf.face.log.RecordService;

import java.io.InputStream;
import java.util.Map;

/**
 * 多语言文案：assets/dtf_lang/{语言}.json，语言取业务方指定的，否则取系统语言。
 */
public class MultiLangUtils {
    private static JSONObject sLanMap;

    public static synchronized void preload(Context context) {
        String lan = ToygerConfig.getInstance().getCustomerLan();
        // The customer language wins when it is non-empty. For example, with none set on a zh_CN
        // device, dtf_lang/zh.json is read.
        if (TextUtils.isEmpty(lan)) {
            lan = MobileUtil.getSystemLanguageWithoutRegion();
        }
        try (InputStream in = context.getAssets().open("dtf_lang/" + lan + ".json")) {
            sLanMap = JSON.parseObject(in, JSONObject.class);
        } catch (Exception e) {
            // 没有该语言的文案，使用字符串资源
            sLanMap = new JSONObject();
        }
    }

    // Takes ext_params_key_languageFromApp as the customer language when it is a String.
    public static synchronized void customerLanguage(Map<String, Object> params, String from) {
        Object lan = params == null ? null : params.get("ext_params_key_languageFromApp");
        if (lan instanceof String) {
            ToygerConfig.getInstance().setCustomerLan((String) lan);
            sLanMap = null;
            RecordService.getInstance().recordEvent(2, "customerLanguage", "from", from, "lan", (String) lan);
        }
    }

    public static synchronized String getLanguageValue(Context context, String key, int resId) {
        if (sLanMap == null) {
            preload(context);
        }
        // preload always assigns sLanMap, either parsed or empty, so it is non-null here.
        String value = sLanMap.getString(key);
        return value != null ? value : context.getString(resId);
    }

    public static synchronized void resetLanMap() {
        sLanMap = null;
    }
}
