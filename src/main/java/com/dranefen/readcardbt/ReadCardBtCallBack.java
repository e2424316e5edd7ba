/*
 * Events a Bluetooth card reader reports back: search start and stop, found devices, connect
 * success or failure, no connection, disconnect and read failure.
 */
package com.dranefen.readcardbt;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙读卡回调，由 ReadCardBtManager 调用
 */
public interface ReadCardBtCallBack {
    void onConnectSuccess(BluetoothDevice device);

    void onFoundDev(BluetoothDevice device);

    void onConnectFailed();

    void btNotConnect();

    void onReadCardFailed();

    void onStartSearch();

    void onStopSearch();

    void onDisconnect();
}
