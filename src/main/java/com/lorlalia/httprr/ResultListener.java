package com.lorlalia.httprr;

/**
 * Rr结果的回调接口
 */
public interface ResultListener {
    /**
     * 处理返回数据
     */
    void onSuccess(String result);

    /**
     * 请求错误的通知
     */
    void onError(String errorMessage);

    /**
     * 请求失败时的通知
     */
    void onFail();
}
