/*
 * Process-wide singleton holding state shared by the facade, requests and loading screen:
 * contexts, network environment, session ids, timeouts and the server's init answer.
 * setAndroidClientProtocol turns the init answer into a client config, a flow code and a message
 * for each return code. release resets only session fields, so context, network and token setup
 * survive from one verify to the next.
 */
package com.dtf.face;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.network.model.NetworkEnv;
import com.dtf.face.verify.IVerifyResultCallBack;

/**
 * 刷脸全局配置。init设置的内容(context、网络环境、product)跨session保留，其余在release时清除。
 */
public class ToygerConfig {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final ToygerConfig INSTANCE = new ToygerConfig();

    private Context context;
    private Context startContext;
    private String product;
    private NetworkEnv networkEnv;
    private String metaInfo;
    private String apdidDeviceToken;
    private String customerLan;
    private String zimId;
    private AndroidClientConfig androidClientConfig;
    private String flowCode;
    /**
     * Starts as an empty object rather than null, so getRetMessageSub works before any init
     * answer.
     */
    private JSONObject retMessageSub = new JSONObject();
    private IVerifyResultCallBack resultCallBack;
    /**
     * Set from System.currentTimeMillis by the loading screen's onCreate; 0 means no loading has
     * started in this session.
     */
    private long loadingStartTime;
    /**
     * In seconds. VerifyTask.open multiplies by 1000, so 20 gives 20000 ms for both the connect
     * and the read timeout.
     */
    private int timeoutForInit = 20;
    private int timeoutForVerify = 20;
    private boolean enableImmersive;
    private boolean land;
    private boolean okHttpOpt;
    private boolean useMsgBox;
    // NFC, wish, multi-factor, encryption and guard flows are not part of this SDK.
    private boolean nfcMode;
    private String nfcReadCount;
    private Object wishConfig;
    private String multifactorCurrent;
    private String multifactorTotal;
    private boolean needEncryption;
    private String guardToken;

    public static ToygerConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Parses the server's init answer: client config, flow code and the message of each return
     * code. Null clears them.
     */
    public void setAndroidClientProtocol(String protocol) {
        // Null becomes an empty object, so every field below reads as null or empty. Malformed
        // JSON makes fastjson throw, and the previous values then stay.
        JSONObject json = protocol == null ? new JSONObject() : JSON.parseObject(protocol);
        JSONObject clientConfig = json.getJSONObject("androidClientConfig");
        // A missing androidClientConfig leaves null, so callers must check before calling
        // enableMouthLiveness.
        androidClientConfig = clientConfig == null ? null : new AndroidClientConfig(clientConfig);
        flowCode = json.getString("flowCode");
        JSONObject messages = json.getJSONObject("retMessageSub");
        retMessageSub = messages == null ? new JSONObject() : messages;
    }

    /**
     * Returns null for any code absent from the last init answer; after release, every code gives
     * null.
     */
    public String getRetMessageSub(String code) {
        return retMessageSub.getString(code);
    }

    public void release() {
        zimId = null;
        // Passing null reuses the parsing path to clear client config, flow code and messages
        // together.
        setAndroidClientProtocol(null);
        resultCallBack = null;
        loadingStartTime = 0;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getStartContext() {
        return startContext;
    }

    public void setStartContext(Context startContext) {
        this.startContext = startContext;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public NetworkEnv getNetworkEnv() {
        return networkEnv;
    }

    public void setNetworkEnv(NetworkEnv networkEnv) {
        this.networkEnv = networkEnv;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(String metaInfo) {
        this.metaInfo = metaInfo;
    }

    public String getApdidDeviceToken() {
        return apdidDeviceToken;
    }

    public void setApdidDeviceToken(String apdidDeviceToken) {
        this.apdidDeviceToken = apdidDeviceToken;
    }

    public String getCustomerLan() {
        return customerLan;
    }

    public void setCustomerLan(String customerLan) {
        this.customerLan = customerLan;
    }

    public String getZimId() {
        return zimId;
    }

    public void setZimId(String zimId) {
        this.zimId = zimId;
    }

    public AndroidClientConfig getAndroidClientConfig() {
        return androidClientConfig;
    }

    public String getFlowCode() {
        return flowCode;
    }

    public IVerifyResultCallBack getResultCallBack() {
        return resultCallBack;
    }

    public void setResultCallBack(IVerifyResultCallBack resultCallBack) {
        this.resultCallBack = resultCallBack;
    }

    public long getLoadingStartTime() {
        return loadingStartTime;
    }

    public void setLoadingStartTime(long loadingStartTime) {
        this.loadingStartTime = loadingStartTime;
    }

    public int getTimeoutForInit() {
        return timeoutForInit;
    }

    public void setTimeoutForInit(int timeoutForInit) {
        this.timeoutForInit = timeoutForInit;
    }

    public int getTimeoutForVerify() {
        return timeoutForVerify;
    }

    public void setTimeoutForVerify(int timeoutForVerify) {
        this.timeoutForVerify = timeoutForVerify;
    }

    public void setEnableImmersive(boolean enableImmersive) {
        this.enableImmersive = enableImmersive;
    }

    public void setLand(boolean land) {
        this.land = land;
    }

    public void setOkHttpOpt(boolean okHttpOpt) {
        this.okHttpOpt = okHttpOpt;
    }

    public void setUseMsgBox(boolean useMsgBox) {
        this.useMsgBox = useMsgBox;
    }

    public boolean isNFCMode() {
        return nfcMode;
    }

    public String getNfcReadCount() {
        return nfcReadCount;
    }

    public Object getWishConfig() {
        return wishConfig;
    }

    public String getMultifactorCurrent() {
        return multifactorCurrent;
    }

    public String getMultifactorTotal() {
        return multifactorTotal;
    }

    public boolean isNeedEncryption() {
        return needEncryption;
    }

    public String getGuardToken() {
        return guardToken;
    }
}
