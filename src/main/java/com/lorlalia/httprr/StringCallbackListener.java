/*
 * Receives a raw response body on success, or onFail when a request fails.
 */
package com.lorlalia.httprr;

public interface StringCallbackListener {
    /**
     * 处理返回值
     */
    void onSuccess(String raw);

    /**
     * 请求失败时的通知
     */
    void onFail();
}
