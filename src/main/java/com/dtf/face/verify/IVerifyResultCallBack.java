/*
 * Receives a session's final error code and message when it ends.
 */
package com.dtf.face.verify;

public interface IVerifyResultCallBack {
    void sendResAndExit(String errCode, String errMsg);
}
