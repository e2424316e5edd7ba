/*
 * Maps five system Bluetooth broadcasts onto one BtStateListener: discovery start and finish,
 * found devices, and ACL link connect and disconnect. The constructor registers the receiver
 * itself, so it is live once built and stays live until the owner unregisters it with the same
 * context.
 */
package com.dranefen.readcardbt.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听蓝牙广播：扫描开始/结束、发现设备、ACL 连接与断开
 */
public class BtReceiver extends BroadcastReceiver {

    private final BtStateListener listener;

    public interface BtStateListener {
        void onDiscoveryStarted();

        void onDiscoveryFinished();

        void onFoundDevice(BluetoothDevice device);

        void onConnected(BluetoothDevice device);

        void onDisconnected(String address);
    }

    /**
     * 创建即注册，由调用方用 context.unregisterReceiver 注销
     */
    public BtReceiver(Context context, BtStateListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // listener is assigned above, so a broadcast delivered right after registration never
        // meets a null listener.
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // The device is read for every action but passed on only for the three device actions; the
        // listener may still get null if a broadcast lacks the extra.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        switch (action) {
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                listener.onDiscoveryStarted();
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                listener.onDiscoveryFinished();
                break;
            case BluetoothDevice.ACTION_FOUND:
                listener.onFoundDevice(device);
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                listener.onConnected(device);
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                // Only the address is passed for a disconnect, and null when no device came with
                // the broadcast.
                listener.onDisconnected(device == null ? null : device.getAddress());
                break;
        }
    }
}
