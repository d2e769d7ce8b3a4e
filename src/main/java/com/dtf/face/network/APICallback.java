/*
 * Async result callback carrying either the data or an error code, message and origin code.
 */
package com.dtf.face.network;

public interface APICallback<T> {
    void onSuccess(T data);

    void onError(String code, String message, String originCode);
}
