/*
 * Single-method callback through which the verify result reaches the app.
 */
package com.dratelix.livenessverify.api;

/**
 * 刷脸结果回调到业务方
 */
public interface IDTCallback {
    void response(DTResponse response);
}
