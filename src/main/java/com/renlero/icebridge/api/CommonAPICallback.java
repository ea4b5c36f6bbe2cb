/*
 * Callback contract that reports either a typed response or an error code with a message.
 */
package com.renlero.icebridge.api;

public interface CommonAPICallback<T> {
    void onSuccess(T response);
    void onFailure(int code, String msg);
}
