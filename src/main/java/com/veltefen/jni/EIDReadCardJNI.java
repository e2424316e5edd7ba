/*
 * Reads an electronic ID card and exchanges its data with a TCP server. The card is reached either
 * as an Android NFC-B tag (from an intent, a tag or reader mode) or through a caller callback for
 * an external reader. The public start methods check state, post a start Message to
 * callbackHandler and send msgStartRead to a main-looper handler, while the static package-level
 * helpers at the end expose the private steps to other classes: connect, authenticate, send the
 * result, close. Every card exchange goes through transceiveApdu, and every server exchange goes
 * through eidSendOUT, which writes one packet and reads one reply. Mutable fields such as
 * isReading, nfcB, reqId, seid, mdid, birthDate, dataFlag and cardData carry values between steps,
 * and outcomes reach the app only as Messages: 10000001 for start, 30000003 for success with the
 * result in obj, and 90000009 for failure with the code in arg1.
 */
package com.veltefen.jni;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.veltefen.ralbetix.sdk.VelteFenReadCardCallBack;
import com.veltefen.ralbetix.util.DeviceInfo;
import com.veltefen.ralbetix.util.DidStore;
import com.veltefen.ralbetix.util.HexUtil;
import com.veltefen.ralbetix.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class EIDReadCardJNI {
    /**
     * Card type codes accepted by startReadCard. READ_CARD_AB makes detectCardType choose between
     * the other two, and transceiveApdu picks the callback method from the chosen value.
     */
    private static final int READ_CARD_AB = 0x0;
    private static final int READ_CARD_B_ID = 0x01;
    private static final int READ_CARD_A_SFY = 0x02;

    /**
     * 读卡接口初始化信息
     */
    Context context;
    /**
     * Receives every outcome Message. reportError, reportReadFailure and notifyReadStart post to
     * it without a null check, so the constructor assigns it before any validation step can
     * report.
     */
    Handler callbackHandler;
    /**
     * Set by the constructor's validation. Read calls re-report any negative value instead of
     * reading, and treat 0 with no serverIp as -13010.
     */
    int errorCode;

    /**
     * Bound to the main looper, so msgStartRead posted from any thread is handled by MainHandler
     * on the main thread.
     */
    final Handler handler;
    private Intent intent;
    /**
     * readBuffer receives one server reply in eidSendOUT, which caps a reply at 1423 bytes.
     */
    private byte[] readBuffer, tempBuffer;
    /**
     * Base64 of the card's answer to the server-supplied internal command, without its status
     * bytes. readFileChunks puts it in front of the cipher-file data.
     */
    private String cardData;
    /**
     * When true, transceiveApdu uses nfcB and the error paths close nfcB. startReadCard clears it
     * so that APDUs go through callback instead.
     */
    boolean isNfcMode;
    /**
     * Set by notifyReadStart and cleared by every report method and by resetReading. While it is
     * true, startReadCard ignores new requests and startReadCardWithSn keeps the old readerSn.
     */
    boolean isReading;
    private Activity activity;
    private NfcAdapter nfcAdapter;
    /**
     * Public and static, and passed as the flags to enableReaderMode, so a change affects later
     * enable calls on every instance.
     */
    public static int readerFlags;

    static {
        // Runs once when the class is initialized. If the library cannot be loaded, initialization
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("eidjni");
        readerFlags = 31;
    }
    String deviceCode;

    String serverIp;
    int serverPort;
    long pollTime;


    private VelteFenReadCardCallBack callback;
    private long startTime;

    int interval;
    int reqLength;
    /**
     * mimei is the 17-character value cut from decrypted seid or reqId data. splitDidSeid and
     * splitReqId rebuild seid and reqId around it.
     */
    String mimei = "", seid, reqId;

    /**
     * Encoded reader serial that goes into the first business packet. The NFC read paths reset it
     * to empty.
     */
    String readerSn;

    /**
     * A non-null, connected nfcB means an NFC read is under way. Both tag read methods skip a new
     * tag in that state.
     */
    NfcB nfcB = null;
    private int readState, errorFlag, retryCount, segmentSize;
    /**
     * cardType selects the callback transceive method. dataFlag is 1 or 0 as set by splitReqId,
     * and it is written into the first packet and the request info.
     */
    int cardType, dataFlag, sendCount, cardState;
    private boolean initialized, busy;

    private final int msgReserved = 2001;
    final int msgStartRead = 200; // 开始读卡
    private final int readTimeout = 6000;
    /**
     * First 17 characters of the data decrypted in splitDidFirstData. It is passed to readSeid and
     * readReqId, and it replaces the tail of reqId.
     */
    private String mdid = "";
    /**
     * Appended as is to the first packet. splitReqId sets it from decrypted data or to a fixed
     * default.
     */
    String birthDate;
    private long elapsedTime;

    public EIDReadCardJNI(Context context, Handler handler, String serverIp, int serverPort,
                          String deviceCode, int interval) throws Exception {
        // Sized for the largest single reply that eidSendOUT accepts.
        readBuffer = new byte[1423];
        tempBuffer = new byte[6];

        readState = 1;
        initialized = true;
        busy = true;
        sendCount = 0;
        segmentSize = 1;
        this.interval = 1;
        cardState = 0;
        birthDate = "";
        isNfcMode = true;
        isReading = false;
        errorCode = 0;
        readerSn = "";
        dataFlag = 0;
        // Assigned first because the final field must be set before any of the early returns
        // below.
        this.handler = new MainHandler(this, Looper.getMainLooper());
        // Only a null context or a null handler throws. Every other bad argument is stored in
        // errorCode and posted as a Message, which leaves a constructed object whose read calls
        // fail at once.
        if (context == null) {
            throw new Exception("-53007");
        }
        if (handler == null) {
            throw new Exception("-53008");
        }
        this.context = context;
        this.callbackHandler = handler;
        // "".endsWith(x) is true only when x is empty, so this branch runs for a non-null,
        // non-empty server address. Otherwise the result is -53009.
        if (serverIp != null && !"".endsWith(serverIp)) {
            // Accepts ports 1 to 65535. For example, 0 or 70000 gives -53010.
            if (serverPort <= 0 || serverPort > 65535) {
                errorCode = -53010;
                reportError(-53010);
                return;
            }
            if (deviceCode == null || "".endsWith(deviceCode)) {
                errorCode = -13001;
                reportError(-13001);
                return;
            }
            // deviceCode must be exactly 7 characters. It is hex-encoded into the first business
            // packet together with reqId and readerSn.
            if (deviceCode.length() != 7) {
                errorCode = -13003;
                reportError(-13003);
                return;
            }
            if (interval <= 0) {
                errorCode = -13011;
                reportError(-13011);
                return;
            }
            LogUtil.log("     初始化1    " + serverIp);
            this.errorCode = 0;
            // A literal IP address is stored at once. A host name goes to ServerConnectThread and
            // serverIp is not assigned here; while serverIp stays empty and errorCode is 0, the
            // read methods refuse with -13010.
            if (HexUtil.isIpAddress(serverIp)) {//输入是ip
                this.serverIp = serverIp;
                LogUtil.log("     初始化2 mip   " + this.serverIp);
            } else {
                new ServerConnectThread(this, serverIp).start();
            }
            LogUtil.log("     mip    " + this.serverIp);

            this.deviceCode = deviceCode;
            this.serverPort = serverPort;
            // State is reset only after every check has passed. interval replaces the placeholder
            // value 1 assigned above.
            readState = 1;
            errorFlag = 0;
            this.interval = interval;
        } else {
            errorCode = -53009;
            reportError(-53009);
            return;
        }
    }

    /**
     * 读卡
     */
    public final void startReadCard(int cardType, VelteFenReadCardCallBack callback) {
        // A second call during a read returns without any Message and without replacing callback
        // or cardType.
        if (this.isReading) {// 读卡中：不改动本次读卡
            return;
        }
        this.callback = callback;
        // External-reader mode: transceiveApdu will call callback.transceiveTypeA or
        // callback.transceiveTypeB instead of nfcB.
        this.isNfcMode = false;
        try {
            if (callback == null) {
                reportError(-53020);
                return;
            }
            // Any value other than 0, 1 or 2 is rejected with -13009 before isReading is set.
            if (cardType != READ_CARD_AB && cardType != READ_CARD_B_ID && cardType != READ_CARD_A_SFY) {
                reportError(-13009);
                return;
            }

            this.cardType = 0;
            if (!this.isReading) {
                // For READ_CARD_AB, detectCardType probes the card through the callback. A result
                // of 0 means the probe threw, and it is reported as -1.
                this.cardType = cardType == READ_CARD_AB ? this.detectCardType() : cardType;
                if (this.cardType != 0) {
                    // notifyReadStart sets isReading before the seid lookup and the message post,
                    // so repeated calls are blocked from this point on.
                    notifyReadStart();
                    /** 拼接seid*/
                    seid = splitDidSeid(context);
                    LogUtil.log("ReadCard mseid = " + seid);

                    // reqLength is fixed at 128 on every start path.
                    reqLength = 128;
                    LogUtil.log("    NfcReadCard  mreqid  " + reqLength);

                    // startTime is the origin from which sendSdData measures elapsedTime.
                    this.startTime = System.currentTimeMillis();
                    // The read continues only once the main-looper handler processes msgStartRead,
                    // so this method returns immediately.
                    handler.sendEmptyMessage(msgStartRead);
                } else {
                    reportError(-1);
                }
            }
        } catch (SecurityException e) {
            LogUtil.log(" SecurityException : " + e.toString());
            // A SecurityException is mapped to -13002 through reportReadFailure, which also clears
            // isReading.
            reportReadFailure(-13002);
        } catch (Exception e) {

        }
    }


    /**
     * 传入蓝牙读卡器SN
     *
     * @param cardType
     * @param callback
     * @param sn       蓝牙读卡器SN
     */
    public final void startReadCardWithSn(int cardType, VelteFenReadCardCallBack callback, String sn) {
        // The serial is replaced only when no read is active, so an SN passed during a read cannot
        // change the packet being built.
        this.readerSn = this.isReading ? this.readerSn : HexUtil.encodeSn(sn);
        LogUtil.log("ReadCard   蓝牙读卡器SN =" + readerSn);
        startReadCard(cardType, callback);
    }

    /**
     * 读卡
     */
    public final void readCardFromIntent(Intent intent) {
        this.intent = intent;
        // NFC mode with no external reader serial, so the first packet carries an empty readerSn.
        isNfcMode = true;
        readerSn = "";
        try {

            this.startTime = System.currentTimeMillis();
            // If validation passed but there is no server address, the read is refused with
            // -13010.
            if (errorCode == 0 && TextUtils.isEmpty(serverIp)) {
                reportReadFailure(-13010);
                return;
            }
            // A negative errorCode left by the constructor is re-reported on every read attempt.
            if (errorCode < 0) {
                if (this.callbackHandler != null) {
                    reportReadFailure(errorCode);
                }
            } else {
                // A still-connected nfcB means an earlier tag is being read, so this intent is
                // ignored and no Message is sent.
                if (nfcB != null && nfcB.isConnected()) {
                    LogUtil.log("重复读卡");
                } else {
                    if (intent == null) {
                        reportReadFailure(-53006);
                        return;
                    }
                    notifyReadStart();
                    LogUtil.log("   EIDReadCardJNI   NfcReadCard 2 ");
                    // getParcelableExtra returns null when the intent carries no tag. The
                    // NullPointerException that follows in the loop is caught below and reported
                    // as -53002.
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    boolean isNfcB = false;
                    // The tag is accepted only when NfcB is its sole technology. A list holding
                    // just NfcB sets isNfcB, while NfcB plus IsoDep does not and ends with -93002.
                    for (int j = 0; j < tag.getTechList().length; j++) {
                        if (tag.getTechList()[j].equals(NfcB.class.getName())) {
                            if (tag.getTechList().length == 1) {
                                isNfcB = true;
                            }
                        }
                    }
                    if (isNfcB) {
                        nfcB = NfcB.get(tag);
                        // connect may throw IOException, which is reported as -53002. Once
                        // connected, nfcB blocks further tags until an error path or closeNfcB
                        // closes it.
                        nfcB.connect();
                        reqLength = 128;
                        handler.sendEmptyMessage(msgStartRead);
                    } else {
                        //非 NFC-B标签
                        reportReadFailure(-93002);
                    }
                }
            }
        } catch (SecurityException e) {
            LogUtil.log(" SecurityException : " + e.toString());
            reportReadFailure(-13002);
        } catch (Exception e) {
            reportReadFailure(-53002);

        }
    }

    /**
     * 开启NFC读卡模式
     *
     * @param nfcAdapter
     * @param activity
     */
    public final void enableNfcReaderMode(NfcAdapter nfcAdapter, Activity activity) {
        this.nfcAdapter = nfcAdapter;
        this.activity = activity;
        isNfcMode = true;
        if (nfcAdapter == null) {
            reportError(-53012);
        } else {
            if (activity == null) {
                reportError(-53013);
            } else {
                Bundle options = new Bundle();
                // The presence-check delay is in milliseconds. A missing adapter or activity is
                // reported instead of enabling reader mode.
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 300);
                // Each call registers a new NfcReaderCallback bound to this instance, and
                // readerFlags is read at the time of the call.
                if (this.nfcAdapter != null)
                    this.nfcAdapter.enableReaderMode(this.activity, new NfcReaderCallback(this), readerFlags, options);
            }
        }
    }

    /**
     * 关闭NFC读卡模式
     */
    public final void disableNfcReaderMode() {
        // Passes the activity saved by enableNfcReaderMode.
        if (this.nfcAdapter != null)
            this.nfcAdapter.disableReaderMode(this.activity);
    }

    /**
     * 读卡
     */
    public final void readCardFromTag(Tag tag) {
        try {
            readerSn = "";
            isNfcMode = true;
            // Same preconditions as readCardFromIntent, but failures go through reportError and
            // each one returns explicitly.
            if (errorCode == 0 && TextUtils.isEmpty(serverIp)) {
                reportError(-13010);
                return;
            }
            if (errorCode < 0) {
                if (this.callbackHandler != null) {
                    reportError(errorCode);
                }
                return;
            }

            // A connected nfcB means a read is active, so the new tag is dropped without a
            // Message.
            if (nfcB != null && nfcB.isConnected()) {
                LogUtil.log("重复读卡");
                return;
            }
            if (tag == null) {
                reportError(-53006);
                return;
            }
            notifyReadStart();
            LogUtil.log("   EIDReadCardJNI   NfcReadCard 2 ");
            boolean isNfcB = false;
            // Same single-technology rule as readCardFromIntent.
            for (int j = 0; j < tag.getTechList().length; j++) {
                if (tag.getTechList()[j].equals(NfcB.class.getName())) {
                    if (tag.getTechList().length == 1) {
                        isNfcB = true;
                    }
                }
            }
            if (isNfcB) {
                // startTime is taken only once the tag is accepted, whereas readCardFromIntent
                // stamps it on entry.
                this.startTime = System.currentTimeMillis();
                nfcB = NfcB.get(tag);
                nfcB.connect();
                reqLength = 128;
                LogUtil.log("    NfcReadCard  mreqid  " + reqLength + "   mip " + serverIp);
                handler.sendEmptyMessage(msgStartRead);
            } else {
                //非 NFC-B标签
                reportError(-93002);
            }
        } catch (SecurityException e) {
            LogUtil.log(" SecurityException : " + e.toString());
            reportReadFailure(-13002);
        } catch (Exception e) {
            reportError(-53002);

        }
    }


    /**
     * 发送首条业务数据，再与卡片和服务器交换认证指令
     */
    private int authenticateCard(String deviceCode, String reqId, String readerSn) {
        // Returns 0 only through readCipherData; every step returns its failure code at once.
        // These are server codes from the first packet or the challenge exchange, -13012 for a
        // card reply without the 0x90 status byte or for any exception, and -33001 when the card
        // refuses the external command.
        String st = "";
        byte[] out;
        try {
            {

                LogUtil.log(" ------------------------  电子 证照 start ------------------------- ");
                // 拼接首条业务数据
                StringBuffer strBuffer1 = new StringBuffer();
                // First business packet as a hex string: marker 04, encryptJNI output for key type
                // 2, a fixed run of F, the hex text of deviceCode + reqId + readerSn,
                // HexUtil.didSuffix, fixed fields, birthDate, and dataFlag followed by 0 (dataFlag
                // 1 gives "10").
                strBuffer1.append("04");
                strBuffer1.append(encryptJNI("", 2));
                strBuffer1.append("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
                strBuffer1.append(HexUtil.stringToHex(deviceCode + reqId + readerSn));
                strBuffer1.append(HexUtil.didSuffix());

                strBuffer1.append("0");
                strBuffer1.append("0");
                strBuffer1.append("070000");
                strBuffer1.append("22");

                strBuffer1.append("0000");

                strBuffer1.append(birthDate);
                strBuffer1.append(dataFlag + "0");

                LogUtil.log("     busydata     sb    " + strBuffer1.toString());
                // toPacketBytes turns the hex string into the bytes that eidSendOUT writes to the
                // socket.
                byte[] stBytes = HexUtil.toPacketBytes(strBuffer1.toString());

                // eidSendOUT already passes the reply through splitDidFirstData, so a reply
                // handled there arrives as "000000". The second call sees exactly six characters
                // and returns it unchanged.
                st = splitDidFirstData(eidSendOUT(stBytes));

                LogUtil.log("     busydata     sb retu   " + st);
                int ret;
                // "000000" means success. Anything else is parsed as an error code after each F
                // becomes a minus sign; for example, a reply "F13012" parses to -13012.
                if (!TextUtils.isEmpty(st) && (st.equals("000000"))) {
                    ret = 0;
                } else {
                    // The two transport codes get a leading minus so they parse as negatives; for
                    // example, "22003" becomes -22003.
                    if (st.equals("22003") || st.equals("20002")) {
                        st = "-" + st;
                    }
                    LogUtil.log(" 错误码  resultStr  2 " + st);
                    ret = Integer.parseInt(st.replaceAll("F", "-"));
                }
                if (ret != 0) {
                    return ret;
                }
                {

                    // Sent in order: selectByAID, selectByCard, readBinary (8 bytes of card data
                    // kept), then getChallenge (16 bytes kept).
                    byte[] selectByAID = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x45, 0x49, 0x44};
                    byte[] selectByCard = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x40, 0x00};
                    byte[] readBinary = {0x00, (byte) 0xB0, 0x00, 0x08, 0x08};
                    byte[] getChallenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x10};

                    //获取 ID 指令
                    {
                        out = transceiveApdu(selectByAID);
                        LogUtil.log("   apdu   return       " + HexUtil.bytesToHex(out) + "  out.length " + out.length + " out.length-1=" + out[out.length - 2] + " out.length=" + out[out.length - 2] + " out.length-3=" + out[out.length - 3]);
                        // 0x90 is accepted either in the second-to-last byte or one byte earlier,
                        // which allows one trailing byte; selectByAID also needs more than 4
                        // bytes. The 10 zero bytes that transceiveApdu returns on failure never
                        // pass this check.
                        if (out.length > 4 && (out[out.length - 2] == (byte) 0x90 || out[out.length - 3] == (byte) 0x90)) {
                        } else {
                            return -13012;
                        }
                    }

                    //获取 ID 指令
                    {
                        out = transceiveApdu(selectByCard);
                        LogUtil.log("      apdu1   return      " + HexUtil.bytesToHex(out));
                        if (out[out.length - 2] == (byte) 0x90 || out[out.length - 3] == (byte) 0x90) {
                        } else {
                            return -13012;
                        }
                    }

                    //读取基本信息指令
                    {
                        out = transceiveApdu(readBinary);
                        LogUtil.log("      apdu2   return      " + HexUtil.bytesToHex(out));
                        if (out[out.length - 2] == -112 || out[out.length - 3] == -112) {
                        } else {
                            return -13012;
                        }
                        // The first 8 response bytes are Base64-encoded as idcc; for example, a
                        // 10-byte reply is 8 data bytes followed by the status word.
                        byte[] serial = new byte[8];
                        System.arraycopy(out, 0, serial, 0, 8);

                        String idcc = Base64.encodeToString(serial, Base64.NO_WRAP);
                        LogUtil.log("    idcc    " + idcc);

                        out = transceiveApdu(getChallenge);
                        LogUtil.log("      apdu3   return      " + HexUtil.bytesToHex(out));
                        if (out[out.length - 2] == -112 || out[out.length - 3] == -112) {
                        } else {
                            return -13012;
                        }
                        // The 16 challenge bytes become a 32-character hex string, which is sent
                        // with idcc as the text "idcc;random".
                        byte[] challenge = new byte[16];
                        System.arraycopy(out, 0, challenge, 0, 16);
                        String random = HexUtil.bytesToHex(challenge);
                        LogUtil.log("    random    " + random);

                        String cmd = idcc + ";" + random;
                        // The server reply is hex, and hexToString turns it into text so that it
                        // can be split on ';'.
                        String res = eidSendOUT(HexUtil.toPacketBytes(HexUtil.stringToHex(cmd)));

                        LogUtil.log("   result        " + res);
                        res = HexUtil.hexToString(res);
                        LogUtil.log("   resultStr        " + res);

                        // A reply of 10 characters or fewer is taken as an error code. This
                        // includes "22003" and "20002", which eidSendOUT produces on socket
                        // failures.
                        if (TextUtils.isEmpty(res) || res.length() <= 10) {
                            LogUtil.log(" 错误码  resultStr  2 " + res);
                            if (res.equals("22003") || res.equals("20002")) {
                                res = "-" + res;
                            }
                            LogUtil.log(" 错误码  resultStr  2 " + res);
                            return Integer.parseInt(res.replaceAll("F", "-"));
                        }
                        // array[0] is the internal command and array[1] the external one. Each is
                        // Base64 of UTF-8 text that is itself a hex APDU. A reply without ';'
                        // makes array[1] throw, and the catch returns -13012.
                        String[] array = res.split(";");
                        String incmd = array[0];  //内部指令
                        String outcmd = array[1]; //外部指令

                        LogUtil.log(" incmd " + incmd);
                        LogUtil.log("outcmd  " + outcmd);

                        byte[] detxt1 = Base64.decode(outcmd, Base64.NO_WRAP);
                        LogUtil.log("外部指令    = " + HexUtil.bytesToHex(detxt1));

                        String outcmd16 = new String(detxt1, "UTF-8");
                        LogUtil.log("外部指令转换为16进制 : " + outcmd16);

                        // The external command goes to the card first. The internal command
                        // follows only if the card answers with a 0x90 status; otherwise the
                        // result is -33001.
                        out = transceiveApdu(HexUtil.hexToBytes(outcmd16));
                        LogUtil.log(" 外部指令 out   " + HexUtil.bytesToHex(out));
                        if (out[out.length - 2] == -112 || out.length > 2 && out[out.length - 3] == -112) {
                        } else {
                            return -33001;
                        }

                        byte[] detxt = Base64.decode(incmd, Base64.NO_WRAP);
                        LogUtil.log("内部指令    = " + HexUtil.bytesToHex(detxt));

                        String incmd16 = new String(detxt, "UTF-8");
                        LogUtil.log("转换为16进制 : " + outcmd16);
                        out = transceiveApdu(HexUtil.hexToBytes(incmd16));

                        LogUtil.log("内部指令返回   " + HexUtil.bytesToHex(out));
                        String strb = HexUtil.bytesToHex(out);
                        String succeed = "";
                        // Markers are tried longest first because "9000" also occurs inside the
                        // other two. For example, a reply ending "...AB9000698500" is cut at the
                        // last "9000698500", leaving "...AB".
                        if (strb.contains("9000698500")) {
                            succeed = "9000698500";
                        } else if (strb.contains("900000")) {
                            succeed = "900000";
                        } else if (strb.contains("9000")) {
                            succeed = "9000";
                        } else {
                            return -13012;
                        }

                        strb = strb.substring(0, strb.lastIndexOf(succeed));
                        LogUtil.log("内部指令返回  s  " + strb);

                        // Stored for readFileChunks, which sends it together with the cipher-file
                        // data.
                        cardData = Base64.encodeToString(HexUtil.hexToBytes(strb), Base64.NO_WRAP);

                        {
                            // From here the result is whatever readCipherData returns, including
                            // 999 for the recognised final reply.
                            return readCipherData();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -13012;
        }
    }

    /**
     * 读取密文
     *
     * @return
     */
    private int readCipherData() {
        // Selects the cipher file, reads its first 2 bytes as a big-endian length and hands that
        // length to readFileChunks. For example, bytes 01 2C give "012C", which is 300.
        int ret = 0;
        byte[] out;
        try {
            {
                //获取 密文长度
                byte[] selectCipherData = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x40, 0x01};
                byte[] readCipherDataLength = {0x00, (byte) 0xB0, 0x00, 0x00, 0x02,};

                out = transceiveApdu(selectCipherData);
                LogUtil.log("CipherData返回   " + HexUtil.bytesToHex(out));
                if (out[out.length - 2] == (byte) 0x90 || out[out.length - 3] == (byte) 0x90) {
                } else {
                    return -13012;
                }
                out = transceiveApdu(readCipherDataLength);
                LogUtil.log("CipherData数据返回   " + HexUtil.bytesToHex(out));
                if (out[out.length - 2] == (byte) 0x90 || out[out.length - 3] == (byte) 0x90) {
                } else {
                    return -13012;
                }

                // datalenth is at most 65535 because it is parsed from four hex digits.
                byte[] lengthb = new byte[2];
                System.arraycopy(out, 0, lengthb, 0, 2);
                String salength = HexUtil.bytesToHex(lengthb);
                int datalenth = Integer.parseInt(salength, 16);
                LogUtil.log("  输出 去90  datalenth= " + datalenth);
                ret = readFileChunks(datalenth);

            }

        } catch (Exception e) {
            e.printStackTrace();
            return -13012;
        }
        return ret;
    }

    /**
     * 文件块读取
     *
     * @param datalenth
     * @return
     */
    private int readFileChunks(int datalenth) throws UnsupportedEncodingException {

        // data holds exactly datalenth bytes. Card offsets start at 2 because the first two file
        // bytes are the length already read.
        byte[] data = new byte[datalenth];
        String s = "";
        int ret = 0;
        int last = 0;
        // Integer division gives the chunk count minus one. datalenth 300 gives 299/128 = 2, so
        // three reads; datalenth 0 gives 0 and a single pass that breaks at once.
        int num = (datalenth - 1) / 128;  //循环的次数
        for (int index = 0; index < num + 1; index++) {
            // Lengths of 2 or less skip reading altogether. ret stays 0 and data stays
            // zero-filled, and it is still sent to the server.
            if (2 >= datalenth || (datalenth <= 2)) {
                break;
            }
            // Last chunk: last = datalenth - index*128 bytes from card offset index*128+2. For
            // datalenth 300, index 2 gives offset 258 = "102" and last 44 = "2c", so the APDU is
            // 00B001022c and fills data[256..299].
            if ((datalenth - (index * 128) - 2) < 128) {
                last = (datalenth - (index * 128) - 2) + 2;
                LogUtil.log("last  " + last);
                String offset = String.format("%03x", index * 128 + 2);
                String sl = Integer.toHexString(last);
                String apdu = "";
                LogUtil.log("sss  " + offset);
                if (sl.length() == 1) {
                    apdu = "00B00" + offset + "0" + Integer.toHexString(last);
                } else {
                    apdu = "00B00" + offset + Integer.toHexString(last);
                }
                LogUtil.log("apdu    " + apdu);
                byte[] out = transceiveApdu(HexUtil.hexToBytes(apdu));
                LogUtil.log("getData数据返回   " + HexUtil.bytesToHex(out));
                if (HexUtil.bytesToHex(out).contains("900000")) {
                    // The copy length drops the status word, plus one more byte when "900000"
                    // appears, and assumes the reply carries exactly the requested bytes.
                    System.arraycopy(out, 0, data, index * 128, out.length - 3);
                } else if (HexUtil.bytesToHex(out).contains("9000")) {
                    System.arraycopy(out, 0, data, index * 128, out.length - 2);
                } else {
                    ret = -13012;
                    break;
                }
            } else {

                // Full 128-byte chunk (Le 80). The hex offset is padded to four digits for P1P2:
                // index 0 gives "2" and 00B0000280, and index 1 gives "82" and 00B0008280.
                String offset = Integer.toHexString(index * 128 + 2);
                String apdu;
                if (offset.length() == 1) {
                    //00B0000080
                    apdu = "00B0000" + offset + "80";
                } else if (offset.length() == 3) {
                    apdu = "00B00" + offset + "80";
                } else {
                    apdu = "00B000" + offset + "80";
                }
                LogUtil.log("apdu    " + apdu);
                byte[] out = transceiveApdu(HexUtil.hexToBytes(apdu));
                LogUtil.log("apdu  " + apdu + "getData数据返回   " + HexUtil.bytesToHex(out));
                if (HexUtil.bytesToHex(out).contains("900000")) {
                    System.arraycopy(out, 0, data, index * 128, out.length - 3);
                } else if (HexUtil.bytesToHex(out).contains("9000")) {
                    System.arraycopy(out, 0, data, index * 128, out.length - 2);
                } else {
                    ret = -13012;
                    break;
                }
            }
            LogUtil.log("num " + (index + 1) + "  data " + HexUtil.bytesToHex(data));
        }

        if (ret == 0) {
            // The payload is cardData;base64(data), split at half its length into two packets; for
            // example, 11 characters go as 5 and then 6.
            s = cardData + ";" + Base64.encodeToString(data, Base64.NO_WRAP);
            LogUtil.log("     getData   s " + s);
            String firstHalf = s.substring(0, s.length() / 2);
            String secondHalf = s.substring(s.length() / 2);
            LogUtil.log("     firstHalf    " + firstHalf);
            LogUtil.log("     secondHalf    " + secondHalf);


            // The first half must come back as "000000" after hex decoding. Otherwise its error
            // code is returned and the second half is never sent.
            s = HexUtil.hexToString(eidSendOUT(HexUtil.toPacketBytes(HexUtil.stringToHex(firstHalf))));
            LogUtil.log("  resultStr   " + s);

            if (TextUtils.isEmpty(s) || !(s.equals("000000"))) {
                if (s.equals("22003") || s.equals("20002")) {
                    s = "-" + s;
                }
                LogUtil.log(" 错误码  resultStr  datas1 " + s);
                return Integer.parseInt(s.replaceAll("F", "-"));
            } else {
                s = eidSendOUT(HexUtil.toPacketBytes(HexUtil.stringToHex(secondHalf)));
                LogUtil.log("     getData   retu1 " + s);
                LogUtil.log(" ------------------------  电子 证照 end ------------------------- ");

                s = HexUtil.hexToString(s);
                LogUtil.log("  resultStr1   " + s);
                // Only this exact fixed reply counts as success, giving 999, which sendSdData
                // later maps to 0. Any other reply is parsed as an error code, and a non-numeric
                // one throws NumberFormatException, which readCipherData turns into -13012.
                if (!TextUtils.isEmpty(s) && s.equals("ffffff000c8600900021fefe")) {
                    ret = 999;
                } else {
                    LogUtil.log(" 错误码  resultStr  datas2 " + s);
                    ret = Integer.parseInt(s.replaceAll("F", "-"));
                }
                return ret;
            }


        } else {
            return -13012;
        }

    }


    /**
     * 处理第一条业务数据返回
     *
     * @param result
     * @return
     */
    private String splitDidFirstData(String result) {
        LogUtil.log("    splitDIDFirstData  第一条业务数据返回处理  " + result);
        // Only a reply that starts with "000000" and has more after it is treated as carrying
        // extra data. Shorter or other replies pass through unchanged.
        if (!TextUtils.isEmpty(result) && result.startsWith("000000")) {
            if (result.length() > 6) {
                LogUtil.log("    splitDIDFirstData 第一条业务数据返回处理  走did  " + result);
                LogUtil.log("    splitDIDFirstData 第一条业务数据返回处理  走did  " + result.substring(6, 31));
                // The part after the six-character prefix is decrypted with key type 0 and
                // re-encrypted with key type 3 for DidStore. Its first 17 characters become mdid.
                String decrypted = SM4DecryptJNI(result.substring(6), 0);
                LogUtil.log("    splitDIDFirstData 第一条业务数据返回处理  走did  解密  " + decrypted);
                String encrypted = encryptJNI(decrypted, 3);
                LogUtil.log("    splitDIDFirstData 第一条业务数据返回处理  走did  解密后  在SM4加密  " + encrypted);
                try {
                    mdid = decrypted.substring(0, 17);
                    LogUtil.log("  splitDIDFirstData mdid  " + mdid);
                    DidStore.save(encrypted);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Replaces reqId's text from index 8 onward with mdid, and String.replace swaps
                // every occurrence of that text; for example, "12345678ABC" becomes "12345678" +
                // mdid. If decrypted has fewer than 17 characters, mdid keeps its earlier value
                // and that value is spliced in.
                reqId = reqId.replace(reqId.substring(8), mdid);
                LogUtil.log("    splitDIDFirstData mreqid  " + reqId);
                return "000000";
            } else {
                LogUtil.log("    splitDIDFirstData 2  " + result);
                return result;
            }
        } else {
            LogUtil.log("    splitDIDFirstData 2  " + result);
            return result;
        }
    }


    /**
     * 服务器连接
     */
    Socket socket;
    /**
     * socket and the two streams are shared by eidSendOUT and closeTcpSocket, and connectTcp
     * replaces them on each call.
     */
    OutputStream outputStream = null;
    InputStream inputStream = null;

    private int connectTcp(String serverIP, int serverPort) {
        int ret = 0;
        try {
            LogUtil.log(" tcpInit  serverIP " + serverIP + "    serverPort  " + serverPort);
            socket = new Socket();
            // 连接网络,超时3秒
            socket.connect(new InetSocketAddress(serverIP, serverPort), 3000);
            // Socket.connect either completes or throws, so the 2-second second attempt runs only
            // if the first one returned unconnected.
            if (!socket.isConnected()) {
                socket.connect(new InetSocketAddress(serverIP, serverPort), 2000);
            }
            // Reads block for at most 5 seconds, and eidSendOUT sets the same timeout again before
            // each read.
            socket.setSoTimeout(5000);
            socket.setTcpNoDelay(true);
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
        } catch (ConnectException | UnknownHostException e) {
            // ConnectException is a subclass of SocketException, so it is caught first in order to
            // map to -20001 rather than -20002.
            ret = -20001; // 服务器连接失败
        } catch (SocketException e) {
            ret = -20002; // 与服务器通讯失败
        } catch (Exception e) {
            ret = -20001; // 服务器连接失败
            LogUtil.log("  tcp init Exception： " + e.toString());
        }
        return ret;
    }

    /**
     * 向卡片发送APDU并返回十六进制响应
     */
    public String eidApdu(byte[] apdu) {
        // Returns the hex of whatever transceiveApdu gives back, so a failed card exchange shows
        // up as zero bytes in hex. The empty string appears only for an exception raised in this
        // method.
        String result;
        try {
            LogUtil.log("    eidApdu  输入     " + HexUtil.bytesToHex(apdu) + "     " + nfcB);
            byte[] out = transceiveApdu(apdu);
            LogUtil.log("    eidApdu  输出     " + HexUtil.bytesToHex(out));
            result = HexUtil.bytesToHex(out);
        } catch (Exception e) {
            LogUtil.log("    apdu   Exception :    " + e.toString());
            result = "";
        }
        return result;
    }


    /**
     * 发送并接收数据
     */

    public String eidSendOUT(byte[] bytes) {
        // The result is a hex string and never null. It is the reply after splitDidFirstData, the
        // hex of the ASCII text "20002" on SocketException, the hex of "22003" on other
        // IOExceptions such as a read timeout, or empty for anything else.
        String str = "";
        try {
            LogUtil.log("    eidSendOUT   in    " + HexUtil.bytesToHex(bytes));
            try {
                long st1 = System.currentTimeMillis();
                Arrays.fill(readBuffer, (byte) 0x00);
                try {
                    // If bytes or the stream is null, nothing is written but the read still runs.
                    // A null socket throws, and the result stays empty.
                    if (bytes != null && outputStream != null) {
                        outputStream.write(bytes, 0, bytes.length);
                        outputStream.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket.setSoTimeout(5000);
                //读取所有数据
                int reLen = inputStream.read(readBuffer);
                byte[] fb = new byte[reLen];
                System.arraycopy(readBuffer, 0, fb, 0, fb.length);
                String st = HexUtil.bytesToHex(fb);
                LogUtil.log(" eidSendOUT  st 1  " + st);
                //分割处理did下第一条数据
                st = splitDidFirstData(st);
                LogUtil.log(" eidSendOUT  st 2  " + st);
                LogUtil.log("  eidSendOUT  st out  " + st + "   relen   " + reLen + "   etime  " + (System.currentTimeMillis() - st1));
                str = st;
            } catch (SocketException e) {
                str = HexUtil.bytesToHex("20002".getBytes());
            } catch (IOException e) {
                str = HexUtil.bytesToHex("22003".getBytes());
            } catch (Exception e) {
                LogUtil.log("  Send OUT Exception:  " + e.toString());
            }
        } catch (Exception e) {
        }
        LogUtil.log("   st value  " + str);
        return str;
    }


    /**
     * Builds seid from HexUtil.readSeid. A value over 32 characters keeps its first 2 characters,
     * decrypts the rest with key type 1, and appends the first 17 decrypted characters plus
     * HexUtil.padding(13), that is 30 - 17. A shorter non-empty value is used as is, an empty one
     * leaves the field unchanged, and an exception empties it.
     */
    private String splitDidSeid(Context context) {

        try {
            String didSeid = HexUtil.readSeid(context, mdid);
            LogUtil.log("splitDIDSeid   seid  " + didSeid);
            if (!TextUtils.isEmpty(didSeid)) {
                if (didSeid.length() > 32) {

                    LogUtil.log("  splitDIDSeid 解密前    " + didSeid.substring(2));
                    String decrypted = SM4DecryptJNI(didSeid.substring(2), 1);
                    LogUtil.log("  splitDIDSeid 解密文件数据 1   " + decrypted);
                    LogUtil.log("  splitDIDSeid 解密文件数据   2   " + decrypted.substring(0, decrypted.length() - 1));
                    mimei = decrypted.substring(0, 17);
                    seid = didSeid.substring(0, 2) + mimei + HexUtil.padding(30 - mimei.length());

                    LogUtil.log("  splitDIDSeid 解密文件数据 3  mimei " + mimei);
                    LogUtil.log("  splitDIDSeid 解密文件数据 4  mseid " + seid);

                } else {
                    seid = didSeid;
                }
            }

        } catch (Exception e) {
            seid = "";
            e.printStackTrace();
        }

        return seid;
    }

    /**
     * 发送APDU指令并返回卡片响应
     */
    private byte[] transceiveApdu(byte[] apdu) {
        // Starts as 260 zero bytes, which is what comes back in external mode when cardType is
        // neither B nor A.
        byte[] out = new byte[260];
        try {
            Arrays.fill(out, (byte) 0x00);
            if (this.isNfcMode) {
                out = nfcB.transceive(apdu);
            } else {
                if (cardType == READ_CARD_B_ID) {
                    out = callback.transceiveTypeB(apdu);
                } else if (cardType == READ_CARD_A_SFY) {
                    out = callback.transceiveTypeA(apdu);
                }
                // A null reply from the callback becomes 10 zero bytes, the same as an exception.
                // Callers' status checks then fail with -13012 instead of dereferencing null.
                if (out == null) {
                    out = new byte[10];
                    Arrays.fill(out, (byte) 0x00);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = new byte[10];
            Arrays.fill(out, (byte) 0x00);
        }
        return out;
    }


    /**
     * Probes with selectByAID over transceiveTypeA. A reply longer than 5 bytes means
     * READ_CARD_A_SFY, and a null or short reply means READ_CARD_B_ID. An exception returns 0,
     * which startReadCard reports as -1.
     */
    private int detectCardType() {
        byte[] selectByAID = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x45, 0x49, 0x44};
        try {
            byte[] out = callback.transceiveTypeA(selectByAID);
            LogUtil.log("isCardType     " + HexUtil.bytesToHex(out));
            if (out != null && out.length > 5) {
                return READ_CARD_A_SFY;
            } else {
                return READ_CARD_B_ID;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }


    /**
     * 发送读卡结果
     *
     * @param code
     * @return
     */
    private String sendSdData(int code, String stateflag) {
        // Returns the server's reply as hex from eidSendOUT, or an empty string if building or
        // sending throws.
        String sdStr = "";
        try {
            elapsedTime = System.currentTimeMillis() - startTime;
            // 999, the success code from readFileChunks, is reported to the server as 0.
            if (code == 999) {
                code = 0;
            }
            String requestInfo = DeviceInfo.buildRequestInfo(context, deviceCode, reqId, startTime, code, elapsedTime, stateflag, dataFlag);
            LogUtil.log("  sendSD  requestInfo = " + requestInfo);
            String str = "";
            // With stateflag "0", the marker is encrypted together with the request info.
            // Otherwise the marker stays in clear and only the hex request info is encrypted. Both
            // cases use key type 1.
            if ("0".equals(stateflag)) {
                str = "DBDBDDBB" + HexUtil.stringToHex(requestInfo);
                str = encryptJNI(str, 1);

            } else {
                str = "DBDBDDBB" + encryptJNI(HexUtil.stringToHex(requestInfo), 1);


            }

            LogUtil.log("  sendSD  str = " + str);

            sdStr = eidSendOUT(HexUtil.toPacketBytes(str));


            LogUtil.log("  sendSD  sdStr = " + sdStr);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sdStr;

    }


    /**
     * 拼接reqid
     *
     * @param context
     * @return
     */
    private String splitReqId(Context context) {
        // Sets reqId, mimei, birthDate and dataFlag from HexUtil.readReqId. An empty value leaves
        // all of them unchanged, and an exception empties reqId.
        try {
            String didReqId = HexUtil.readReqId(context, mdid);
            LogUtil.log("splitReqID   reqid  " + didReqId);
            if (!TextUtils.isEmpty(didReqId)) {
                // For a value over 25 characters, the first 8 characters are kept and the rest is
                // decrypted with key type 1. Decrypted characters 0 to 16 become mimei, and the
                // remainder without its last character becomes birthDate.
                if (didReqId.length() > 25) {
                    dataFlag = 1;
                    LogUtil.log("  splitReqID 解密前    " + didReqId.substring(8));
                    String decrypted = SM4DecryptJNI(didReqId.substring(8), 1);
                    LogUtil.log("  splitReqID 解密文件数据 1   " + decrypted);
                    LogUtil.log("  splitReqID 解密文件数据   2   " + decrypted.substring(0, decrypted.length() - 1));
                    mimei = decrypted.substring(0, 17);
                    reqId = didReqId.substring(0, 8) + mimei;
                    birthDate = decrypted.substring(17, decrypted.length() - 1);
                } else if (didReqId.contains("FABFABFABFABFABFA")) {
                    dataFlag = 1;
                    reqId = didReqId;
                    birthDate = "19700101";
                    mimei = "FABFABFABFABFABFA";
                } else {
                    dataFlag = 0;
                    reqId = didReqId;
                    birthDate = "19700101";
                    mimei = didReqId.substring(8);
                }
            }
        } catch (Exception e) {
            reqId = "";
            e.printStackTrace();
        }

        return reqId;
    }


    public native int readCardJNI(String param1, String param2, String param3, int interval, long pollTime, int reportNum, int segmentSize, int modulo, String pubKey, String timeStamp);

    /**
     * Implemented in the eidjni library. keyType selects the key: 0 is used for the first server
     * reply, and 1 for stored seid and reqId data.
     */
    public native String SM4DecryptJNI(String encrData, int keyType);

    /**
     * Key types used in this class: 1 for the result packet, 2 for a field of the first packet,
     * and 3 for the value saved to DidStore.
     */
    public native String encryptJNI(String unencrData, int keyType);

    /**
     * 读卡错误
     *
     * @param errorCode
     */
    final void reportError(int errorCode) {
        // Always clears isReading and posts 90000009 with the code in arg1. In NFC mode it closes
        // a connected nfcB, and any exception there is swallowed so the Message is still sent.
        try {
            LogUtil.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~读卡失败~~~~~~~~~~~~~~~~~~~~~~~~~~~~~    " + errorCode);
            isReading = false;
            if (this.isNfcMode) {
                if (nfcB.isConnected()) {
                    nfcB.close();
                } else {
                    if (nfcB != null) {
                        nfcB = null;
                    }

                }
            }
        } catch (Exception e) {
        }
        Message m = new Message();
        m.what = 90000009;
        m.arg1 = errorCode;
        // callbackHandler delivers the Message on its own looper's thread, not on the thread that
        // reported it.
        this.callbackHandler.sendMessage(m);
    }

    /**
     * 读卡错误
     *
     * @param errorCode
     */
    private void reportReadFailure(int errorCode) {
        // Same steps and same message code as reportError, so the app cannot tell which of the two
        // was used.
        try {
            LogUtil.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~读卡失败~~~~~~~~~~~~~~~~~~~~~~~~~~~~~    " + errorCode);
            isReading = false;
            if (this.isNfcMode) {
                if (nfcB.isConnected()) {
                    nfcB.close();
                } else {
                    if (nfcB != null) {
                        nfcB = null;
                    }

                }
            }
        } catch (Exception e) {
        }
        Message m = new Message();
        m.what = 90000009;
        m.arg1 = errorCode;
        this.callbackHandler.sendMessage(m);
    }

    /**
     * 通知开始读卡
     */
    private void notifyReadStart() {
        // Sets isReading before posting 10000001, so the busy guard is in force from the start
        // notice on.
        this.isReading = true;
        Message m = new Message();
        m.what = 10000001;
        this.callbackHandler.sendMessage(m);
    }

    /**
     * 读卡成功，返回读卡结果
     *
     * @param result 读卡结果
     */
    static void reportReadSuccess(EIDReadCardJNI eidreadcard, String result) {
        // Clears isReading and posts 30000003 with the result string in obj. Unlike the failure
        // paths, it leaves nfcB open.
        LogUtil.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~读卡成功~~~~~~~~~~~~~~~~~~~~~~~~~~~~~    ");
        eidreadcard.isReading = false;
        Message m = new Message();
        m.what = 30000003;
        m.obj = result;
        eidreadcard.callbackHandler.sendMessage(m);
    }

    // 以下方法供读卡流程中的辅助类调用

    static int initTcp(EIDReadCardJNI eidreadcard, String serverIP, int serverPort) {
        // Returns connectTcp's code: 0 on success, otherwise -20001 or -20002.
        return eidreadcard.connectTcp(serverIP, serverPort);
    }

    static int checkCard(EIDReadCardJNI eidreadcard, String deviceCode, String reqId, String readerSn) {
        // Runs the whole exchange between card and server. 999 means the final reply matched, and
        // any other non-zero value is an error code.
        return eidreadcard.authenticateCard(deviceCode, reqId, readerSn);
    }

    static String sendReadResult(EIDReadCardJNI eidreadcard, int code, String stateflag) {
        return eidreadcard.sendSdData(code, stateflag);
    }

    static String buildReqId(EIDReadCardJNI eidreadcard, Context context) {
        // Fills reqId, birthDate and dataFlag, which the first packet of checkCard reads.
        return eidreadcard.splitReqId(context);
    }

    /**
     * 在子线程中开始读卡流程
     */
    static void startReadThread(EIDReadCardJNI eidreadcard) {
        LogUtil.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~读卡开始~~~~~~~~~~~~~~~~~~~~~~~~~~~~~   mip " + eidreadcard.serverIp);
        // ReadCardTask runs on a new thread, so blocking socket and card I/O stay off the calling
        // thread.
        new Thread(new ReadCardTask(eidreadcard)).start();
    }

    static void onReadFailure(EIDReadCardJNI eidreadcard, int errorCode) {
        eidreadcard.reportReadFailure(errorCode);
    }

    static void setNoServerError(EIDReadCardJNI eidreadcard) {
        // Stores -13010 so that later read calls re-report it without trying the server.
        eidreadcard.errorCode = -13010;
    }

    static void reportNoServer(EIDReadCardJNI eidreadcard) {
        eidreadcard.reportError(-13010);
    }

    static void closeNfcB(EIDReadCardJNI eidreadcard) throws IOException {
        NfcB nfcB = eidreadcard.nfcB;
        // Acts only in NFC mode. nfcB keeps its reference, but once closed it no longer counts as
        // connected, so the next tag is accepted.
        if (nfcB != null && eidreadcard.isNfcMode) {
            nfcB.close();
        }
    }

    static void closeTcpSocket(EIDReadCardJNI eidreadcard) throws IOException {
        LogUtil.log("closeTcpsocket");
        // Closes input, output and socket in turn; an IOException from an earlier close propagates
        // and skips the later ones. The fields keep their references.
        InputStream inputStream = eidreadcard.inputStream;
        if (inputStream != null) {
            inputStream.close();
        }
        OutputStream outputStream = eidreadcard.outputStream;
        if (outputStream != null) {
            outputStream.close();
        }
        Socket socket = eidreadcard.socket;
        if (socket != null) {
            socket.close();
        }
    }

    static void resetReading(EIDReadCardJNI eidreadcard) {
        // Clears the busy flag without posting any Message.
        eidreadcard.isReading = false;
    }


}
