package com.lorlalia.base;

/**
 * 选择对话框的回调接口
 */
public interface IDecisionMsgBoxCallbackListener {
    /**
     * 点击确认按钮
     */
    void onConfirm();

    /**
     * 点击取消按钮
     */
    void onCancel();
}
