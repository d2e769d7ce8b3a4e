/*
 * Checks by name whether classes the SDK needs can be loaded, with one list for initialisation and
 * one for the loading screens. Each check returns the first missing class name, or an empty string
 * when all are found.
 */
package com.dtf.face.utils;

/**
 * 检查混淆后类是否缺失，返回第一个缺失的类名，没有则返回""
 */
public class ProguardCheckUtil {

    public static String getInitClassCheckError() {
        return findMissingClass("com.alipay.zoloz.toyger.SgomInfoManager", "com.dtf.face.ToygerConfig",
                "com.dtf.face.log.RecordService", "com.alibaba.fastjson.JSONObject");
    }

    public static String getClassFoundError() {
        return findMissingClass("com.dtf.face.ui.FaceLoadingActivity", "com.dtf.face.ui.PortFaceLoadingActivity",
                "com.dtf.face.ui.LandFaceLoadingActivity", "com.dtf.face.ui.PortOpaqueFaceLoadingActivity",
                "com.dtf.face.ui.LandOpaqueFaceLoadingActivity");
    }

    public static String findMissingClass(String... classNames) {
        for (String className : classNames) {
            try {
                // Class.forName also initialises the class. Only ClassNotFoundException is caught,
                // so other linkage or initialiser errors reach the caller.
                Class.forName(className);
            } catch (ClassNotFoundException e) {
                return className;
            }
        }
        return "";
    }
}
