/*
 * Wraps the liveness verification SDK behind static setup calls and one instance per verification
 * run. init stores the application context, configures networking and logging, and sets a shared
 * initialized flag only when class and SDK checks pass. getMetaInfo runs a one-time delayed setup
 * that requests a device token, then builds a JSON description of the device for the server.
 * verify checks its preconditions, turns the config map into static UI and timeout settings,
 * registers a result callback, and starts a loading activity. sendResponse maps the SDK's string
 * codes to numeric result codes, logs a final event, calls the caller's callback and releases the
 * shared SDK state.
 */
package com.dratelix.livenessverify.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.dratelix.livenessverify.antdigitalfacadeverify.R;
import com.dtf.face.ToygerConfig;
import com.dtf.face.ToygerResponse;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;
import com.dtf.face.network.model.NetworkEnv;
import com.dtf.face.request.VerifyTask;
import com.dtf.face.thread.ThreadControl;
import com.dtf.face.ui.LandFaceLoadingActivity;
import com.dtf.face.ui.LandOpaqueFaceLoadingActivity;
import com.dtf.face.ui.PortFaceLoadingActivity;
import com.dtf.face.ui.PortOpaqueFaceLoadingActivity;
import com.dtf.face.ui.UICustomParams;
import com.dtf.face.ui.ZimActivityLifeCircle;
import com.dtf.face.utils.LocalPreferencesUtil;
import com.dtf.face.utils.MobileUtil;
import com.dtf.face.utils.ModelDownloadUtil;
import com.dtf.face.utils.MultiLangUtils;
import com.dtf.face.utils.ProguardCheckUtil;
import com.dtf.face.utils.ResourceUtil;
import com.dtf.face.verify.IVerifyResultCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * dt Facade是zimSDK的外观接口类，也是最外层的封装，方便使用者调用，不用去关心各个类的工作流程和细节。
 */
public class DTFacade {
    /**
     * Application context taken from the constructor argument; verify answers Z1035 and stops when
     * it is null.
     */
    private Context ctx;
    /**
     * Set at the start of verify and cleared at the end of sendResponse, so a later sendResponse
     * on this instance reaches no callback until verify runs again.
     */
    private IDTCallback zimCallback = null; // 业务方传过来的回调
    private long flowStartTime = 0; // 业务方调用verify的时间戳

    /**
     * Static, so one successful init covers every instance; verify refuses with Z1036 while it is
     * false.
     */
    private static boolean isInited = false;
	
    /**
     * Set on the first delayInit that has a context, and never reset in this class.
     */
    private static boolean sDelayInited = false;

    /**
     * Static token shared by getMetaInfo and verify; written both synchronously and from the token
     * request callbacks, where an error stores an empty string.
     */
    private static String deviceToken;

    /**
     * 建议在Application的OnCreate方法中调用该方法, 多次调用不影响。
     * <p>
     * initConfig支持的键如下，若有其它键值对则忽略
     *
     * @param appContext : application context
     * @param initConfig : 网络环境配置isIPv6: Boolean值
     */
    public static int init(Context appContext, Map<String, Object> initConfig) {

        // Return codes: -1 for a null context, -3 for a class check error, -2 for an SDK
        // validation error, 0 for success or when init already succeeded.
        if (appContext == null) {
            return -1;
        }

        // Only the application context is stored, so an Activity passed in is not held by the
        // shared config.
        final Context context = appContext.getApplicationContext();

        ToygerConfig.getInstance().setContext(context);

        LocalPreferencesUtil.init(context);

        // The context and preferences above are refreshed on every call, even after a successful
        // init; the rest runs only until init succeeds once.
        if (isInited) {
            return 0;
        }
        ToygerConfig.getInstance().setProduct("ant");

        // 默认true
        boolean isIPv6 = true;
        // Only a real Boolean overrides the default, so a value such as the String "false" leaves
        // IPv6 on.
        if (null != initConfig) {
            if (initConfig.containsKey("isIPv6")) {
                Object ipv6 = initConfig.get("isIPv6");
                if (ipv6 instanceof Boolean) {
                    isIPv6 = (Boolean) ipv6;
                }
            }
        }

        DTFacadeExt.initNetwork(isIPv6);

        DTFacadeExt.initNetworkProxy(context);

        String host = context.getPackageName();

        ToygerConfig.getInstance().setProduct("ant");

        // Logging is set up with the package name before the checks below, so even a failing init
        // has logging ready.
        RecordService.getInstance().initSDK(context, host);
        RecordService.getInstance().reportLogs();

        // isInited stays false on either failure, so the next call repeats the network and logging
        // setup and both checks.
        String proguardError = ProguardCheckUtil.getInitClassCheckError();
        if (!TextUtils.isEmpty(proguardError)) {
            return -3;
        }

        String validateError = DTFacadeExt.validateSdk();
        if (!TextUtils.isEmpty(validateError)) {
            return -2;
        }

        isInited = true;

        return 0;
    }

    private static void initSgomInfo(Context context) {
        // Bridges reports from the security component into RecordService, recording each event
        // with level 4 and each exception directly.
        SgomInfoManager.setContext(context, new SgomInfoManager.IReport() {
            @Override
            public void onReport(String event, String appendInfo, Throwable throwable, String... args) {
                // With a throwable, the extra info and the stack trace are appended to the
                // arguments; for example, args ["a", "b"] with empty appendInfo become ["a", "b",
                // "errMsg", trace].
                if (throwable != null) {
                    List<String> argList = new ArrayList<String>();
                    if (args != null && args.length > 0) {
                        argList = new ArrayList<String>(Arrays.asList(args));
                    }
                    argList.add(TextUtils.isEmpty(appendInfo) ? "errMsg" : appendInfo);
                    argList.add(RecordService.getStackTraceString(throwable));
                    args = argList.toArray(new String[0]);
                }
                RecordService.getInstance().recordEvent(4, event, args);
            }

            @Override
            public void onException(Throwable throwable) {
                RecordService.getInstance().recordException(throwable);
            }
        });
        // Called here after the reporter is registered, so problems during environment setup are
        // reported through it.
        SgomInfoManager.initEnv();
    }

    /**
     * Returns true only when this setup has already run; the first call does the work and returns
     * false. The flag is set before any work so that getMetaInfo, called from the token callbacks,
     * re-enters here and returns at once instead of starting the setup again. A null context
     * leaves the setup to the next call that has one.
     */
    private static boolean delayInit(final Context ctx) {
        if (sDelayInited || null == ctx) {
            return sDelayInited;
        }
        sDelayInited = true;
        initSgomInfo(ctx);
        // 初始化安全设备
        deviceToken = DTFacadeExt.initApdid(ctx, new APICallback<String>() {
            @Override
            public void onSuccess(String data) {
                deviceToken = data;
                getMetaInfo(ctx, null);
            }

            @Override
            public void onError(String code, String message, String originCode) {
                deviceToken = "";
                getMetaInfo(ctx, null);
            }
        });

        NetworkEnv env = ToygerConfig.getInstance().getNetworkEnv();
        // IPv6 defaults to true when no network environment has been stored yet.
        boolean isIPv6 = null != env ? env.isIPv6 : true;
        DTFacadeFaceExt.initOthers(ctx, isIPv6);

        MultiLangUtils.preload(ctx);

        return false;
    }

    /**
     * MetaInfo采集的是设备相关信息，可在init、verify前调用。
     *
     * @param context 上下文
     * @param params  初始化配置，不需要时传入null
     */
    public static String getMetaInfo(Context context, Map<String, Object> params) {
        // An uninitialized SDK is initialized here, with params used as the init config, so the
        // caller may skip init.
        if (null != context && !isInited) {
            init(context, params);
        }
        // A null context passes through as null, which delayInit ignores, leaving its setup for a
        // later call.
        if (null != context) {
            context = context.getApplicationContext();
        }
        // 初始化安全设备
        delayInit(context);
        JSONObject json = new JSONObject();

        // When no token has arrived from the request callbacks, the token is read directly from
        // the security component.
        if (TextUtils.isEmpty(deviceToken)) {
            deviceToken = SgomInfoManager.getTokenResult(context);
        }

        json.put("apdidToken", deviceToken);
        json.put("appName", null == context ? "" : context.getPackageName());
        String versionName = "";
        // Any failure here, including a null context, is swallowed and leaves appVersion as an
        // empty string.
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e) {
        }
        json.put("appVersion", versionName);
        json.put("deviceModel", Build.MODEL);
        json.put("deviceType", "android");
        json.put("osVersion", Build.VERSION.RELEASE);
        json.put("bioMetaInfo", "7.1.5:393216,0");
        json.put("zimVer", "1.0.0");
        json.put("sdkVersion", "2.3.50");
        // The null check keeps a null context from reaching getPackageManager; NFC is then
        // reported as "N".
        json.put("nfcSupport", null != context && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC) ? "Y" : "N");
        json.put("sessionId", RecordService.getInstance().getSessionId());
        try {
            json.put("voiceSdkVersion", "1.0.0");
        } catch (Throwable throwable) {
            RecordService.getInstance().recordException(throwable);
        }
        // The security version returned by initEnv decides whether any security fields are added;
        // deepSecVersion and securityChannel are written only when it and their own values are
        // non-empty.
        String secVersion = SgomInfoManager.initEnv();
        if (!TextUtils.isEmpty(secVersion)) {
            json.put("securityVersion", secVersion);
            if (!TextUtils.isEmpty(SgomInfoManager.getDeepSecVersion())) {
                json.put("deepSecVersion", SgomInfoManager.getDeepSecVersion());
            }
            String secChannel = SgomInfoManager.getSecChannel();
            if (!TextUtils.isEmpty(secChannel)) {
                json.put("securityChannel", secChannel);
            }
        }

        String guardVersion = DTFacadeFaceExt.getFaceGuardVersion();
        if (!TextUtils.isEmpty(guardVersion)) {
            json.put("guardVersion", guardVersion);
        }

        String guardToken = ToygerConfig.getInstance().getGuardToken();
        if (!TextUtils.isEmpty(guardToken)) {
            json.put("guardToken", guardToken);
        }
        // The JSON is stored in the shared config and read back, so the returned string is
        // whatever that config holds after the store.
        String jsonStr = json.toJSONString();
        ToygerConfig.getInstance().setMetaInfo(jsonStr);
        return ToygerConfig.getInstance().getMetaInfo();
    }

    /**
     * 预加载接口
     */
    public static void preload(Context context, Map<String, Object> preloadConfig,
                               APICallback<String> callback) {
        // A null context is reported through onError with the code "NULL-PARAMS" and the current
        // session id as the message.
        if (context == null) {
            if (callback != null) {
                callback.onError("NULL-PARAMS", RecordService.getInstance().getSessionId(), null);
            }
            return;
        }

        // Sets the same shared context and preferences as init, so preloading works without a
        // prior init.
        ToygerConfig.getInstance().setContext(context.getApplicationContext());

        LocalPreferencesUtil.init(context);

        Object faceModelUrl = null;
        Object qualityModelUrl = null;
        Object mouthModelUrl = null;

        // Each URL key becomes a list of at most one entry and only when its value is a String;
        // for example, a non-String "modelURL" leaves the face model list empty.
        if (null != preloadConfig) {
            faceModelUrl = preloadConfig.get("modelURL");
        }
        ArrayList<String> faceModelUrls = new ArrayList<String>();
        if ((null != faceModelUrl) && (faceModelUrl instanceof String)) {
            faceModelUrls.add((String) faceModelUrl);
        }

        if (null != preloadConfig) {
            qualityModelUrl = preloadConfig.get("qualityModelURL");
        }
        ArrayList<String> qualityModelUrls = new ArrayList<String>();
        if ((null != qualityModelUrl) && (qualityModelUrl instanceof String)) {
            qualityModelUrls.add((String) qualityModelUrl);
        }
        if (null != preloadConfig) {
            mouthModelUrl = preloadConfig.get("mouthModelURL");
        }

        ArrayList<String> mouthModelUrls = new ArrayList<String>();
        if ((null != mouthModelUrl) && (mouthModelUrl instanceof String)) {
            mouthModelUrls.add((String) mouthModelUrl);
        }

        // Downloading is asynchronous; the callback receives the outcome, while the language
        // preload below runs right away.
        ModelDownloadUtil.checkAndDownloadModelAsync(context, faceModelUrls, qualityModelUrls, mouthModelUrls, true, callback);
        // preloadConfig may be null here; the "preload" tag tells MultiLangUtils which entry point
        // set the language.
        MultiLangUtils.customerLanguage(preloadConfig, "preload");
        MultiLangUtils.preload(context);
    }

    /**
     * verify 之前更新启动上下文
     */
    public void updateContext(Context appContext) {
        // verify launches its activity from this start context when set, falling back to the
        // application context; failures while storing it are swallowed.
        try {
            ToygerConfig.getInstance().setStartContext(appContext);
        } catch (Throwable e) {
        }
    }

    /**
     * 启动Zim Activity
     *
     * @param zimId                  zim ID
     * @param enableMPVerifyCallback 是否需要支持服务端多因子流程的回调。 true表示支持
     *                               false表示不支持
     * @param config                 扩展配置
     * @param callback               结果回调到业务方
     */
    public void verify(String zimId,
                       boolean enableMPVerifyCallback,
                       HashMap<String, String> config,
                       IDTCallback callback) {

        // Stored before any check, so every early sendResponse below reaches the caller's
        // callback.
        this.zimCallback = callback;
        // Application Context
        if (this.ctx == null) {
            // Each early return answers through sendResponse, which also releases the shared SDK
            // state.
            sendResponse(zimId, "Z1035");
            return;
        }

        ToygerConfig.getInstance().setProduct("ant");
        RecordService.getInstance().reportLogs();

        RecordService.getInstance().resetLogFilePath(ctx);

        RecordService.getInstance().init(ctx, zimId);
        RecordService.getInstance().recordEvent(2, "zimstart", "zimId", zimId, "callbackIsNotNull",
                String.valueOf(callback != null));

        // Only one verification UI may run at a time: the new request is answered with Z1024, and
        // the running activity is finished and its work state reset.
        if (ZimActivityLifeCircle.getInstance().hasVerifyActivity()) {
            sendResponse(zimId, "Z1024");
            ZimActivityLifeCircle.getInstance().finishActivity();
            DTFacadeFaceExt.initWorkState();
            return;
        }
        // Each group sits in its own try, so a missing resource loses only the rest of its group;
        // ResourceUtil receives whatever entries were added.
        HashMap<String, Integer> resourceMap = new HashMap<>();
        try {
            resourceMap.put("toyger_circle_progress_foreground", R.color.dtf_ant_toyger_circle_progress_foreground);
        } catch (Throwable e) {
            RecordService.getInstance().recordEvent(2, "resourceEx", "errMsg", Log.getStackTraceString(e));
        }
        try {
            resourceMap.put("dtf_audio_on", R.mipmap.dtf_ant_audio_on);
        } catch (Throwable e) {
            RecordService.getInstance().recordEvent(2, "resourceEx", "errMsg", Log.getStackTraceString(e));
        }
        try {
            resourceMap.put("comm_stage_icon", R.mipmap.dtf_ant_comm_stage_icon);
            resourceMap.put("comm_stage_finish_icon", R.mipmap.dtf_ant_comm_stage_finish_icon);
            resourceMap.put("dtf_ocr_icon_notice", R.mipmap.dtf_ant_dtf_ocr_icon_notice);
            resourceMap.put("ocr_take_photo_confirm", R.mipmap.dtf_ant_ocr_take_photo_confirm);
            resourceMap.put("dtf_ocr_theme", R.color.dtf_ant_ocr_theme);
            resourceMap.put("dtf_ocr_notice_bg", R.color.dtf_ant_ocr_notice_bg);
        } catch (Throwable e) {
            RecordService.getInstance().recordEvent(2, "resourceEx", "errMsg", Log.getStackTraceString(e));
        }
        try {
            resourceMap.put("dtf_color_signal", R.color.dtf_ant_color_signal);
            resourceMap.put("dtf_color_signal_gray", R.color.dtf_ant_color_signal_gray);
            resourceMap.put("dtf_color_reading_signal_gray", R.color.dtf_ant_color_reading_signal_gray);
            resourceMap.put("dtf_color_nfc_main_color", R.color.dtf_ant_color_nfc_main_color);
            resourceMap.put("dtf_read_success", R.mipmap.dtf_ant_read_success);
            resourceMap.put("dtf_read_error", R.mipmap.dtf_ant_read_error);
            resourceMap.put("dtf_finger", R.mipmap.dtf_ant_finger);
            resourceMap.put("dtf_idcard", R.mipmap.dtf_ant_digital_idcard);
            resourceMap.put("dtf_nfc_reading_bg", R.mipmap.dtf_ant_nfc_reading_bg);
        } catch (Throwable e) {
            RecordService.getInstance().recordEvent(2, "resourceEx", "errMsg", Log.getStackTraceString(e));
        }
        ResourceUtil.setResourceMap(resourceMap);

        // 检查混淆类文件缺失异常
        String classCheckResult = ProguardCheckUtil.getClassFoundError();
        // The project's own class check runs only when the first check finds nothing, so at most
        // one error text is logged.
        if (TextUtils.isEmpty(classCheckResult)) {
            classCheckResult = DTFacadeExt.checkClass();
        }
        if (!TextUtils.isEmpty(classCheckResult)) {
            RecordService.getInstance().recordEvent(2, "proguardCheck",
                    "classNotFoundException", classCheckResult);
            sendResponse(zimId, "Z1056");
            return;
        }

        // SDK合法性校验
        String validateResult = DTFacadeExt.validateSdk();
        // The validation text itself is returned as the result code, unlike the fixed codes of the
        // other checks.
        if (!TextUtils.isEmpty(validateResult)) {
            sendResponse(zimId, validateResult);
            return;
        }

        // Checked after class and SDK validation, so an SDK that fails those answers with their
        // codes even if init never ran.
        if (!isInited) {
            sendResponse(zimId, "Z1036");
            return;
        }

        // A null or empty zimId is rejected before any session state is written.
        if (zimId == null || zimId.isEmpty()) {
            sendResponse(zimId, "Z1037");
            return;
        }

        // Re-registers the security reporter on every verify, because the end of each run calls
        // SgomInfoManager.release.
        initSgomInfo(ctx);

        // 初始化安全设备
        if (delayInit(ctx) || TextUtils.isEmpty(deviceToken)) {
            // On its first run delayInit has already started a token request and returns false, so
            // a second request is made here only when the setup ran in an earlier call or the
            // token is still empty.
            deviceToken = DTFacadeExt.initApdid(ctx, new APICallback<String>() {
                @Override
                public void onSuccess(String data) {
                    deviceToken = data;
                    getMetaInfo(ctx, null);
                }

                @Override
                public void onError(String code, String message, String originCode) {
                    deviceToken = "";
                    getMetaInfo(ctx, null);
                }
            });
        }

        // These setup calls run after the token request starts, so they do not wait for the token;
        // getMetaInfo below reads whatever token is stored by then.
        DTFacadeExt.verifyInit();

        DTFacadeFaceExt.init();
        DTFacadeElemeExt.init();

        DTFacadeExt.initNetworkProxy(ctx);

        DTFacadeFaceExt.initWorkState();

        // The zimId is stored in a static field of the frame info, shared with the capture code.
        FaceDataFrameInfo.info_cache = zimId;

        // Built as alternating key and value entries; for example, with token "t" and ABI
        // "arm64-v8a" it starts ["status", "true", "token", "t", "archABI", "arm64-v8a"].
        List<String> sessionParams = new ArrayList<>();
        sessionParams.add("status");
        if (TextUtils.isEmpty(deviceToken)) {
            sessionParams.add("false");
        } else {
            sessionParams.add("true");
        }
        sessionParams.add("token");
        sessionParams.add(TextUtils.isEmpty(deviceToken) ? "NULL" : deviceToken);

        sessionParams.add("archABI");
        sessionParams.add(Build.CPU_ABI);

        // Every config entry is logged as a key and value, with an empty or null value logged as
        // "NULL".
        if (config != null) {
            for (String key : config.keySet()) {
                sessionParams.add(key);
                String value = config.get(key);
                if (TextUtils.isEmpty(value)) {
                    sessionParams.add("NULL");
                } else {
                    sessionParams.add(value);
                }
            }
        }

        RecordService.getInstance().recordEvent(2, "verifyGetSession",
                sessionParams.toArray(new String[0]));

        // 新session，则需要重新设置
        ToygerConfig.getInstance().setAndroidClientProtocol(null);
        // The protocol from any earlier session is cleared first, so the new zimId starts without
        // it.
        ToygerConfig.getInstance().setZimId(zimId);
        ToygerConfig.getInstance().setContext(ctx);

        SgomInfoManager.updateSgomInfo(1544293176, null);

        // 需要多因子流程的信息回调到业务方
        FaceDataFrameInfo.info_got = false;
        // FaceDataFrameInfo.info_got is reset above so the new session starts without a value from
        // the previous one.
        ToygerConfig.getInstance().setUseMsgBox(enableMPVerifyCallback);

        // UICustomParams holds static values; a key missing from a non-null config keeps the
        // previous run's value for the colors and top tip text, while the other keys below reset
        // to defaults.
        if (config != null) {
            if (config.containsKey("ext_params_key_ocr_bottom_button_color")) {
                String hexStr = config.get("ext_params_key_ocr_bottom_button_color");
                // A color is kept only when Color.parseColor accepts it; for example, "#FF0000" is
                // stored, while "#12" throws and clears the setting.
                if (!TextUtils.isEmpty(hexStr)) {
                    try {
                        Color.parseColor(hexStr);
                        UICustomParams.OCR_BOTTOM_COLOR = hexStr;
                    } catch (Exception e) {
                        UICustomParams.OCR_BOTTOM_COLOR = null;
                    }
                } else {
                    UICustomParams.OCR_BOTTOM_COLOR = null;
                }
            }

            if (config.containsKey("ext_params_key_face_progress_color")) {
                String hexStr = config.get("ext_params_key_face_progress_color");
                if (!TextUtils.isEmpty(hexStr)) {
                    try {
                        Color.parseColor(hexStr);
                        UICustomParams.FACE_PROGRESS_COLOR = hexStr;
                    } catch (Exception e) {
                        UICustomParams.FACE_PROGRESS_COLOR = null;
                    }
                } else {
                    UICustomParams.FACE_PROGRESS_COLOR = null;
                }
            }

            // 指定顶部引导文案
            if (config.containsKey("ext_params_key_top_tip_index")) {
                String index = config.get("ext_params_key_top_tip_index");
                // Only the one index value changes the top tip text; any other value leaves it as
                // it was.
                if (!TextUtils.isEmpty(index) && index != null &&
                        "ext_params_key_tip_index_tt".equals(index)) {
                    UICustomParams.TOP_TIP_TEXT =
                            MultiLangUtils.getLanguageValue(ToygerConfig.getInstance().getStartContext(),
                                    "scanCompare", R.string.dtf_tantan_top_tip_text);
                }
            }
            // 是否使用Webview加载人脸云图
            if (config.containsKey("ext_params_key_open_webview_render")) {
                // Any value other than the exact string "true", including null, turns web
                // rendering off.
                String value = config.get("ext_params_key_open_webview_render");
                if ("true".equals(value)) {
                    UICustomParams.OPEN_WEBVIEW_RENDER = true;
                } else {
                    UICustomParams.OPEN_WEBVIEW_RENDER = false;
                }
            } else {
                UICustomParams.OPEN_WEBVIEW_RENDER = false;
            }

            if (config.containsKey("params_key_need_permission_toast")) {
                // The duration is reset to 2000 ms whenever the key is present, so a missing or
                // unparsable duration falls back to 2000; for example, "1500" gives 1500 ms.
                UICustomParams.NEED_DEFAULT_PERMISSION_TOAST_DURATION = 2000;
                String value = config.get("params_key_need_permission_toast");
                if ("true".equals(value)) {
                    // 权限不足toast显示间隔
                    try {
                        String duration = config.get("params_key_need_permission_toast_duration");
                        if (!TextUtils.isEmpty(duration)) {
                            UICustomParams.NEED_DEFAULT_PERMISSION_TOAST_DURATION = Long.parseLong(duration);
                        }
                    } catch (Throwable throwable) {
                        RecordService.getInstance().recordException(throwable);
                    }
                    UICustomParams.NEED_DEFAULT_PERMISSION_TOAST = true;
                } else {
                    UICustomParams.NEED_DEFAULT_PERMISSION_TOAST = false;
                }
            } else {
                UICustomParams.NEED_DEFAULT_PERMISSION_TOAST = false;
            }

            if (config.containsKey("params_key_need_face_notice")) {
                UICustomParams.NEED_FACE_NOTICE = "true".equals(config.get("params_key_need_face_notice"));
            } else {
                UICustomParams.NEED_FACE_NOTICE = false;
            }

            // The key closes the animation, so "true" sets APPLY_WAVE_LOADING to false and any
            // other value keeps it on.
            if (config.containsKey("ext_params_key_wave_animate_close")) {
                UICustomParams.APPLY_WAVE_LOADING =
                        !"true".equals(config.get("ext_params_key_wave_animate_close"));
            } else {
                UICustomParams.APPLY_WAVE_LOADING = true;
            }

            // Only "L", "M" and "S" are accepted; null or any other value, for example "XL",
            // becomes "M".
            if (config.containsKey("ext_params_key_face_circle_size")) {
                String circleSizeStr = config.get("ext_params_key_face_circle_size");
                if (circleSizeStr == null) {
                    UICustomParams.FACE_CIRCLE_SIZE = "M";
                } else {
                    switch (circleSizeStr) {
                        case "L":
                        case "M":
                        case "S":
                            UICustomParams.FACE_CIRCLE_SIZE = circleSizeStr;
                            break;
                        default:
                            UICustomParams.FACE_CIRCLE_SIZE = "M";
                    }
                }
            } else {
                UICustomParams.FACE_CIRCLE_SIZE = "M";
            }

            int timeoutForInit = 20;
            if (config.containsKey("ext_params_key_timeout_for_init")) {
                String timeoutForInitStr = config.get("ext_params_key_timeout_for_init");
                try {
                    // Values below 1 are raised to 1, for example "0" or "-5" give 1; a non-number
                    // or null throws NumberFormatException and leaves 20 seconds.
                    timeoutForInit = Math.max(1, Integer.parseInt(timeoutForInitStr));
                } catch (NumberFormatException ignored) {
                }
                ToygerConfig.getInstance().setTimeoutForInit(timeoutForInit);
            } else {
                ToygerConfig.getInstance().setTimeoutForInit(20);
            }

            int timeoutForVerify = 20;
            if (config.containsKey("ext_params_key_timeout_for_verify")) {
                String timeoutForVerifyStr = config.get("ext_params_key_timeout_for_verify");
                try {
                    timeoutForVerify = Math.max(1, Integer.parseInt(timeoutForVerifyStr));
                } catch (NumberFormatException ignored) {
                }
                ToygerConfig.getInstance().setTimeoutForVerify(timeoutForVerify);
            } else {
                ToygerConfig.getInstance().setTimeoutForVerify(20);
            }

            if (config.containsKey("ext_params_key_open_fullscreen")) {
                String fullScreen = config.get("ext_params_key_open_fullscreen");
                if ("false".equals(fullScreen)) {
                    ToygerConfig.getInstance().setEnableImmersive(true);
                }
            }

            // Only the language key is copied into a new map, so MultiLangUtils sees no other
            // config entries.
            if (config.containsKey("ext_params_key_languageFromApp")) {
                Map<String, Object> params = new HashMap<>();
                params.put("ext_params_key_languageFromApp",
                        config.get("ext_params_key_languageFromApp"));
                MultiLangUtils.customerLanguage(params, "verify");
            }

            // The flag is stored only when the key exists; Boolean.parseBoolean gives false for
            // anything but a case-insensitive "true".
            if (config.containsKey("ext_params_key_ok_http_opt")) {
                boolean useOkHttpOpt = false;
                try {
                    useOkHttpOpt = Boolean.parseBoolean(config.get("ext_params_key_ok_http_opt"));
                } catch (Throwable throwable) {
                    RecordService.getInstance().recordEvent(4, "errMsg",
                            Log.getStackTraceString(throwable));
                }
                ToygerConfig.getInstance().setOkHttpOpt(useOkHttpOpt);
            }

        } else {
            // With no config every listed UI value is reset and the language follows the system
            // language without region.
            UICustomParams.OCR_BOTTOM_COLOR = null;
            UICustomParams.FACE_PROGRESS_COLOR = null;
            // 恢复为默认引导文案
            UICustomParams.TOP_TIP_TEXT = "";
            // 不使用webView加载刷脸界面图片
            UICustomParams.OPEN_WEBVIEW_RENDER = false;
            // 相机不可用提示
            UICustomParams.NEED_DEFAULT_PERMISSION_TOAST = false;
            // 人脸框大小默认为中
            UICustomParams.FACE_CIRCLE_SIZE = "M";
            ToygerConfig.getInstance().setTimeoutForInit(20);
            ToygerConfig.getInstance().setTimeoutForVerify(20);
            ToygerConfig.getInstance().setCustomerLan(MobileUtil.getSystemLanguageWithoutRegion());
        }

        // Meta info is rebuilt after all the state above is set, so it carries this session's
        // token and session id.
        String metaInfo = getMetaInfo(ctx, null);

        // The start context may be an Activity supplied through the constructor or updateContext;
        // otherwise the application context launches the UI.
        Context context = ToygerConfig.getInstance().getStartContext();
        if (context == null) {
            context = ctx;
        }

        Intent intent = null;
        // Landscape is chosen only for the exact orientation value; any other value, a missing key
        // or a null config gives portrait.
        if (config != null &&
                config.containsKey("ext_params_key_screen_orientation") &&
                "ext_params_val_screen_land".equals(config.get("ext_params_key_screen_orientation"))) {
            // On API level 26 exactly, the opaque variant of each loading activity is used.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                intent = new Intent(context, LandOpaqueFaceLoadingActivity.class);
            } else {
                intent = new Intent(context, LandFaceLoadingActivity.class);
            }
            intent.putExtra("ext_params_key_screen_orientation",
                    config.get("ext_params_key_screen_orientation"));
            ToygerConfig.getInstance().setLand(true);
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                intent = new Intent(context, PortOpaqueFaceLoadingActivity.class);
            } else {
                intent = new Intent(context, PortFaceLoadingActivity.class);
            }
            ToygerConfig.getInstance().setLand(false);
        }
        intent.putExtra("toyger_meta_info", metaInfo);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("comeFrom", DTFacade.class.getName());
        ToygerConfig.getInstance().setResultCallBack(new IVerifyResultCallBack() {
            @Override
            public void sendResAndExit(final String errCode, final String errMsg) {
                // Results from a background thread are posted to the main thread, where the same
                // method runs again and calls sendResponse with the stored zimId.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    DTFacade.this.sendResponse(ToygerConfig.getInstance().getZimId(), errCode);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            sendResAndExit(errCode, errMsg);
                        }
                    });
                }
            }
        });
        // The callback, config and intent are handed over before the activity starts.
        DTFacadeFaceExt.initCallBack(this, config, intent);

        // Set just before launch, so sendResponse measures timeCost from the moment the UI starts.
        this.flowStartTime = System.currentTimeMillis();

        context.startActivity(intent);
    }

    /**
     * 指定返回结果到业务方。
     *
     * @param zimId zim ID
     * @param code  结束码
     */
    public void sendResponse(String zimId, String code) {
        // An empty or null code is treated as Z1000.
        if (TextUtils.isEmpty(code)) {
            code = "Z1000";
        }

        long timeOfVerify = System.currentTimeMillis() - this.flowStartTime;
        if (zimCallback != null) {
            // reason starts as the raw code and msg and id both carry the zimId; updateResult
            // fills in further fields before the code mapping.
            DTResponse response = new DTResponse();
            response.reason = code;
            response.msg = zimId;
            response.id = zimId;
            response.deviceToken = ToygerConfig.getInstance().getApdidDeviceToken();
            response.retMessageSub = ToygerConfig.getInstance().getRetMessageSub(code);

            DTFacadeFaceExt.updateResult(response, timeOfVerify, ToygerResponse.getInstance(), ToygerConfig.getInstance());

            // 根据zim本身的错误码映射成返回code
            if (code.equals("Z5120") || code.equals("Z6000")) {
                // Z5120 and Z6000 map to 1000, the only code here that is not an error.
                response.code = 1000;
            } else if (code.startsWith("VerifyError|") || code.equals("A7001")) {
                // For example, "VerifyError|Z1234" splits into two parts, so reason becomes
                // "Z1234"; "A7001" gives one part and keeps its reason; both get 2006.
                String[] errorArr = code.split("\\|");
                if (2 == errorArr.length) {
                    response.reason = errorArr[1];
                }
                response.code = 2006;
            } else if ("Z1025".equals(code) || "Z1026".equals(code) ||
                    "Z1027".equals(code) || "Z1011".equals(code) ||
                    "Z1012".equals(code) || "Z1028".equals(code) ||
                    "2002".equals(code) || "Z1040".equals(code) ||
                    "Z1042".equals(code) || "Z1043".equals(code) ||
                    "Z5116".equals(code) || "Z6002".equals(code)) {
                response.code = 2002;
            } else if ("Z1008".equals(code) || "Z1009".equals(code) ||
                    "Z1005".equals(code) || "Z1006".equals(code) ||
                    "Z1013".equals(code) || "Z1041".equals(code) ||
                    "Z1044".equals(code) || "Z3001".equals(code)) {
                response.code = 1003;
            } else if ("2003".equals(code)) {
                response.code = 2003;
            } else {
                // Every code not listed above, including Z1000, maps to 1001.
                response.code = 1001;
            }
            // The final event is logged as alternating key and value entries, like the session
            // event in verify.
            List<String> params = new ArrayList<>();
            params.add("code");
            params.add(String.valueOf(response.code));
            params.add("reason");
            params.add(response.reason);
            params.add("msg");
            params.add(response.msg);
            params.add("retMessageSub");
            params.add(response.retMessageSub);

            // When the face model is not in assets, its source is logged: a stored URL, else the
            // path of a valid local file, else the literal text "faceModelURL".
            if (!ModelDownloadUtil.hasAssetFaceModel(this.ctx)) {
                String faceModelLocalUrl = LocalPreferencesUtil.getString("faceModelURL", null);
                if (faceModelLocalUrl == null) {
                    File localFile = ModelDownloadUtil.chooseValidFaceModel(this.ctx);
                    if (localFile != null) {
                        faceModelLocalUrl = localFile.getAbsolutePath();
                    } else {
                        faceModelLocalUrl = "faceModelURL";
                    }
                }
                params.add("faceModelURL");
                params.add(faceModelLocalUrl);
            }

            AndroidClientConfig androidClientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
            // The mouth model source is logged only when the client config enables mouth liveness
            // and that model is not in assets, with the same fallbacks.
            boolean mouthLivenessSwitch = androidClientConfig != null && androidClientConfig.enableMouthLiveness();
            if (mouthLivenessSwitch && !ModelDownloadUtil.hasAssetMouthModel(this.ctx)) {
                String mouthModelLocalUrl = LocalPreferencesUtil.getString("mouthModelURL", null);
                if (mouthModelLocalUrl == null) {
                    File mouthModelLocalFile = ModelDownloadUtil.chooseValidMouthModel(this.ctx);
                    if (mouthModelLocalFile != null) {
                        mouthModelLocalUrl = mouthModelLocalFile.getAbsolutePath();
                    } else {
                        mouthModelLocalUrl = "mouthModelURL";
                    }
                }
                params.add("mouthModelURL");
                params.add(mouthModelLocalUrl);
            }

            params.add("encrypted");
            params.add(ToygerConfig.getInstance().isNeedEncryption() ? "1" : "0");
            params.add("timeCost");
            params.add(String.valueOf(timeOfVerify));

            // A reason starting with Z51 overrides the stored flow code; for example, Z5120 gives
            // "nfcVerify" in NFC mode and "faceVerify" otherwise.
            String flowCode = ToygerConfig.getInstance().getFlowCode();
            // Z51开头的返回码按当前模式确定flowCode
            if (response.reason.startsWith("Z51")) {
                if (ToygerConfig.getInstance().isNFCMode()) {
                    flowCode = "nfcVerify";
                } else {
                    flowCode = "faceVerify";
                }
            }

            if (ToygerConfig.getInstance().isNFCMode()) {
                params.add("nfcReadCount");
                params.add(ToygerConfig.getInstance().getNfcReadCount());
            }

            if (ToygerConfig.getInstance().getWishConfig() != null) {
                String currentIndex = ToygerConfig.getInstance().getMultifactorCurrent();
                if (!TextUtils.isEmpty(currentIndex)) {
                    params.add("multifactorCurrent");
                    params.add(currentIndex);
                }
                String totalMultiFactor = ToygerConfig.getInstance().getMultifactorTotal();
                if (!TextUtils.isEmpty(totalMultiFactor)) {
                    params.add("multifactorTotal");
                    params.add(totalMultiFactor);
                }
            }

            // A loading start time of 0 means no loading was recorded, so loadingCost is left out.
            long loadingStartTime = ToygerConfig.getInstance().getLoadingStartTime();
            if (loadingStartTime != 0) {
                params.add("loadingCost");
                params.add(String.valueOf(System.currentTimeMillis() - loadingStartTime));
            }

            if (!TextUtils.isEmpty(flowCode)) {
                params.add("flowCode");
                params.add(flowCode);
            }

            // Logged before the callback, so the final event is recorded even if the caller's
            // callback throws.
            RecordService.getInstance().recordEvent(2, "finalResult",
                    params.toArray(new String[params.size()]));

            // The response goes out before the release below, so fields read from the shared
            // config are still set.
            zimCallback.response(response);
        }

        // 释放网络，日志等的初始化
        VerifyTask.release();
        // The release runs whether or not a callback was set, so every call here ends the
        // session's shared state.
        RecordService.getInstance().zimEnd();
        SgomInfoManager.release();

        DTFacadeFaceExt.release();

        // Cleared so a second sendResponse for the same run produces no second callback.
        zimCallback = null;

        ToygerConfig.getInstance().release();

        MultiLangUtils.resetLanMap();

        ThreadControl.verifyEnd();

        ResourceUtil.release();

        // Only Z1045 finishes the verification activity from here.
        if ("Z1045".equals(code)) {
            ZimActivityLifeCircle.getInstance().finishActivity();
        }
    }

    // 释放资源
    public void release() {
    }

    /**
     * The passed context is kept as the start context for launching the UI, while ctx holds its
     * application context.
     */
    public DTFacade(Context appContext) {
        // 不用Application Context
        ToygerConfig.getInstance().setStartContext(appContext);
        // A null argument leaves ctx null, which verify answers with Z1035.
        this.ctx = appContext != null ? appContext.getApplicationContext() : appContext;
    }

}
