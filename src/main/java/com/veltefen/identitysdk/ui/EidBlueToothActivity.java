/*
 * Runs an ID-card read over a Bluetooth reader, then passes the card data to face verification and
 * reports the result through a static BlueToothCallback. A main-looper Handler chains the steps as
 * numbered messages 100–107, often delayed, so reader callbacks from other threads come back to
 * the main thread. The flow tries the cached reader MAC first and opens the device list when none
 * is cached or the paired device is missing. It then connects, reads with an 8-second retry
 * watchdog, and on success starts face comparison. The reset button raises isStopAndTimeOut, which
 * silences pending steps and late reader callbacks until a device is chosen again.
 */
package com.veltefen.identitysdk.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.veltefen.identitysdk.R;
import com.veltefen.identitysdk.bluetoolth.BTData;
import com.veltefen.identitysdk.common.AuthFlowManager;
import com.veltefen.identitysdk.common.EidDialogManager;
import com.veltefen.identitysdk.common.FlowConstants;
import com.veltefen.identitysdk.common.PreferenceStore;
import com.veltefen.identitysdk.inter.AuthCallback;
import com.veltefen.identitysdk.inter.BlueToothCallback;
import com.veltefen.identitysdk.inter.DialogCallback;
import com.veltefen.identitysdk.network.ErrorMessages;
import com.veltefen.identitysdk.ui.view.TitleBar;
import com.ralbetix.bt.IDOCRBT;
import com.ralbetix.bt.IDOCRBTCallBack;

import java.util.ArrayList;
import java.util.Set;

/**
 * 人证合一蓝牙流程主界面
 */
public class EidBlueToothActivity extends BaseActivity {

    /**
     * Preference key for the last reader's MAC address; connectSavedDevice reads it and
     * onConnectSuccess writes it.
     */
    private String macKey = "sp_tag_mac";
    /**
     * The app id, host and port are passed unchanged to IDOCRBT.initBT in initBluetooth.
     */
    private String appId = "YOUR_APP_ID";
    private String serverHost = "card-service.example";
    private int serverPort = 9989;
    /**
     * Card data from the last successful read, assigned on the main thread before message 107
     * fires, so startAuth sees it.
     */
    private String cardData;
    /**
     * True from the start of a read until onSuccess or onFailed; message 105 only re-reads while
     * it is still true, so a finished read makes the pending watchdog do nothing.
     */
    private boolean isReadCarding = false;
    /**
     * Set true by onConnectSuccess and false only by the reset button; while true, onDisconnect
     * ignores disconnects.
     */
    private boolean isSdkConnect = false;
    /**
     * Counts reconnect attempts in onConnectFailed; values 0 and 1 retry, and at 2 it resets to 0
     * and gives up, so a run of failures gets two retries before the message shows.
     */
    private int retryCount = 0;
    private String macAddress;
    /**
     * Raised by the reset button and cleared when the device list returns or initBT throws; while
     * true, most handler steps, startReadCard and the reader callbacks return without acting.
     */
    private boolean isStopAndTimeOut = false;
    /**
     * Static, so one listener is shared by every instance and has to be set through setCallback
     * before this screen is launched.
     */
    private static BlueToothCallback callback;
    private TextView tv_nfc;
    private TextView resetButton;
    private TitleBar titleBar;

    public static void setCallback(BlueToothCallback callback) {
        EidBlueToothActivity.callback = callback;
    }


    /**
     * Messages 100–104 are ignored after a reset, and 105 depends instead on a read still being in
     * progress. 106 and 107 always run, which is why the reset button removes a pending 107
     * itself.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:// 未缓存设备信息
                    if (!isStopAndTimeOut) {
                        openDeviceList();
                    }
                    break;
                case 101:// 连接已缓存设备
                    if (!isStopAndTimeOut) {
                        connectSavedDevice();
                    }
                    break;
                case 102:// 连接成功，开启读卡
                    if (!isStopAndTimeOut) {
                        startReadCard();
                    }
                    break;
                case 103:// 继续读卡
                    if (!isStopAndTimeOut) {
                        startReadCard();
                    }
                    break;
                case 104:// 重新连接
                    if (!isStopAndTimeOut) {
                        connectSavedDevice();
                    }
                    break;
                case 105:// 重新读卡
                    if (isReadCarding) {
                        startReadCard();
                    }
                    break;
                case 106:// 取消读卡并且刚关闭连接，准备开启列表

                    EidDialogManager.getInstance().dismissSecondaryLoading();
                    openDeviceList();
                    break;
                case 107:
                    startAuth();// 读卡成功，开始人脸比对
                    break;
            }
        }
    };
    /**
     * Reusable buffer of paired devices, refilled on each connectBondedDevice call.
     */
    private ArrayList<BluetoothDevice> bondedDevices;
    /**
     * Starts true so the first connectSavedDevice goes on into initBluetooth, which sets the real
     * value.
     */
    private boolean isBluetoothEnabled = true;

    /**
     * 返回结果
     *
     * @param data
     */
    private void returnResult(String data) {
        // Every outcome passed here is reported through onFailed; the data string is the
        // FlowConstants step code chosen by the caller.
        if (callback != null) {
            callback.onFailed(data);
        }
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_blue_toolth;
    }

    @Override
    protected void initView() {
        tv_nfc = findViewById(R.id.tv_nfc);
        resetButton = findViewById(R.id.tv_reset);
        titleBar = findViewById(R.id.titlebar);
        titleBar.setLeftImageResource(R.drawable.eid_icon_back);
        titleBar.setBackgroundColor(Color.parseColor("#f1f1f1"));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
                finish();
            }
        });
        titleBar.setTitle("人证合一");
        titleBar.setTitleSize(17f);
        titleBar.setTitleColor(Color.parseColor("#333333"));
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops any queued start of face verification, because message 107 is not gated by
                // isStopAndTimeOut.
                handler.removeMessages(107);
                EidDialogManager.getInstance().dismissSecondaryLoading();
                EidDialogManager.getInstance().showSecondaryLoading(EidBlueToothActivity.this, "请稍等...", false);
                // After 4000 ms, message 106 closes this loading dialog and opens the device list,
                // which gives the disconnect and release below time to run.
                handler.sendEmptyMessageDelayed(106, 4000);
                // Set before disconnecting, so that onDisconnect and the other reader callbacks
                // this triggers return early instead of reporting or retrying.
                isStopAndTimeOut = true;
                isSdkConnect = false;
                IDOCRBT.getInstance().disConnect();
                IDOCRBT.getInstance().release();
            }
        });

        // Starts the flow 500 ms after the views are set up, with an attempt on the cached device.
        handler.sendEmptyMessageDelayed(101, 500L);


    }

    /**
     * 打开扫描蓝牙列表界面
     */
    private void openDeviceList() {
        Intent intent = new Intent(this, DeviceListActivity.class);
        // The same request code is matched in onActivityResult.
        startActivityForResult(intent, 0x94e);
    }

    /**
     * 连接之前已缓存过的设备
     */
    private void connectSavedDevice() {
        if (isBluetoothEnabled) {
            // 如果未获取到设备信息，需手动选择蓝牙设备
            macAddress = (String) PreferenceStore.getInstance().get(this, macKey, "");
            if (TextUtils.isEmpty(macAddress)) {
                handler.sendEmptyMessageDelayed(100, 500L);// 没有缓存，打开蓝牙列表
            } else {
                // 已有缓存，判断是否连接中
                try {
                    if (IDOCRBT.getInstance().isConnect()) {// 已连接，直接进行操作
                        // initBluetooth runs in both branches, so the reader callback is
                        // registered before any read or connect is started.
                        initBluetooth();
                        handler.sendEmptyMessageDelayed(103, 500L);
                    } else {// 未连接，准备重连
                        initBluetooth();
                        connectBondedDevice();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            tv_nfc.setText("蓝牙设备不可用");
        }
    }

    /**
     * Connects to the paired device whose address equals the cached MAC; the outcome of connectBT
     * arrives through onConnectSuccess or onConnectFailed registered in initBluetooth. If nothing
     * is paired, only a message is shown; if devices are paired but none matches, the device list
     * opens.
     */
    private void connectBondedDevice() {
        if (IDOCRBT.getInstance().isConnect())
            return;
        if (bondedDevices == null) {
            bondedDevices = new ArrayList<>();
        } else {
            bondedDevices.clear();
        }
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                this.bondedDevices.add(device);
            }
        }
        if (this.bondedDevices.size() <= 0) {
            tv_nfc.setText("未搜索到蓝牙设备");
        } else {
            boolean findDevice = false;
            for (int i = 0; i < this.bondedDevices.size(); i++) {
                // Addresses are compared as exact strings with the value read from
                // PreferenceStore.
                if (this.bondedDevices.get(i).getAddress().equals(macAddress)) {
                    findDevice = true;
                    try {
                        IDOCRBT.getInstance().connectBT(this.bondedDevices.get(i));
                    } catch (Exception e) {
                        tv_nfc.setText("设备连接失败，请手动重置设备。");
                    }
                }
            }
            if (!findDevice) {
                openDeviceList();
            }
        }

    }

    /**
     * 初始化蓝牙设备
     */
    private void initBluetooth() {
        // The adapter is checked first: no adapter, or an adapter that is switched off, each shows
        // a dialog whose confirm ends the screen with its own step code. Only with Bluetooth on is
        // IDOCRBT initialised with the callback that drives the rest of the flow.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        String nfcDialogContent;
        if (defaultAdapter == null) {// 设备没有蓝牙模块
            isBluetoothEnabled = false;
            tv_nfc.setText("设备无蓝牙");
            nfcDialogContent = "当前设备不支持蓝牙功能，请更换设备或更换人证合一流程。";
            EidDialogManager.getInstance().showNfcDialog(this, null, nfcDialogContent, new DialogCallback() {
                @Override
                public void onConfirm() {
                    returnResult(FlowConstants.CODE_CHECKIN_STEP_1);
                }
            });
        } else if (!defaultAdapter.isEnabled()) {
            isBluetoothEnabled = false;
            tv_nfc.setText("蓝牙未打开,请在设置中打开蓝牙");
            nfcDialogContent = "蓝牙功能未开启，请开启蓝牙功能后再进行使用。";
            EidDialogManager.getInstance().showNfcDialog(this, null, nfcDialogContent, new DialogCallback() {
                @Override
                public void onConfirm() {
                    returnResult(FlowConstants.CODE_CHECKIN_STEP_2);
                }
            });
        } else {
            isBluetoothEnabled = true;
            try {
                IDOCRBT.getInstance().initBT(getApplicationContext(),
                        appId, serverHost, serverPort, 5,
                        new IDOCRBTCallBack() {

                            public void onSuccess(String cardData) {

                                // Cleared before the reset check, so even after a reset a pending
                                // message 105 will not restart reading.
                                isReadCarding = false;

                                if (isStopAndTimeOut) return;

                                try {
                                    // The reader is disconnected and released as soon as the card
                                    // has been read.
                                    IDOCRBT.getInstance().disConnect();
                                    IDOCRBT.getInstance().release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EidDialogManager.getInstance().showSecondaryLoading(EidBlueToothActivity.this, "请稍等...", false);
                                        tv_nfc.setText("读卡成功");
                                        // Face verification starts 3000 ms later through message
                                        // 107; cardData is assigned in this same main-thread
                                        // runnable, so it is set before 107 is handled.
                                        handler.sendEmptyMessageDelayed(107, 3000);
                                        EidBlueToothActivity.this.cardData = cardData;
                                    }
                                });
                            }

                            public void onFailed(final int errorCode) {

                                isReadCarding = false;

                                if (isStopAndTimeOut) return;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again because a reset can happen between the
                                        // callback and this runnable reaching the main thread.
                                        if (!isStopAndTimeOut) {
                                            // The error is logged for every code before the code
                                            // picks a reaction.
                                            AuthFlowManager.getInstance().uploadErrorLog(null, FlowConstants.ERROR_BLUETOOTH_READER, errorCode + "");
                                            // Code -53038 restarts reading at once with no dialog;
                                            // every other code goes to handleReadError.
                                            if (errorCode == -53038) {
                                                startReadCard();
                                            } else {
                                                handleReadError(errorCode);
                                            }
                                        }
                                    }
                                });
                            }

                            public void onReadCardFailed() {
                            }

                            public void onConnectSuccess() {
                                // Set before the UI work, so a disconnect reported afterwards is
                                // ignored by onDisconnect.
                                isSdkConnect = true;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!TextUtils.isEmpty(macAddress)) {
                                            // The MAC is only saved after a successful connection,
                                            // so a device that never connects is not cached.
                                            PreferenceStore.getInstance().put(EidBlueToothActivity.this, macKey, macAddress);// 保存设备MAC地址
                                        }
                                        handler.sendEmptyMessage(102);// 连接成功，开启读卡
                                    }
                                });

                            }

                            public void onConnectFailed() {

                                if (isStopAndTimeOut) return;

                                if (!isStopAndTimeOut) {
                                    // Trace: the first failure, with retryCount 0, retries after
                                    // 300 ms and sets it to 1. The second retries and sets it to
                                    // 2. The third resets it to 0 and shows the message.
                                    if (retryCount <= 1) {
                                        retryCount++;
                                        handler.sendEmptyMessageDelayed(104, 300);// 重新连接
                                    } else {
                                        retryCount = 0;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tv_nfc.setText("设备连接失败，请确保设备已启动。\n可选择手动重置设备。");
                                            }
                                        });
                                    }
                                }
                            }

                            public void onDisconnect() {

                                if (isStopAndTimeOut) return;
                                // Once a connection has succeeded, disconnects are ignored,
                                // including the one made by onSuccess after a read.
                                if (isSdkConnect) return;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Re-checked on the main thread; if a reset started after
                                        // the early check, the flag is cleared and the device list
                                        // opens at once.
                                        if (!isStopAndTimeOut) {// 连接断开，显示提示语
                                            tv_nfc.setText("设备连接已断开，可选择手动重置设备。");
                                        } else {// 手动重置，停止读卡，打开列表
                                            isStopAndTimeOut = false;
                                            openDeviceList();
                                        }
                                    }
                                });
                            }

                            public void btNotConnect() {

                            }
                        });
            } catch (final Exception exception) {
                // Clears the reset flag and marks Bluetooth unusable, so connectSavedDevice
                // afterwards only shows the unavailable text.
                isStopAndTimeOut = false;

                exception.printStackTrace();
                isBluetoothEnabled = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EidDialogManager.getInstance().showNfcDialog(EidBlueToothActivity.this, null, "设备连接失败，请确认蓝牙功能已开启,请开启蓝牙，重启应用后尝试使用。", new DialogCallback() {
                            @Override
                            public void onConfirm() {
                                returnResult(FlowConstants.CODE_AUTHORIZE_STEP_3);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Maps a reader error code to a reaction. -53034 only updates the text and does not retry,
     * while -53037 and -13012 retry silently after 500 ms. -1, -53035 and every other code show a
     * dialog whose confirm posts message 103 to read again, and codes without a case of their own
     * take their text from ErrorMessages.
     */
    private void handleReadError(final int errorCode) {
        if (errorCode == -53034) {// 设备选择错误，显示提示语
            tv_nfc.setText("蓝牙设备选择错误，可手动重新选择正确的蓝牙读卡设备。");
            return;
        }
        String nfcDialogContent;

        if (errorCode == -1) {// 读卡失败
            nfcDialogContent = "读卡失败，请将身份证放到二代证读卡器上面后点击确认进行读卡操作。";
            EidDialogManager.getInstance().showNfcDialog(EidBlueToothActivity.this, null, nfcDialogContent, new DialogCallback() {
                @Override
                public void onConfirm() {
                    handler.sendEmptyMessageDelayed(103, 500);
                }
            });
        } else if (errorCode == -53035) {// 没有读取到卡片信息
            nfcDialogContent = "未读取到卡片信息，请调整卡片位置，点击确认重新进行读卡。";
            EidDialogManager.getInstance().showNfcDialog(EidBlueToothActivity.this, "读卡失败", nfcDialogContent, new DialogCallback() {
                @Override
                public void onConfirm() {
                    handler.sendEmptyMessageDelayed(103, 500L);
                }
            });
        } else if (errorCode == -53037 || errorCode == -13012) {// 直接重新读卡
            handler.sendEmptyMessageDelayed(103, 500L);
        } else {// 其他错误，提示错误信息
            nfcDialogContent = ErrorMessages.getErrorMessage(errorCode) + "，点击确认重新进行读卡。";
            EidDialogManager.getInstance().showNfcDialog(EidBlueToothActivity.this, "读卡失败", nfcDialogContent, new DialogCallback() {
                @Override
                public void onConfirm() {
                    handler.sendEmptyMessageDelayed(103, 500L);
                }
            });
        }
    }

    /**
     * 读卡成功后开始人脸比对认证
     */
    private void startAuth() {

        // Verification uses the card data from the last read; each outcome closes the loading
        // dialog shown when the read succeeded, reports through the static callback and finishes.
        AuthFlowManager.getInstance().startFaceVerify(this,
                null,
                true,
                cardData,
                FlowConstants.ERROR_AUTHEN_FACE,
                true,
                new AuthCallback() {
                    @Override
                    public void onSuccess(final String image, String idNumber) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 认证成功
                                EidDialogManager.getInstance().dismissSecondaryLoading();
                                // Reports the captured image together with the raw card data, not
                                // the idNumber returned by verification.
                                callback.onImageCaptured(image, cardData);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        // A failure is only reported while no reset is in progress; otherwise the
                        // screen stays open.
                        if (!isStopAndTimeOut) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 认证失败
                                    EidDialogManager.getInstance().dismissSecondaryLoading();
                                    callback.onError();
                                    finish();
                                }
                            });
                        }

                    }

                    @Override
                    public void onCancel() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 用户主动停止认证
                                EidDialogManager.getInstance().dismissSecondaryLoading();
                                callback.onCancel();
                                finish();
                            }
                        });
                    }
                });
    }


    /**
     * Connects to the device that the list screen stored in BTData, after initBluetooth has
     * registered the reader callback; without a device or address it asks for a new selection and
     * stops.
     */
    private void connectSelectedDevice() {
        initBluetooth();

        if (BTData.getmBD() == null || TextUtils.isEmpty(BTData.getmBD().getAddress())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_nfc.setText("连接失败，请重新选择蓝牙设备。");
                }
            });
            return;
        }

        if (!IDOCRBT.getInstance().isConnect() && BTData.getmBD() == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_nfc.setText("连接失败，请重新选择蓝牙设备。");
                }
            });
        } else {
            // The result arrives through onConnectSuccess, which saves the MAC and posts 102, or
            // through onConnectFailed.
            IDOCRBT.getInstance().connectBT(BTData.getmBD());
        }
    }

    /**
     * Does nothing after a reset; without a connection it falls back to connectSavedDevice, which
     * connects and comes back in through message 102 or 103.
     */
    private void startReadCard() {
        if (!isStopAndTimeOut) {
            if (IDOCRBT.getInstance().isConnect()) {
                tv_nfc.setText("读卡中...");
                isReadCarding = true;
                handler.removeMessages(105);
                // Any earlier watchdog is removed first so only one is pending; if neither
                // onSuccess nor onFailed clears isReadCarding within 8000 ms, message 105 starts
                // another read.
                handler.sendEmptyMessageDelayed(105, 8000);
                // readCard runs on a new thread so the main thread stays free for the handler and
                // UI; results come back through the initBT callbacks.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        IDOCRBT.getInstance().readCard();
                    }
                }.start();
            } else {
                connectSavedDevice();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x94e) {
            if (resultCode == RESULT_OK) {
                tv_nfc.setText("正在连接蓝牙设备，请确保设备已启动");

                // Reuse also needs a live connection; otherwise the chosen device is connected
                // again even if its address equals the cached one.
                if (!TextUtils.isEmpty(macAddress) && BTData.getmBD() != null && !TextUtils.isEmpty(BTData.getmBD().getAddress()) && macAddress.equals(BTData.getmBD().getAddress()) && IDOCRBT.getInstance().isConnect()) { // 说明: 之前缓存和已连接的是同一个设备，没有进行新的设备连接和缓存，直接复用当前已连接设备
                    isStopAndTimeOut = false;
                    initBluetooth();
                    startReadCard();
                } else {
                    PreferenceStore.getInstance().clear(getApplicationContext());// 清除已缓存的设备信息
                    // The chosen address becomes macAddress here, but it is only written to the
                    // store once onConnectSuccess runs.
                    macAddress = BTData.getmBD().getAddress();

                    // Every return from the list clears the reset flag, which re-enables the
                    // handler steps and reader callbacks.
                    isStopAndTimeOut = false;
                    connectSelectedDevice();// 已手动选择新设备，连接新设备
                }
            } else {
                isStopAndTimeOut = false;
                tv_nfc.setText("设备未选择，请手动重置蓝牙设备。");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending steps (device list, reconnect, read, face check) die with the screen.
        handler.removeCallbacksAndMessages(null);
        // Dialog dismissal is wrapped so that an exception there cannot escape onDestroy.
        try {
            EidDialogManager.getInstance().dismissAllDialogs();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 拦截返回按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, which reports cancel and finishes in place of the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                callback.onCancel();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
