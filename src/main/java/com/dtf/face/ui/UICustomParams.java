/*
 * Process-wide UI settings read by the loading screen. A null FACE_PROGRESS_COLOR and an empty
 * TOP_TIP_TEXT select the default color and tip, and values stay until changed.
 */
package com.dtf.face.ui;

/**
 * 业务方通过verify的config定制的界面参数
 */
public class UICustomParams {
    public static String OCR_BOTTOM_COLOR = null;
    public static String FACE_PROGRESS_COLOR = null;
    public static String TOP_TIP_TEXT = "";
    public static boolean OPEN_WEBVIEW_RENDER = false;
    public static boolean NEED_DEFAULT_PERMISSION_TOAST = false;
    public static long NEED_DEFAULT_PERMISSION_TOAST_DURATION = 2000;
    public static boolean NEED_FACE_NOTICE = false;
    public static boolean APPLY_WAVE_LOADING = true;
    // L, M or S
    public static String FACE_CIRCLE_SIZE = "M";
}
