/*
 * Contract for a Bluetooth card reading device: init, discovery whose stop returns the devices,
 * authenticated connect, card activation and APDU exchange, plus serial, versions, MAC, name and
 * battery.
 */
package com.tallavo.devbt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

/* 蓝牙读卡设备接口 */
public interface Dev {

	/* 初始化，无蓝牙返回 false */
	boolean init(Context context);

	void startDiscovery();

	/* 停止扫描，返回绑定的与扫描到的设备 */
	List<BluetoothDevice> stopDiscovery();

	/* 连接并认证设备 */
	boolean connect(BluetoothDevice dev);

	boolean disconnect();

	boolean isConnect();

	/* 激活卡片 */
	boolean activeCard();

	/* 发送APDU，失败返回 null */
	byte[] sendApdu(byte[] in);

	String getDevSN();

	int getDevHWVersion();

	int getDevSWVersion();

	String getDevMac();

	String getBTName();

	/* 电量，失败返回 0 */
	int getBatteryPower();
}
