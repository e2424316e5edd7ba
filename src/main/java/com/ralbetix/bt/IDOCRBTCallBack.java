/*
 * Events the wrapper reports to its caller; onFailed carries the negative error codes.
 */
package com.ralbetix.bt;

public interface IDOCRBTCallBack {
    void onSuccess(String data);
    void onFailed(int code);
    void onConnectSuccess();
    void onConnectFailed();
    void btNotConnect();
    void onReadCardFailed();
    void onDisconnect();
}
