/*
 * Wraps two kinds of Bluetooth card reader behind one singleton and runs card reads through a
 * VelteFenSE object. initBT must run first: it checks and stores the callback and settings, then
 * builds eid. connectBT picks path 0 (SReader) or path 1 (Dev) from the device name and records it
 * in btType, which the getters, disConnect, isConnect and readCard use to pick a backend. During a
 * read, eid sends APDUs through eidlinkreadcardcallback to that backend, and mHandler turns its
 * result messages into IDOCRBTCallBack calls.
 */
package com.ralbetix.bt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tallavo.devbt.Dev;
import com.tallavo.devbt.DevBTV2;
import com.veltefen.ralbetix.sdk.VelteFenReadCardCallBack;
import com.veltefen.ralbetix.sdk.VelteFenSE;
import com.veltefen.ralbetix.sdk.VelteFenSEFactory;
import com.dranefen.readcardbt.ReadCardBtCallBack;
import com.dranefen.readcardbt.util.SReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IDOCRBT {
    private Context mCon;
    private BluetoothDevice mdev;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a partly built instance.
     */
    private static volatile IDOCRBT ralbetixBT;
    /**
     * Created lazily by connectBT and then kept. Only path 1 submits work to it, so Dev connects
     * run off the caller's thread. release shuts it down.
     */
    ExecutorService singleThreadExecutor;
    private IDOCRBTCallBack midBTcallback;
    private VelteFenSE eid;
    private Dev devBluetooth;
    /**
     * 0 selects SReader and 1 selects Dev. connectBT sets it only when a device name matches, so
     * until then every branch takes the SReader path.
     */
    private int btType = 0;
    /**
     * Filled by initBT only after every check passes, and reused by initEid when a -20001 failure
     * makes it rebuild eid.
     */
    private String mcid = "";
    private String mip = "";
    private int mport;
    private int mtimes;
    /**
     * The values mHandler switches on; READ_CARD_START is received but does nothing.
     */
    private final static int READ_CARD_START = 10000001;
    private final static int READ_CARD_SUCCESS = 30000003;
    private final static int READ_CARD_FAILED = 90000009;
    /**
     * This handler is bound to the main looper, so its cases run on the UI thread. initEid hands
     * it to VelteFenSEFactory.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case READ_CARD_START:
                    break;
                case READ_CARD_SUCCESS:
                    // On success msg.obj holds the request id as a String; on path 0 the antenna
                    // is closed before the caller hears of it.
                    String requestId = (String) msg.obj;
                    if (btType == 0) {
                        SReader.getInstance().closeAntenna();
                    }
                    midBTcallback.onSuccess(requestId);
                    break;
                case READ_CARD_FAILED:
                    int ecode = msg.arg1;
                    // Code -20001 rebuilds eid from the stored settings before the failure is
                    // passed on; any other code is only passed on.
                    if (ecode == -20001) {
                        initEid();
                    }
                    midBTcallback.onFailed(ecode);
                    break;
            }
        }
    };
    public static IDOCRBT getInstance() {
        // Checked once without the lock and again inside it, so two first callers cannot both
        // create an instance.
        if (ralbetixBT == null) {
            synchronized (IDOCRBT.class) {
                if (ralbetixBT == null) {
                    ralbetixBT = new IDOCRBT();
                }
            }
        }

        return ralbetixBT;
    }

    /**
     * This uses the values stored by initBT. A failure is reported through the callback with the
     * factory's code (its exception message, e.g. "-53007"), and eid keeps its previous value,
     * which is null before the first success.
     */
    private void initEid() {
        try {
            eid = VelteFenSEFactory.getVelteFenSEForNfc(mHandler, mCon, mcid, mip, mport, mtimes);
        } catch (Exception e) {
            e.printStackTrace();
            midBTcallback.onFailed(Integer.parseInt(e.getMessage()));
        }
    }

    /**
     * Each byte is masked with 0xFF so a negative byte becomes 0..255, then padded to two digits
     * and upper-cased: {0x0A, (byte)0xFF} gives "0AFF". A null array throws inside the try, which
     * is caught, and an empty string is returned.
     */
    public static String printHexString(byte[] b) {
        String result = "";
        try {
            for (int i = 0; i < b.length; i++) {
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                result += hex.toUpperCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    VelteFenReadCardCallBack eidlinkreadcardcallback = new VelteFenReadCardCallBack() {
        @Override
        public byte[] transceiveTypeB(byte[] bytes) {
            // Each APDU from eid goes to the backend chosen by btType; on path 1 with no Dev yet
            // it returns null.
            if (btType == 0) {
                return SReader.getInstance().sendApdu(bytes);
            } else {
                if (devBluetooth != null) {
                    return devBluetooth.sendApdu(bytes);
                }
                return null;
            }
        }

        @Override
        public byte[] transceiveTypeA(byte[] bytes) {
            // Type A exchanges are not served and always return null.
            return null;
        }

    };

    /**
     * 连接蓝牙
     */
    public void connectBT(final BluetoothDevice dev) {
        // A null device is rejected with -53033 and leaves the stored device and btType as they
        // were.
        if (dev != null) {
            mdev = dev;
            if (singleThreadExecutor == null) {
                singleThreadExecutor = Executors.newSingleThreadExecutor();
            }
            final String devName = dev.getName();
            // Names containing CMBCCD or sReader are tested before the EID prefix, so a name
            // matching both goes to SReader; an empty or unmatched name ends in -53034.
            if (!TextUtils.isEmpty(devName) && (devName.contains("CMBCCD") ||
                    devName.contains("sReader"))) {
                btType = 0;
                boolean ret = SReader.getInstance().init(mCon, new ReadCardBtCallBack() {
                    @Override
                    public void onConnectSuccess(BluetoothDevice device) {
                        midBTcallback.onConnectSuccess();
                    }

                    @Override
                    public void onFoundDev(BluetoothDevice device) {

                    }

                    @Override
                    public void onConnectFailed() {
                        midBTcallback.onConnectFailed();
                    }

                    @Override
                    public void btNotConnect() {
                        midBTcallback.btNotConnect();
                    }

                    @Override
                    public void onReadCardFailed() {
                        midBTcallback.onReadCardFailed();
                    }

                    @Override
                    public void onStartSearch() {

                    }

                    @Override
                    public void onStopSearch() {

                    }

                    @Override
                    public void onDisconnect() {
                        midBTcallback.onDisconnect();
                    }
                });
                // If SReader's init fails the method returns with no callback at all. A refused
                // connect reports -53038, while success arrives later through onConnectSuccess
                // above.
                if (!ret) {
                    return;
                }
                if (!SReader.getInstance().connect(dev)) {
                    midBTcallback.onFailed(-53038);
                }
                return;
            }
            if (!TextUtils.isEmpty(devName) && devName.startsWith("EID")) {
                btType = 1;
                // One DevBTV2 instance is kept across connects; a failed init is reported as
                // onDisconnect rather than as a connect failure.
                if (devBluetooth == null) {
                    devBluetooth = DevBTV2.getInstance();
                }
                if (devBluetooth.init(mCon)) {
                    if (singleThreadExecutor != null) {
                        // connect runs on the single worker thread, so onConnectSuccess and
                        // onConnectFailed for path 1 arrive on that thread, not the main one.
                        singleThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                boolean status = devBluetooth.connect(dev);
                                if (status) {
                                    midBTcallback.onConnectSuccess();
                                } else {
                                    midBTcallback.onConnectFailed();
                                }
                            }
                        });
                    }
                } else {
                    midBTcallback.onDisconnect();
                }
            } else {
                midBTcallback.onFailed(-53034);
            }
        } else {
            midBTcallback.onFailed(-53033);
        }
    }
    /**
     * 断开连接
     */
    public void disConnect () {
        try {
            // Path 0 leaves the disconnect report to SReader's onDisconnect; path 1 reports it
            // here only when disconnect returns true. Exceptions are printed and swallowed.
            if (btType == 0) {
                SReader.getInstance().disConnect();
            } else {
                if (devBluetooth != null) {
                   if (devBluetooth.disconnect()) {
                       midBTcallback.onDisconnect();
                   }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 获取蓝牙MAC地址
     * @return
     */
    public String getBTMAC() {
        // Each getter reads from the backend chosen by btType and keeps its initial value (empty
        // text or 0) when path 1 has no Dev.
        String mac = "";
        if (btType == 0) {
            mac = SReader.getInstance().getBTMAC();
        } else {
            if (devBluetooth != null) {
                mac = devBluetooth.getDevMac();
            }
        }
        return mac;
    }
    /**
     * 获取蓝牙名称
     * @return
     */
    public String getBTName() {
        String name = "";
        if (btType == 0) {
            name = SReader.getInstance().getBTName();
        } else {
            if (devBluetooth != null) {
                name = devBluetooth.getBTName();
            }
        }
        return name;
    }
    /**
     * 获取蓝牙电量
     * @return
     */
    public int getBatteryLevel() {
        int level = 0;
        if (btType == 0) {
            level = SReader.getInstance().getBatteryLevel();
        } else {
            if (devBluetooth != null) {
                level = devBluetooth.getBatteryPower();
            }
        }
        return level;
    }
    public String getDeviceSN() {
        String sn = "";
        if (btType == 0) {
            sn = SReader.getInstance().getSN();
        } else {
            sn = devBluetooth.getDevSN();
        }
        return sn;
    }
    /**
     * 获取设备硬件版本
     * @return
     */
    public String getHardVersion() {
        String hv = "";
        if (btType == 0) {
            hv = SReader.getInstance().getHardVersion();
        } else {
            if (devBluetooth != null) {
                // Dev's hardware version is converted with String.valueOf; with no Dev the result
                // stays empty.
                hv = String.valueOf(devBluetooth.getDevHWVersion());
            }
        }
        return hv;
    }
    /**
     * 获取设备软件版本
     * @return
     */
    public String getSoftVersion() {
        String sv = "";
        if (btType == 0) {
            sv = SReader.getInstance().getSoftVersion();
        } else {
            if (devBluetooth != null) {
                sv = String.valueOf(devBluetooth.getDevSWVersion());
            }
        }
        return sv;
    }

    public void initBT(final Context context, final String cid, final String ip, final int port, final int times, final IDOCRBTCallBack callBack) throws Exception {
        // A null callback is the one failure that is thrown, as Exception("-53032"), because
        // nothing exists yet to report it to; after this point failures go to the callback.
        if (callBack == null) {
            throw new Exception("-53032");
        }
        // The callback is replaced before the other checks run, so it changes even when they fail.
        midBTcallback = callBack;
        // Checks run in the order context, cid, ip, port, times and stop at the first failure:
        // port 0 or 70000 reports -53010 and times 6 reports -13011. In each failing case the
        // stored settings and eid stay unchanged.
        if (context == null) {
            midBTcallback.onFailed(-53007);
        } else {
            if (TextUtils.isEmpty(cid)) {
                midBTcallback.onFailed(-13001);
            } else {
                if (TextUtils.isEmpty(ip)) {
                    midBTcallback.onFailed(-53009);
                } else {
                    if (port > 0 && port <= 65535) {
                        if (times > 0 && times <= 5) {
                            mCon = context;
                            mcid = cid;
                            mip = ip;
                            mport = port;
                            mtimes = times;
                            initEid();
                        } else {
                            midBTcallback.onFailed(-13011);
                        }
                    } else {
                        midBTcallback.onFailed(-53010);
                    }
                }
            }
        }
    }
    /**
     * 获取蓝牙连接状态
     */
    public boolean isConnect() {
        boolean ret = false;
        // mdev is set only by connectBT with a non-null device, so this is false before any
        // connect attempt; SReader is queried with a null argument.
        if (mdev != null) {
            if (btType == 0) {
                ret = SReader.getInstance().isConnect(null);
            } else {
                if (devBluetooth != null) {
                    ret = devBluetooth.isConnect();
                }
            }
        }
        return ret;
    }
    /**
     * 读取身份证
     */
    public void readCard() {
        // Order matters. On path 1 the card is activated first (-53035). Then the connection is
        // checked (-53036). Then a non-empty serial is required (-53037) before ReadCardBT is
        // called with the APDU bridge; without an eid from initBT the read fails with -1.
        boolean active = true;
        if(btType == 1){
            active = devBluetooth.activeCard();
            if (!active) {
                midBTcallback.onFailed(-53035);
                return;
            }
        }
        if (isConnect() && active) {
            String sn = getDeviceSN();
            if (eid == null) {
                midBTcallback.onFailed(-1);
            } else if (!TextUtils.isEmpty(sn)) {
                eid.ReadCardBT(1, eidlinkreadcardcallback, sn);
            } else {
                midBTcallback.onFailed(-53037);
            }
        } else {
            midBTcallback.onFailed(-53036);
        }
    }
    /**
     * 释放资源
     */
    public void release() {
        // Clears the singleton and shuts the executor down. On path 1 only the devBluetooth
        // reference is dropped; eid is left as it is.
        try {
            if (btType == 0) {
                SReader.getInstance().release();
            } else {
                devBluetooth = null;
            }
            if (singleThreadExecutor != null) {
                singleThreadExecutor.shutdown();
            }
            // A later getInstance builds a new instance, while callers that kept this one still
            // hold it.
            ralbetixBT = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
