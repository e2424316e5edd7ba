/*
 * Runs on the looper it is given and turns a message whose what equals eidreadcard.msgStartRead
 * into one startReadThread call; every other message is ignored.
 */
package com.veltefen.jni;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 主线程消息：200 开始读卡
 */
final class MainHandler extends Handler {
    private final EIDReadCardJNI eidreadcard;

    MainHandler(EIDReadCardJNI eidreadcard, Looper looper) {
        super(looper);
        this.eidreadcard = eidreadcard;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == eidreadcard.msgStartRead) {
            EIDReadCardJNI.startReadThread(eidreadcard);
        }
    }
}
