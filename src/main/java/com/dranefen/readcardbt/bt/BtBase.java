/*
 * Keeps one Bluetooth socket connection open, reassembles framed replies from it on a blocking
 * receive loop, and sends commands with timed resends. startReading must run on a worker thread:
 * it connects, opens the streams, reports event 5, and loops until disconnect clears reading. send
 * stores the message, schedules a 1000 ms resend, then writes it. Any incoming bytes reset
 * retryCount and cancel the resend, so three sends with no bytes back make the next resend raise
 * event 4. Frame state lives in fields so one frame can span several reads, and results reach the
 * Listener through onEvent.
 */
package com.dranefen.readcardbt.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;

import com.dranefen.readcardbt.ByteUtil;
import com.dranefen.readcardbt.ReadCardLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 与蓝牙设备通讯
 */
public class BtBase {

    /**
     * The well-known Serial Port Profile service UUID, used by BtClient to open an RFCOMM socket.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String bluetoothDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bluetooth/";

    private BluetoothSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private boolean reading;
    private boolean sending;
    private Listener listener;
    /**
     * Message that the timer resends; overwritten by every send that gets past the guards.
     */
    private byte[] lastMsg;

    private int receiveTotalLen = 0; //接收到正常组数据包的总长度
    private int receiveTempLen = 0; //接收临时暂存的长度
    private byte[] receiveBuffer = null; //接收缓冲


    /**
     * At most one pending resend exists, because scheduleResend cancels the old timer before
     * creating a new one.
     */
    Timer timer;
    /**
     * Counts sends since bytes were last received; it is reset by incoming data, by disconnect,
     * and when it reaches 3.
     */
    public int retryCount = 0;

    /**
     * The listener may be null, in which case onEvent drops every event.
     */
    BtBase(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onEvent(int type, Object data);
    }

    /**
     * One-shot resend of lastMsg after 1000 ms; a resend still pending is cancelled first. Any
     * incoming bytes cancel it through cancelTimer, so only an unanswered send repeats.
     */
    public synchronized void scheduleResend() {
        cancelTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                send(lastMsg);
            }
        }, 1000);
    }

    /**
     * @param type 0 失醒(eg:蓝牙异常中断)
     *             <br/>2返回byte[]正常读数
     *             <br/>3返回“”连接设备异常
     *             <br/>4返回“”多次发送后，无返回，则返回“”给上层
     *             <br/>5返回“”连接设备成功
     *             <p>
     */
    protected void onEvent(int type, Object data) {
        if (listener != null) {
            listener.onEvent(type, data);
        }
    }

    // 发送
    private boolean isSending() {
        // A send that arrives while another is still writing is dropped, not queued.
        if (sending) {
            return true;
        }
        return false;
    }

    /**
     * Blocks the calling thread for the life of the connection; a failed connect or a null socket
     * throws out to the caller.
     */
    void startReading(BluetoothSocket bluetoothSocket) throws IOException {
        socket = bluetoothSocket;
        if (!socket.isConnected()) {
            socket.connect();
        }
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
        reading = true;
        ReadCardLog.logTaggedVerbose("wcl", "开始循环isRead：" + reading);
        // A single read fills at most 127 bytes, so longer frames arrive over several reads.
        byte[] tempBuffer = new byte[127];
        onEvent(5, "");
        int r;
        while ((reading)) {// 此处接到数据
            // Polls until disconnect sets reading to false.
            if (inputStream.available() > 0) {
                // read returns -1 at end of stream, which ends only this inner loop; the outer
                // loop keeps polling while reading is true.
                while ((r = inputStream.read(tempBuffer)) != -1) {
                    // Any received bytes count as an answer, so the retry counter and the pending
                    // resend are cleared before the chunk is parsed.
                    retryCount = 0;
                    cancelTimer();
                    ReadCardLog.logTaggedVerbose("wcl", "r: " + r + "  byte: " + ByteUtil.toHexString(tempBuffer) );
                    // The first two bytes of every chunk are skipped, so a chunk under 2 bytes
                    // would give temp a negative length.
                    if (r < 2) {
                        continue;
                    }
                    //收数据 2.组包
                    byte[] temp = new byte[r - 2];
                    // Example: r = 20 copies bytes 2..19, giving temp 18 bytes.
                    System.arraycopy(tempBuffer, 2, temp, 0, temp.length);
                    ReadCardLog.logTaggedVerbose("wcl", "temp length: " + temp.length + "  temp: " + ByteUtil.toHexString(temp));
                    ReadCardLog.logTaggedVerbose("wcl", "receiveTotalLen: " + receiveTotalLen);
                    //从头获取该数据组的长度 len 根据55 55 55 96 69 00 00(len) len
                    if (receiveTotalLen == 0) {
                        // At frame start the length field sits at indices 5 and 6 of temp, so a
                        // first chunk under 7 bytes is discarded and state reset.
                        if (temp.length < 5 + 2) {
                            receiveTempLen = 0;
                            receiveBuffer = null;
                            continue;
                        }
                        byte[] dataLenB = new byte[2]; //dataLenB <= len
                        System.arraycopy(temp, 5, dataLenB, 0, dataLenB.length);
                        // Big-endian 16-bit length; bytes 0x01 0x02 give 1*256+2 = 258. The buffer
                        // then gets 7 more bytes for the 5-byte header and the 2-byte length
                        // field, so 265 here.
                        receiveTotalLen = ByteUtil.toUnsigned(dataLenB[0]) * 256 + ByteUtil.toUnsigned(dataLenB[1]);
                        ReadCardLog.logTaggedVerbose("wcl", "该组数据包总长：" + receiveTotalLen);
                        //分配单组数据
                        receiveBuffer = new byte[receiveTotalLen + 5 + 1 + 1];
                    }
                    //验证数据 1与上一次剩余数据缓存拼成新的数据
                    //先获取临时暂存
                    if (receiveBuffer == null || receiveTempLen + temp.length > receiveBuffer.length) {
                        // With no frame in progress, or a chunk that would overflow the buffer,
                        // the partial frame is dropped and parsing restarts at the next chunk.
                        receiveTotalLen = 0;
                        receiveTempLen = 0;
                        receiveBuffer = null;
                        continue;
                    }
                    System.arraycopy(temp, 0, receiveBuffer, receiveTempLen, temp.length);
                    receiveTempLen = receiveTempLen + temp.length;
                    ReadCardLog.logTaggedVerbose("wcl", "receiveTempLen: " + receiveTempLen);
                    // The frame is done when the buffered bytes minus 7 equal the declared length;
                    // a declared length of 10 completes at 17 buffered bytes.
                    ReadCardLog.logTaggedVerbose("wcl", "receiveTotalLen: " + receiveTotalLen);
                    //当数据长度符合要求才算接收完成
                    if (receiveTotalLen == receiveTempLen - (5 + 1 + 1)) {
                        //接收完成
                        receiveTotalLen = 0;
                        receiveTempLen = 0;
                        //结果回调
                        onEvent(2, receiveBuffer); //正确
                        // The listener keeps the delivered array, and the next frame allocates a
                        // fresh one.
                        receiveBuffer = null;
                        // Leaving the read loop returns to the available() check in the outer
                        // loop.
                        break;
                    }
                }
            }
        }
    }

    public void send(byte[] msg) {
        if (isSending()) {
            return;
        }
        // After three writes with no bytes received, the fourth call reports event 4 instead of
        // writing.
        if (retryCount >= 3) {
            retryCount = 0;
            onEvent(4, "");
            return;
        }
        // Cleared after the try block, on success and after both caught failures.
        sending = true;
        try {
            ReadCardLog.logTaggedVerbose("wcl", "sendMsg>>>>> "+retryCount + "  " + ByteUtil.toHexString(msg));
            lastMsg = msg;
            retryCount++;
            // Scheduled before writing: a reply may arrive before write returns, and its
            // cancelTimer must find this timer.
            scheduleResend();
            outputStream.write(msg);
            outputStream.flush();
        } catch (IOException e) {
            // Closing the connection also ends the receive loop in startReading; event 0 reports
            // the break.
            disconnect();
            onEvent(0, null);
        } catch (Throwable th) { //断开后mwrite会出现异常
            ReadCardLog.logTaggedVerbose("wcl", "BtBase sendMsg  error: ");
            th.printStackTrace();
            // Other failures disconnect without raising any event.
            disconnect();
        }
        sending = false;
    }

    /**
     * A null device asks whether any device is connected.
     */
    public boolean isConnectedTo(BluetoothDevice device) {
        boolean isConnected = socket != null && socket.isConnected();
        if (device == null) {
            return isConnected;
        } else {
            return isConnected && socket.getRemoteDevice().equals(device);
        }
    }

    /**
     * Synchronized with scheduleResend because the reader thread, send and the timer thread all
     * reach it.
     */
    public synchronized void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Compares only the remote device; it does not check that the socket is still connected.
     */
    public boolean isRemoteDevice(BluetoothDevice device) {
        ReadCardLog.log("(mSocket != null):" + (socket != null));
        if (socket != null) {
            ReadCardLog.log("mSocket.getRemoteDevice().equals(dev):" + socket.getRemoteDevice().equals(device));
            return socket.getRemoteDevice().equals(device);
        } else {
            return false;
        }
    }

    /**
     * Clearing reading lets the loop in startReading exit; errors while closing are printed and
     * ignored.
     */
    public void disconnect() {
        try {
            retryCount = 0;
            cancelTimer();
            reading = false;
            ReadCardLog.logTaggedVerbose("wcl", "isRead: " + reading);
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
