/*
 * Exposes card-reader operations through a single shared instance that forwards every request to
 * ReadCardBtManager. The query methods for MAC, name, battery, versions and closing the device
 * first check that a device is connected, send a fixed command, and turn the reply bytes into a
 * string or number. They return "" or 0 when nothing is connected or the reply is empty. These
 * queries and getUUID hold the SReader class lock, so they run one at a time across threads; getSN
 * and the APDU methods do not take it. sendApdu and sendApdu_A set a card type before sending.
 */
package com.dranefen.readcardbt.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dranefen.readcardbt.ByteUtil;
import com.dranefen.readcardbt.ReadCardBtCallBack;
import com.dranefen.readcardbt.ReadCardBtManager;
import com.dranefen.readcardbt.ReadCardLog;
import com.dranefen.readcardbt.SReaderOp;

import java.util.Set;

public class SReader implements SReaderOp {

    /**
     * Card types passed to setReadCardType: sendApdu uses ID_TYPE and sendApdu_A uses EC_TYPE.
     */
    public final static int ID_TYPE = 1;
    public final static int EC_TYPE = 2;

    //蓝牙
    // 此命令可作为对应其它蓝牙终端发送命令的结束标志，以便蓝牙终端等待接收命令错误
    private final byte[] BT_CORRESPOND_END = {(byte) 0x55, 0x55, 0x55,
            (byte) 0x96, (byte) 0x69, 0, 3, (byte) 0xf0, 5, (byte) 0xf6};

    // 获取 SN
    private byte[] BT_GET_SN = {(byte) 0x55, 0x55, 0x55,
            (byte) 0x96, (byte) 0x69, 0, 3, (byte) 0xf0, 2, (byte) 0xf1};

    // 获取电池电量
    private byte[] BT_GET_BATTERY_LEVEL = {(byte) 0xf0, (byte) 0xb3};

    // 获取设备名
    private byte[] BT_GET_BT_NAME = {(byte) 0xf0, (byte) 0xb4};

    // 获取MAC地址
    private byte[] BT_GET_BT_MAC = {(byte) 0xf0, (byte) 0xb5};

    // 获取硬件版本号
    private byte[] BT_GET_HARD_VERSION = {(byte) 0xf0, 0x0d};

    // 获取软件版本号
    private byte[] BT_GET_SOFT_VERSION = {(byte) 0xf0, 0x0e};

    // 读取 UUID
    private byte[] BT_UUID_1 = {0x05, 0x00, 0x00};// 复位卡
    private byte[] BT_UUID_2 = {0x1d, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01, 0x08};// 寻卡
    private byte[] BT_UUID_3 = {0x00, 0x36, 0x00, 0x00, 0x08};// 获取序列号

    // 关闭蓝牙连接
    private byte[] BT_CLOSE_DEVICE = {(byte) 0xF0, (byte) 0xB1, (byte) 0x05};

    //连接采集设备
    byte[] SELECT_CARD = {(byte) 0xF2, 0x01};
    /**
     * sendApdu_A sends this after SELECT_CARD, and both replies must match fixed hex strings.
     */
    byte[] FIND_CARD = {(byte) 0xF2, 0x02};

    /**
     * volatile lets double-checked locking publish a fully built instance to other threads.
     */
    private static volatile SReader single = null;

    // 构造函数
    private SReader() {
    }

    /**
     * read的静态共有方法：外部通过此方法获取read对象引用
     * 采用同步机制,如果为空表示是第一次调用,需要创建对象,不为空则直接使用.
     */
    public static SReader getInstance() {
        // The outer check skips locking once the instance exists; the inner check keeps two racing
        // threads from each creating one.
        if (single == null) {
            synchronized (SReader.class) {
                if (single == null) {
                    single = new SReader();
                }
            }
        }
        return single;
    }

    @Override
    public void cancelDiscovery() {
        ReadCardBtManager.getInstance().stopDiscovery();
    }

    @Override
    public void closeAntenna() {
        // The command goes out raw and its reply is ignored.
        ReadCardBtManager.getInstance().sendRawCommand(BT_CORRESPOND_END);
    }

    @Override
    public boolean connect(final BluetoothDevice device) {
        // If this device is already connected, no connection is attempted and false is returned.
        if (ReadCardBtManager.getInstance().isDeviceConnected(device)) {
            ReadCardLog.log("已连接了该设备");
            return false;
        }
        // The connection is made on a new thread, so true only means an attempt was started, not
        // that it succeeded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReadCardLog.log("正在发起连接");
                ReadCardBtManager.getInstance().connectDevice(device);
            }
        }).start();
        ReadCardLog.log("返回连接设备状态");
        return true;
    }

    @Override
    public void disConnect() {
        ReadCardBtManager.getInstance().disconnect();
    }

    @Override
    public String getBTMAC() {
        synchronized (SReader.class) { //支持多线程
            if (!isConnect(null)) {
                return "";
            }
            byte[] getReadBtMac = ReadCardBtManager.getInstance().transceiveCommand(BT_GET_BT_MAC);
            // An empty reply yields "" rather than a partial address.
            if (getReadBtMac.length == 0) {
                return "";
            }
            String returnMac = "";
            // Each later byte is prepended, so replies a, b, c become "c:b:a".
            for (int i = 0; i < getReadBtMac.length; i++) {
                if (i == 0) {
                    returnMac = ByteUtil.toHexString(getReadBtMac[i]);
                } else {
                    returnMac = ByteUtil.toHexString(getReadBtMac[i]) + ":" + returnMac;
                }
            }
            return returnMac;
        }
    }

    @Override
    public String getBTName() {
        synchronized (SReader.class) {
            if (!isConnect(null)) {
                return "";
            }
            byte[] getReadBtName = ReadCardBtManager.getInstance().transceiveCommand(BT_GET_BT_NAME);
            if (getReadBtName.length == 0) {
                return "";
            }
            // Decoded with the platform default charset.
            return new String(getReadBtName);
        }
    }

    @Override
    public int getBatteryLevel() {
        int batteryLevel = 0;
        synchronized (SReader.class) {
            if (!isConnect(null)) {
                return 0;
            }
            byte[] getBatteryLevel = ReadCardBtManager.getInstance().transceiveCommand(BT_GET_BATTERY_LEVEL);
            if (getBatteryLevel.length == 0) {
                return batteryLevel;
            }
            // Only the first reply byte is used, read unsigned, so the value lies in 0..255.
            batteryLevel = ByteUtil.toUnsigned(getBatteryLevel[0]);
            return batteryLevel;
        }
    }

    @Override
    public String getHardVersion() {
        synchronized (SReader.class) {
            if (!isConnect(null)) {
                return "";
            }
            byte[] getHardVersion = ReadCardBtManager.getInstance().transceiveCommand(BT_GET_HARD_VERSION);
            if (getHardVersion.length == 0) {
                return "";
            }
            String returnHardVersion = "";
            for (int i = 0; i < getHardVersion.length; i++) {
                // Bytes are joined as unsigned decimals with dots between them; {1, 2, 10} gives
                // "1.2.10".
                returnHardVersion = i == getHardVersion.length - 1 ? returnHardVersion + ByteUtil.toUnsigned(getHardVersion[i]) : returnHardVersion + ByteUtil.toUnsigned(getHardVersion[i]) + ".";
            }
            return returnHardVersion;
        }
    }

    /**
     * 获取设备序列号
     */
    @Override
    public String getSN() {
        // 取前16字节作为 SN
        byte[] getReadSN = ReadCardBtManager.getInstance().sendRawCommand(BT_GET_SN);
        // Replies under 16 bytes give ""; bytes past the sixteenth are ignored, and the first 16
        // are decoded with the default charset.
        if (getReadSN.length < 16) {
            return "";
        }
        byte[] getSN = new byte[16];
        System.arraycopy(getReadSN, 0, getSN, 0, 16);
        return new String(getSN);
    }

    @Override
    public String getSoftVersion() {
        synchronized (SReader.class) {
            if (!isConnect(null)) {
                return "";
            }
            byte[] getSoftVersion = ReadCardBtManager.getInstance().transceiveCommand(BT_GET_SOFT_VERSION);
            if (getSoftVersion.length == 0) {
                return "";
            }
            String returnSoftVersion = "";
            for (int i = 0; i < getSoftVersion.length; i++) {
                // Same dotted-decimal joining as getHardVersion.
                returnSoftVersion = i == getSoftVersion.length - 1 ? returnSoftVersion + ByteUtil.toUnsigned(getSoftVersion[i]) : returnSoftVersion + ByteUtil.toUnsigned(getSoftVersion[i]) + ".";
            }
            return returnSoftVersion;
        }
    }

    @Override
    public String getUUID() {
        byte[] revstr = null;
        synchronized (SReader.class) {
            // The three commands go out in order and only the third reply is kept; holding the
            // lock keeps this sequence from interleaving with other locked calls.
            ReadCardBtManager.getInstance().readCardWithType(BT_UUID_1);
            ReadCardBtManager.getInstance().readCardWithType(BT_UUID_2);
            revstr = ReadCardBtManager.getInstance().readCardWithType(BT_UUID_3);
            // Success means the reply holds at least 8 bytes and "9000" appears anywhere in its hex
            // text; the first 16 hex characters (8 bytes) are returned. Failure returns null, not "".
            if (revstr.length >= 8 && ByteUtil.toHexString(revstr).contains("9000")) {
                return ByteUtil.toHexString(revstr).substring(0, 16);
            } else {
                return null;
            }
        }
    }

    @Override
    public boolean init(Context context, ReadCardBtCallBack callBack) {
        // The manager is initialised first, and the result of trying to enable Bluetooth is
        // returned.
        ReadCardBtManager.getInstance().init(context, callBack);
        return ReadCardBtManager.getInstance().enableBluetooth();
    }

    @Override
    public boolean isConnect(BluetoothDevice device) {
        // The query methods in this class pass null here.
        return ReadCardBtManager.getInstance().isDeviceConnected(device);
    }

    @Override
    public boolean isEnabled() {
        return ReadCardBtManager.getInstance().isBluetoothEnabled();
    }

    @Override
    public void release() {
        ReadCardBtManager.getInstance().release();
    }

    @Override
    public byte[] sendApdu(byte[] data) {
        // The APDU is sent unchanged after the type is set, and the manager's reply is returned.
        ReadCardBtManager.getInstance().setReadCardType(ID_TYPE);
        return ReadCardBtManager.getInstance().readCardWithType(data);
    }

    @Override
    public byte[] sendApdu_A(byte[] data) {
        ReadCardBtManager.getInstance().setReadCardType(EC_TYPE);
        // Only this exact select APDU triggers the two setup exchanges; if either reply differs,
        // an empty array is returned and the APDU is never sent.
        if ("00A4040008A000000003454944".equals(ByteUtil.toHexString(data))) {
            byte[] select = ReadCardBtManager.getInstance().transceive(SELECT_CARD);
            String selectStr = ByteUtil.toHexString(select);
            if (!"00009F".equals(selectStr)) {
                return new byte[0];
            }
            byte[] find = ReadCardBtManager.getInstance().transceive(FIND_CARD);
            String findStr = ByteUtil.toHexString(find);
            if (!"000090".equals(findStr)) {
                return new byte[0];
            }
        }
        // Any other APDU, or the select after both setup replies match, is sent directly.
        return ReadCardBtManager.getInstance().readCardWithType(data);
    }

    @Override
    public String setCloseDevice() {
        String getCloseDevice = "";
        synchronized (SReader.class) {
            if (!isConnect(null)) {
                return "";
            }
            // Uses transceive, not transceiveCommand, and returns the whole reply as hex.
            byte[] getCloseDevices = ReadCardBtManager.getInstance().transceive(BT_CLOSE_DEVICE);
            if (getCloseDevices.length == 0) {
                return "";
            }
            ReadCardLog.log(">>>>>>" + ByteUtil.toHexString(getCloseDevices));

            getCloseDevice = ByteUtil.toHexString(getCloseDevices);
        }
        return getCloseDevice;
    }

    @Override
    public Set<BluetoothDevice> startDiscovery() {
        // Returns whatever set of devices the manager's discovery yields.
        return ReadCardBtManager.getInstance().discoverDevices();
    }
}
