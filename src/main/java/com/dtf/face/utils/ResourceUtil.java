/*
 * Holds a caller-supplied map from resource names to ids. getResId needs setResourceMap to have
 * run first and needs the name to be present, because unboxing a missing entry throws.
 */
package com.dtf.face.utils;

import java.util.Map;

/**
 * 业务方资源名到资源id的映射
 */
public class ResourceUtil {
    private static Map<String, Integer> sResourceMap;

    public static void setResourceMap(Map<String, Integer> resourceMap) {
        sResourceMap = resourceMap;
    }

    public static int getResId(String name) {
        return sResourceMap.get(name);
    }

    public static void release() {
        sResourceMap = null;
    }
}
