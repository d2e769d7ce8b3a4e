package com.dtf.face.config;

import com.alibaba.fastjson.JSONObject;

/**
 * 服务端init下发的客户端配置
 */
public class AndroidClientConfig {
    private final boolean mouthLiveness;

    public AndroidClientConfig(JSONObject json) {
        // getBooleanValue yields false when mouthLiveness is missing, so mouth liveness is off by
        // default.
        mouthLiveness = json.getBooleanValue("mouthLiveness");
    }

    public boolean enableMouthLiveness() {
        return mouthLiveness;
    }
}
