/*
 * Returns the default locale's language code, without its region.
 */
package com.dtf.face.utils;

import java.util.Locale;

public class MobileUtil {
    // e.g. "zh" for zh_CN
    public static String getSystemLanguageWithoutRegion() {
        return Locale.getDefault().getLanguage();
    }
}
