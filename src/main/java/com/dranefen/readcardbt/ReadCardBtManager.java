/*
 * Drives a card reader over a Bluetooth link as a process-wide singleton. init must run first: it
 * stores the context and callback and creates a BtReceiver. The receiver's discovery and
 * connection events, and BtClient events arriving at onEvent, are passed on to the
 * ReadCardBtCallBack. Connection success is reported only after both the receiver's connected
 * event and onEvent code 5 have arrived. Most command methods wrap a payload into a frame of five
 * header bytes, a length field, the body and an XOR checksum, queue the send on TaskDispatcher,
 * then block the calling thread until onEvent or onDisconnected supplies a response, which they
 * check and strip down to its payload.
 */
package com.dranefen.readcardbt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dranefen.readcardbt.bt.BtBase;
import com.dranefen.readcardbt.bt.BtClient;
import com.dranefen.readcardbt.bt.BtReceiver;

import java.util.Set;

/**
 * 蓝牙读卡通信管理类
 */

public class ReadCardBtManager implements BtReceiver.BtStateListener, BtBase.Listener {
    private BluetoothDevice device;
    private Context context;
    private BtReceiver receiver;
    private ReadCardBtCallBack callback;
    /**
     * Set by onConnected and by onEvent code 5 respectively, on callback threads;
     * startConnectionTask proceeds only when both are true, and onDisconnected resets both.
     */
    private volatile boolean connected = false;
    private volatile boolean socketReady = false;
    private static volatile ReadCardBtManager instance;

    //帧头
    private final byte[] frameHeader = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x96, (byte) 0x69};
    //readCardType 为 1 时的类型码
    private final byte[] typeCodeOne = new byte[]{(byte) 0xD0};
    //子命令
    private final byte[] subCommand = new byte[]{(byte) 0x01};
    private final byte[] commandPrefix = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x90};
    //readCardType 为 2 时的类型码
    private final byte[] typeCodeTwo = new byte[]{(byte) 0xF4};

    /**
     * Receives this manager as its BtBase.Listener, so its events come back through onEvent.
     */
    private final BtClient connector = new BtClient(this);
    /**
     * Chooses the type code in readCardWithType: 1 selects typeCodeOne, 2 selects typeCodeTwo, and
     * any other value makes that method return an empty array without sending.
     */
    private int readCardType = 1;

    /**
     * Last reply frame, written by onEvent code 2 and emptied on failure or disconnect; the
     * blocked command method reads it once waitingResponse turns false, and volatile lets it see
     * the other thread's write.
     */
    volatile byte[] response;

    private ReadCardBtManager() {

    }

    /**
     * Double-checked locking on the volatile field creates one manager; release clears the field,
     * so a later call builds a new manager that needs init again.
     */
    public static ReadCardBtManager getInstance() {
        if (instance == null) {
            synchronized (ReadCardBtManager.class) {
                if (instance == null) {
                    instance = new ReadCardBtManager();
                }
            }
        }
        return instance;
    }

    /**
     * 校验字节
     *
     * @return 异或值
     */

    private byte[] xorChecksum(byte[] data) {
        // Folds every byte together with XOR, e.g. {0x00, 0x03, 0xD0} gives 0x03 then 0xD3; an
        // empty array throws at data[0].
        byte b = data[0];
        for (int i = 1; i < data.length; ++i) {
            b = (byte) (data[i] ^ b);
        }
        return new byte[]{b};

    }

    /**
     * True while a command method spins waiting for its reply; in this class only onEvent codes 2
     * and 4 and onDisconnected set it back to false.
     */
    volatile boolean waitingResponse = false;

    /**
     * Must run before the event handlers, sendData or release are used, since they dereference
     * callback and context without null checks.
     */
    public void init(Context context, ReadCardBtCallBack callback) {
        this.context = context;
        this.callback = callback;
        receiver = new BtReceiver(this.context, this);
    }

    public void release() {
        context.unregisterReceiver(receiver);
        connector.disconnect();
        // After this, getInstance returns a fresh manager with no context or callback until init
        // is called again.
        instance = null;
    }

    public void disconnect() {
        connector.disconnect();
    }

    @Override
    public void onDiscoveryStarted() {
        callback.onStartSearch();
    }

    @Override
    public void onDiscoveryFinished() {
        callback.onStopSearch();
    }

    @Override
    public void onFoundDevice(BluetoothDevice device) {
        callback.onFoundDev(device);
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        connected = true;
        this.device = device;
        // Only one of the two readiness signals may have arrived yet; startConnectionTask waits
        // for the other.
        startConnectionTask();
    }

    /**
     * Called from both readiness events and does nothing until connected and socketReady are both
     * true, so whichever arrives second triggers it; the work runs on a new thread so the 200 ms
     * sleep does not block the event's caller.
     */
    private void startConnectionTask() {
        if (socketReady && connected) {
            Thread connection = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        connector.retryCount = 0;
                        connector.cancelTimer();
                        // shutdown clears TaskDispatcher's shared instance, so the getInstance
                        // call on the next line builds a fresh dispatcher and releaseWorker adds a
                        // permit to that new one.
                        TaskDispatcher.getInstance().shutdown();
                        TaskDispatcher.getInstance().releaseWorker();
                        Thread.sleep(200);
                        callback.onConnectSuccess(device);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            connection.start();
        }
    }

    @Override
    public void onDisconnected(String address) {
        // Emptying response before clearing waitingResponse lets a command method blocked in its
        // wait loop wake, find the frame too short and return an empty array.
        response = new byte[]{};
        waitingResponse = false;
        // If connector.disconnect below leads back into this method, the nested call stops here
        // after waking any waiter.
        if (disconnecting) {
            return;
        }
        connected = false;
        socketReady = false;

        disconnecting = true;
        connector.disconnect();
        disconnecting = false;

        connector.retryCount = 0;
        connector.cancelTimer();
        TaskDispatcher.getInstance().shutdown();
        TaskDispatcher.getInstance().releaseWorker();
        callback.onDisconnect();
    }

    /**
     * Returns true whenever an adapter exists, even if enable() has only just been requested and
     * the adapter is not yet on.
     */
    public boolean enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        return true;
    }

    public void connectDevice(BluetoothDevice device) {
        connector.connect(device);
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled();
    }

    public boolean disconnectDevice(BluetoothDevice device) {
        // Returns false without disconnecting when the given device is not the connector's remote
        // device.
        if (!connector.isRemoteDevice(device)) {
            return false;
        }
        connector.disconnect();
        return true;
    }

    public boolean isDeviceConnected(BluetoothDevice device) {
        return connector.isConnectedTo(device);
    }

    /**
     * Starts a scan unless one is running and returns the already bonded devices at once; newly
     * found devices arrive later through onFoundDevice.
     */
    public Set<BluetoothDevice> discoverDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isDiscovering()) {
            adapter.startDiscovery();
        }
        return loadBondedDevices();
    }

    public void stopDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    private Set<BluetoothDevice> loadBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.getBondedDevices();
    }

    public void sendData(byte[] data) {
        // Uses the same connector check as isDeviceConnected(null); when it fails, btNotConnect is
        // reported and nothing is sent.
        if (connector.isConnectedTo(null)) {
            connector.send(data);
        } else {
            callback.btNotConnect();
        }
    }

    /**
     * Sends data unframed, blocks for the reply, and returns the reply's bytes from offset 10 up
     * to the trailing checksum, or an empty array if disconnected, too short or failing the
     * checksum.
     */
    @SuppressLint("NewApi")
    public byte[] sendRawCommand(final byte[] data) {

        ReadCardLog.logTaggedVerbose("wcl", "readCard： >>>>>>sendApduToSN原数据 " + ByteUtil.toHex(data));
        if (!isDeviceConnected(null)) {
            ReadCardLog.logTaggedVerbose("wcl", "readCard： 已断开连接 返回");
            return new byte[]{};
        }
        // Set before queuing the send, so a reply arriving quickly cannot be cleared by this
        // assignment and leave the loop below spinning.
        waitingResponse = true;
        // The send runs on TaskDispatcher's worker; its handler takes a permit per task, which
        // every later return path gives back with releaseWorker.
        TaskDispatcher.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                sendData(data);
            }
        });

        // Busy-waits in 5 ms steps on the calling thread; the loop ends only when another thread
        // clears waitingResponse.
        while (waitingResponse) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A frame of header plus one byte or less has no body to check; this also catches the
        // empty array set on failure or disconnect.
        if (response.length <= frameHeader.length + 1) {
            TaskDispatcher.getInstance().releaseWorker();
            return new byte[]{};
        }
        ReadCardLog.logTaggedVerbose("wcl", "回传组装数据: " + ByteUtil.toHex(response));
        byte[] realData = new byte[response.length - (frameHeader.length) - 1];
        System.arraycopy(response, frameHeader.length, realData, 0, realData.length);
        // The checksum covers only the bytes between the header and the last byte, the same span
        // outgoing frames compute it over.
        byte[] crc = xorChecksum(realData);

        if (Byte.compare(response[response.length - 1], crc[0]) != 0) {
            TaskDispatcher.getInstance().releaseWorker();
            return new byte[]{};
        }

        // Under 11 bytes there is no room for the header, the five bytes skipped after it and the
        // checksum.
        if (response.length < frameHeader.length + 6) {
            TaskDispatcher.getInstance().releaseWorker();
            return new byte[]{};
        }
        // Payload length is response length minus 11: a 14-byte reply yields 3 bytes copied from
        // offsets 10 to 12, offset 13 being the checksum.
        byte[] datas = new byte[response.length - frameHeader.length - 1 - 1 - 1 - 1 - 1 - 1];
        System.arraycopy(response, frameHeader.length + 5, datas, 0, datas.length);
        TaskDispatcher.getInstance().releaseWorker();
        return datas;
    }

    /**
     * Builds header, two length bytes, the type code chosen by readCardType, sub-command 0x01,
     * data and XOR checksum, then parses the reply as sendRawCommand does.
     */
    @SuppressLint("NewApi")
    public byte[] readCardWithType(final byte[] data) {
        if (!isDeviceConnected(null)) {
            return new byte[]{};
        }
        ReadCardLog.logTaggedVerbose("wcl", "下发原数据 " + ByteUtil.toHex(data));
        ReadCardLog.logTaggedVerbose("wcl", "readCardType " + readCardType);
        // The length value counts type code, sub-command, data and checksum: for 2 data bytes it
        // holds 5, command is 6 bytes and the frame 12.
        byte[] command = new byte[data.length + 3 + 1];
        // Only the first two bytes of ByteUtil.intToBytes' result go into the frame, at command
        // offsets 0 and 1.
        byte[] dataLength = ByteUtil.intToBytes(data.length + 3);
        System.arraycopy(dataLength, 0, command, 0, 2);
        switch (readCardType) { //类型码
            case 1:
                System.arraycopy(typeCodeOne, 0, command, 2, 1);
                break;
            case 2:
                System.arraycopy(typeCodeTwo, 0, command, 2, 1);
                break;
            // Returns before anything is queued, so no dispatcher permit needs giving back.
            default:
                return new byte[]{};
        }
        System.arraycopy(subCommand, 0, command, 3, 1);
        System.arraycopy(data, 0, command, 4, data.length);

        byte[] frame = new byte[frameHeader.length + command.length + 1];
        System.arraycopy(frameHeader, 0, frame, 0, frameHeader.length);//帧头
        System.arraycopy(command, 0, frame, frameHeader.length, command.length);
        // Computed over command only, not the header, matching the reply check below.
        byte[] crc = xorChecksum(command);
        System.arraycopy(crc, 0, frame, frameHeader.length + command.length, 1);
        ReadCardLog.logTaggedVerbose("wcl", ">>>>>>>>原数据组装  " + ByteUtil.toHex(frame));
        waitingResponse = true;
        TaskDispatcher.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                sendData(frame);
            }
        });

        while (waitingResponse) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (response.length <= frameHeader.length + 1) {
            TaskDispatcher.getInstance().releaseWorker();
            return new byte[]{};
        }
        ReadCardLog.logTaggedVerbose("wcl", "回传组装数据: " + ByteUtil.toHex(response));
        byte[] realData = new byte[response.length - (frameHeader.length) - 1];
        System.arraycopy(response, frameHeader.length, realData, 0, realData.length);
        byte[] crcYH = xorChecksum(realData);

        // Pairs received and computed checksums for the log line only; the comparison below uses
        // the bytes directly.
        byte[] crc2 = new byte[2];
        crc2[0] = response[response.length - 1];
        crc2[1] = crcYH[0];
        ReadCardLog.log("CRC校验值：" + ByteUtil.toHex(crc2));

        if (Byte.compare(response[response.length - 1], crcYH[0]) != 0) {
            TaskDispatcher.getInstance().releaseWorker();
            return new byte[]{};
        }

        if (response.length < frameHeader.length + 6) {
            TaskDispatcher.getInstance().releaseWorker();
            return new byte[]{};
        }
        byte[] datas = new byte[response.length - frameHeader.length - 1 - 1 - 1 - 1 - 1 - 1];
        // realData starts after the header, so offset 5 here is response offset 10, as in
        // sendRawCommand.
        System.arraycopy(realData, 5, datas, 0, datas.length);
        ReadCardLog.logTaggedVerbose("wcl", "data: " + ByteUtil.toHex(datas));
        TaskDispatcher.getInstance().releaseWorker();
        return datas;
    }

    public void setReadCardType(int readCardType) {
        this.readCardType = readCardType;
    }

    /**
     * Frames data with just a two-byte length (data length plus one for the checksum) and no type
     * or sub-command, and returns the reply minus header, length bytes and checksum.
     */
    @SuppressLint("NewApi")
    public byte[] transceive(final byte[] data) {
        if (!isDeviceConnected(null)) {
            return new byte[]{};
        }
        byte[] command = new byte[data.length + 1 + 1];
        byte[] dataLength = ByteUtil.intToBytes(data.length + 1);
        System.arraycopy(dataLength, 0, command, 0, 2);
        System.arraycopy(data, 0, command, 2, data.length);

        final byte[] frame = new byte[frameHeader.length + command.length + 1];
        System.arraycopy(frameHeader, 0, frame, 0, frameHeader.length);//帧头
        System.arraycopy(command, 0, frame, frameHeader.length, command.length);
        byte[] crc = xorChecksum(command);
        System.arraycopy(crc, 0, frame, frameHeader.length + command.length, 1);

        ReadCardLog.logTaggedVerbose("wcl", ">>>>>>>>原数据组装  " + ByteUtil.toHex(frame));

        waitingResponse = true;
        TaskDispatcher.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                sendData(frame);
            }
        });

        while (waitingResponse) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (response.length <= frameHeader.length + 1) {
            TaskDispatcher.getInstance().releaseWorker();
            return new byte[]{};
        }
        ReadCardLog.logTaggedVerbose("wcl", "回传组装数据: " + ByteUtil.toHex(response));
        byte[] realData = new byte[response.length - frameHeader.length - 1];
        System.arraycopy(response, frameHeader.length, realData, 0, realData.length);
        byte[] crcYH = xorChecksum(realData);

        if (Byte.compare(response[response.length - 1], crcYH[0]) != 0) {
            TaskDispatcher.getInstance().releaseWorker();
            return new byte[]{};
        }

        // Eight bytes is header, length field and checksum around an empty payload.
        if (response.length < frameHeader.length + 3) {
            TaskDispatcher.getInstance().releaseWorker();
            return new byte[]{};
        }
        // Payload is response length minus 8, copied from realData offset 2, i.e. response offset
        // 7: a 10-byte reply gives bytes 7 and 8.
        byte[] datas = new byte[response.length - frameHeader.length - 2 - 1];
        System.arraycopy(realData, 2, datas, 0, datas.length);
        ReadCardLog.logTaggedVerbose("wcl", "回传组装数据 data: " + ByteUtil.toHex(datas));
        TaskDispatcher.getInstance().releaseWorker();
        return datas;
    }


    /**
     * Builds the same frame as transceive but parses the reply like readCardWithType, skipping
     * five bytes after the header and needing at least 11 bytes.
     */
    @SuppressLint("NewApi")
    public byte[] transceiveCommand(final byte[] data) {
        if (!isDeviceConnected(null)) {
            return new byte[]{};
        }
        byte[] command = new byte[data.length + 1 + 1];
        byte[] dataLength = ByteUtil.intToBytes(data.length + 1);
        System.arraycopy(dataLength, 0, command, 0, 2);
        System.arraycopy(data, 0, command, 2, data.length);

        final byte[] frame = new byte[frameHeader.length + command.length + 1];
        System.arraycopy(frameHeader, 0, frame, 0, frameHeader.length);//帧头
        System.arraycopy(command, 0, frame, frameHeader.length, command.length);
        byte[] crc = xorChecksum(command);
        System.arraycopy(crc, 0, frame, frameHeader.length + command.length, 1);

        ReadCardLog.logTaggedVerbose("wcl", ">>>>>>>>原数据组装  " + ByteUtil.toHex(frame));

        waitingResponse = true;
        TaskDispatcher.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                sendData(frame);
            }
        });

        while (waitingResponse) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (response.length <= frameHeader.length + 1) {
            TaskDispatcher.getInstance().releaseWorker();
            return new byte[]{};
        }
        ReadCardLog.logTaggedVerbose("wcl", "回传组装数据: " + ByteUtil.toHex(response));
        byte[] realData = new byte[response.length - frameHeader.length - 1];
        System.arraycopy(response, frameHeader.length, realData, 0, realData.length);
        byte[] crcYH = xorChecksum(realData);

        if (Byte.compare(response[response.length - 1], crcYH[0]) != 0) {
            TaskDispatcher.getInstance().releaseWorker();
            return new byte[]{};
        }

        if (response.length < frameHeader.length + 6) {
            TaskDispatcher.getInstance().releaseWorker();
            return new byte[]{};
        }
        byte[] datas = new byte[response.length - frameHeader.length - 1 - 1 - 1 - 1 - 1 - 1];
        System.arraycopy(realData, 5, datas, 0, datas.length);
        TaskDispatcher.getInstance().releaseWorker();
        return datas;
    }

    /**
     * Set only around connector.disconnect() in onDisconnected, to make a nested call to that
     * method return early.
     */
    boolean disconnecting = false;

    /**
     * Code 2 hands obj to the waiting command method as the reply, so obj must be a non-null byte
     * array; 5 marks the socket ready; 4 fails any pending command and restarts the dispatcher; 3
     * reports a failed connection; other codes are only logged.
     */
    @Override
    public void onEvent(int what, Object obj) {
        ReadCardLog.log("state:" + what);

        switch (what) {
            case 2:
                response = (byte[]) obj;
                waitingResponse = false;
                break;
            case 5:
                socketReady = true;
                startConnectionTask();
                break;
            case 4:
                response = new byte[]{};
                // shutdown runs before the waiter is woken; the releaseWorker below then acts on
                // the fresh dispatcher that getInstance builds.
                TaskDispatcher.getInstance().shutdown();
                waitingResponse = false;
                TaskDispatcher.getInstance().releaseWorker();
                callback.onReadCardFailed();
                break;
            case 3:
                callback.onConnectFailed();
                break;
        }
    }
}
