/*
 * Stand-in for the face algorithm library's FaceDataFrameInfo: only the two static fields that the
 * SDK sets.
 */
package com.alipay.zoloz.toyger.blob;

public class FaceDataFrameInfo {
    public static String info_cache;
    public static boolean info_got;
}
