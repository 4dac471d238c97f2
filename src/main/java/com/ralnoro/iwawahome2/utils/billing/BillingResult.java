/*
 * Wraps a billing status code with a readable message, built once at construction from
 * IabHelper.getResponseDesc, so callers can test for success and log a single string.
 */
package com.ralnoro.iwawahome2.utils.billing;

/**
 * 描述：表示计费操作返回的结果，包含状态码以及相应的消息文本。
 */
public class BillingResult {

    int response;
    String message;

    public BillingResult(int response, String message) {
        // 返回状态码
        this.response = response;
        // A null, empty or whitespace-only message falls back to the code's description; otherwise
        // the description is appended, so code 0 with "ok" gives "ok (response: <description of
        // 0>)".
        if (message == null || message.trim().length() == 0) {
            // 返回状态对应的消息文本
            this.message = IabHelper.getResponseDesc(response);
        } else {
            // 返回传入的消息文本与状态对应的消息文本的拼接
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    /**
     * 获取状态码
     */
    public int getResponse() {
        return response;
    }

    /**
     * 获取状态对应的消息文本
     */
    public String getMessage() {
        return message;
    }

    /**
     * 判断是否是成功的状态
     *
     * @return true 成功; false 失败
     */
    public boolean isSuccess() {
        return response == 0;
    }

    /**
     * 判断是否不是成功的状态
     * @return true 失败; false 成功
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
