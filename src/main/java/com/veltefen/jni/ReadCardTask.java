/*
 * Runs one read from start to end; whatever the outcome, it closes the NFC-B link and the TCP
 * socket, then calls either reportReadSuccess or onReadFailure, and resetReading last.
 */
package com.veltefen.jni;

import android.text.TextUtils;

import com.veltefen.ralbetix.util.LogUtil;

import java.io.IOException;

/**
 * 读卡线程：连接读卡服务（最多 interval 次），拼接请求 ID，与卡片和服务交换数据，上报读卡结果，
 * 成功时返回请求 ID，失败时返回错误码
 */
final class ReadCardTask implements Runnable {
    private final EIDReadCardJNI eidreadcard;

    ReadCardTask(EIDReadCardJNI eidreadcard) {
        this.eidreadcard = eidreadcard;
    }

    @Override
    public void run() {
        // 初始化失败（如 CID 错误）时不读卡
        int ret = eidreadcard.errorCode;
        // An empty serverIp, as when the host never resolved, becomes -13010 before any connection
        // is tried.
        if (ret == 0 && TextUtils.isEmpty(eidreadcard.serverIp)) {
            ret = -13010;
        }
        if (ret == 0) {
            // Starting from a failure code makes the loop run; it stops at the first initTcp
            // returning 0, and with interval 0 or less ret stays -20001.
            ret = -20001;
            for (int i = 0; i < eidreadcard.interval && ret != 0; i++) {
                ret = EIDReadCardJNI.initTcp(eidreadcard, eidreadcard.serverIp, eidreadcard.serverPort);
            }
            if (ret == 0) {
                EIDReadCardJNI.buildReqId(eidreadcard, eidreadcard.context);
                ret = EIDReadCardJNI.checkCard(eidreadcard, eidreadcard.deviceCode, eidreadcard.reqId, eidreadcard.readerSn);
                LogUtil.log("     读卡结果   " + ret);
                // Only 999 counts as success, and only then is the flag "1".
                EIDReadCardJNI.sendReadResult(eidreadcard, ret, ret == 999 ? "1" : "0");
            }
        }
        // Each close has its own try, so a failing close still lets the other one run and the
        // result be reported.
        try {
            EIDReadCardJNI.closeNfcB(eidreadcard);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            EIDReadCardJNI.closeTcpSocket(eidreadcard);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (ret == 999) {
            EIDReadCardJNI.reportReadSuccess(eidreadcard, eidreadcard.reqId);
        } else {
            EIDReadCardJNI.onReadFailure(eidreadcard, ret);
        }
        EIDReadCardJNI.resetReading(eidreadcard);
    }
}
