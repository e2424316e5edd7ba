/*
 * Opens an outgoing RFCOMM connection to a device and runs BtBase's receive loop on an executor
 * thread. connect first drops any current connection, then startReading blocks for the life of the
 * new one.
 */
package com.dranefen.readcardbt.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dranefen.readcardbt.AppExecutor;
import com.dranefen.readcardbt.ReadCardLog;

import java.io.IOException;

/**
 * 连接蓝牙设备
 */
public class BtClient extends BtBase {

    public BtClient(Listener listener) {
        super(listener);
    }

    /**
     * 连接蓝牙设备
     */
    public void connect(BluetoothDevice device) {
        disconnect();

        AppExecutor.executor.execute(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    // If creation fails, socket stays null, so startReading throws and the event-3
                    // path below runs.
                    socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    startReading(socket);
                    //failed connect, close socket
                } catch (Throwable th) {
                    // Every failure, including a lost connection, reports event 3 and then
                    // disconnects.
                    onEvent(3, ""); // 连接设备异常
                    th.printStackTrace();
                    ReadCardLog.logTaggedVerbose("BtClient", th.getMessage());
                    disconnect();
                }

            }
        });
    }

}
