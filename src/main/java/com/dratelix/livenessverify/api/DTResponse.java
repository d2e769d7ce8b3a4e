/*
 * Result object handed to IDTCallback, with public fields that the app reads directly.
 */
package com.dratelix.livenessverify.api;

/**
 * 返回给业务方的刷脸结果
 */
public class DTResponse {
    public int code;
    public String reason;
    public String msg;
    public String id;
    public String deviceToken;
    public String retMessageSub;
    // Set by DTFacadeFaceExt.updateResult: ms since verify started, and the server's verify answer.
    public long timeCost;
    public String extInfo;
}
