/*
 * Singleton holding the JSON of the latest verify answer. The loading screen sets it, and
 * DTFacadeFaceExt clears it at init and release and copies it into DTResponse.
 */
package com.dtf.face;

/**
 * 本次session服务端的verify结果
 */
public class ToygerResponse {
    private static final ToygerResponse INSTANCE = new ToygerResponse();

    private String extInfo;

    public static ToygerResponse getInstance() {
        return INSTANCE;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }
}
