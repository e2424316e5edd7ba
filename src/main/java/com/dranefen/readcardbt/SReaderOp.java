/*
 * Operations on a Bluetooth card reader: init with a callback, discovery, connect and disconnect,
 * device details such as serial, MAC, battery and versions, and APDU exchange as byte arrays,
 * ended by release.
 */
package com.dranefen.readcardbt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Set;

/**
 * 蓝牙读卡器操作接口
 */
public interface SReaderOp {
    boolean init(Context context, ReadCardBtCallBack callBack);

    boolean isEnabled();

    Set<BluetoothDevice> startDiscovery();

    void cancelDiscovery();

    boolean connect(BluetoothDevice device);

    boolean isConnect(BluetoothDevice device);

    void disConnect();

    void release();

    String getSN();

    String getBTMAC();

    String getBTName();

    int getBatteryLevel();

    String getHardVersion();

    String getSoftVersion();

    String getUUID();

    String setCloseDevice();

    void closeAntenna();

    byte[] sendApdu(byte[] data);

    byte[] sendApdu_A(byte[] data);
}
