/*
 * Runs an ID-card reading screen that reads the card over NFC and offers QR-code scanning and,
 * when enabled, Bluetooth as alternatives, reporting every outcome through the static callback.
 * initView binds the views and listeners, then initNfc sets pendingIntent only when NFC exists and
 * is on; only then is the velteFenSE reader created and a 15-second timeout armed. onResume turns
 * on foreground dispatch, so tapped tags arrive in onNewIntent and go to the reader, which posts
 * progress codes to callbackHandler. A successful read starts face verification, and read errors
 * pick a dialog by error code and network state. The static callback must be set before the
 * activity starts.
 */
package com.veltefen.identitysdk.ui;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.veltefen.identitysdk.R;
import com.veltefen.identitysdk.bean.ZxingBean;
import com.veltefen.identitysdk.bean.api.ApiZxing;
import com.veltefen.identitysdk.common.AuthFlowManager;
import com.veltefen.identitysdk.common.EidDialogManager;
import com.veltefen.identitysdk.common.FlowConstants;
import com.veltefen.identitysdk.common.NetworkUtils;
import com.veltefen.identitysdk.common.SignUtils;
import com.veltefen.identitysdk.inter.AuthCallback;
import com.veltefen.identitysdk.inter.BlueToothCallback;
import com.veltefen.identitysdk.inter.CheckCallback;
import com.veltefen.identitysdk.inter.DialogCallback;
import com.veltefen.identitysdk.lib_zxing.activity.CaptureActivity;
import com.veltefen.identitysdk.lib_zxing.activity.ZXingLibrary;
import com.veltefen.identitysdk.network.ApiClient;
import com.veltefen.identitysdk.network.ErrorCodeMapper;
import com.veltefen.identitysdk.network.ServerErrorMessages;
import com.veltefen.identitysdk.ui.view.TitleBar;
import com.veltefen.ralbetix.sdk.VelteFenSE;
import com.veltefen.ralbetix.sdk.VelteFenSEFactory;
import com.google.gson.Gson;

public class EidNfcActivity extends BaseActivity {
    /**
     * Shown in versionText by initView.
     */
    private String version = "V1.3.9";

    /**
     * These three values, with the mode argument 1, are passed unchanged to VelteFenSEFactory in
     * initVelteFenSe.
     */
    private String appCode = "YOUR_APP_ID";
    private String serverHost = "server.example";
    private int serverPort = 9989;

    private TitleBar titleBar;
    private TextView statusText, versionText, bluetoothButton, zxingButton, bluetoothDesc, zxingDesc;
    private PendingIntent pendingIntent;
    private NfcAdapter nfcAdapter;
    private VelteFenSE velteFenSE;
    /**
     * Static, so it is set once through setCallback before launch and is shared by every instance;
     * every exit path reports through it.
     */
    private static BlueToothCallback callback;

    /**
     * Copies three fields from the scanned bean into an ApiZxing request, signs it and posts it.
     * Any exception is only printed, so the caller's success path goes on whether or not the post
     * worked.
     */
    private void submitZxing(ZxingBean zxingBean) {
        try {
            ApiZxing zxingReq = new ApiZxing();
            zxingReq.setTransactioncode(zxingBean.getData().getTransactioncode());
            zxingReq.setRegistrationid(zxingBean.getRegisterId());
            zxingReq.setAppeidcode(zxingBean.getData().getAppeidcode());
            // The sign string is built before setSign, so the signature covers the other fields
            // and not itself.
            String signString = SignUtils.buildSignString(zxingReq);
            String sign = SignUtils.sha1Hex(signString);
            zxingReq.setSign(sign);
            ApiClient.postQrVerify(zxingReq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCallback(BlueToothCallback callback) {
        EidNfcActivity.callback = callback;
    }

    /**
     * Reports resultCode through onFailed, which carries both real failures and the Bluetooth
     * start event. Removing message 100 first keeps the retry-tips dialog from appearing against a
     * finished activity.
     */
    private void finishWithResult(String resultCode) {
        if (callback != null) {
            callback.onFailed(resultCode);
        }
        timeoutHandler.removeMessages(100);
        finish();
    }

    /**
     * Three outcomes: no adapter, adapter off, or ready. Only the ready case sets pendingIntent; a
     * null pendingIntent later stops both reader creation and foreground dispatch.
     */
    private void initNfc() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // The activity stays open here with just a status message, so the user can still pick QR
        // or Bluetooth.
        if (nfcAdapter == null) {
            timeoutHandler.removeMessages(100);
            showMessage("当前设备不支持NFC功能，请使用蓝牙读卡或二维码认证方式完成认证。");
        } else if (!nfcAdapter.isEnabled()) {
            timeoutHandler.removeMessages(100);
            EidDialogManager.getInstance().showNfcDialog(this, null, "手机NFC功能未开启，请手动进入设置开启NFC功能，开启NFC功能后重新打开应用使用人证合一功能。", new DialogCallback() {
                @Override
                public void onConfirm() {
                    // Confirming the NFC-off dialog closes the screen with CODE_AUTHORIZE_STEP_3.
                    finishWithResult(FlowConstants.CODE_AUTHORIZE_STEP_3);
                }
            });
        } else {
            // SINGLE_TOP makes a dispatched tag intent go to onNewIntent of this instance instead
            // of a new activity.
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, EidNfcActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }

    /**
     * Creates the reader bound to callbackHandler, which receives its progress codes. If creation
     * throws, the same NFC-off dialog and exit code as initNfc are used.
     */
    private void initVelteFenSe() {
        try {
            velteFenSE = VelteFenSEFactory.getVelteFenSEForNfc(callbackHandler, this, appCode, serverHost, serverPort, 1);
            // If no start-reading message (10000001) removes it within 15000 ms, timeoutHandler
            // shows the retry tips.
            timeoutHandler.sendEmptyMessageDelayed(100, 15000);
        } catch (Exception e) {
            e.printStackTrace();
            timeoutHandler.removeMessages(100);
            EidDialogManager.getInstance().showNfcDialog(this, null, "手机NFC功能未开启，请手动进入设置开启NFC功能，开启NFC功能后重新打开应用使用人证合一功能。", new DialogCallback() {
                @Override
                public void onConfirm() {
                    finishWithResult(FlowConstants.CODE_AUTHORIZE_STEP_3);
                }
            });
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_eid_nfc;
    }

    /**
     * The order matters: listeners are set first, then initNfc decides whether pendingIntent
     * exists, and the reader is built only after that.
     */
    @Override
    protected void initView() {
        // 初始化二维码库
        ZXingLibrary.initDisplayOpinion(getApplicationContext());

        // 绑定视图
        titleBar = findViewById(R.id.titlebar);
        statusText = findViewById(R.id.tv_nfc);
        versionText = findViewById(R.id.tv_version);
        bluetoothButton = findViewById(R.id.tv_to_blue_tooth);
        zxingButton = findViewById(R.id.tv_to_zxing);
        bluetoothDesc = findViewById(R.id.tv_blue_tooth_des);
        zxingDesc = findViewById(R.id.tv_zxing_des);
        // Underlines the two description links so they look clickable.
        bluetoothDesc.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        zxingDesc.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        titleBar.setLeftImageResource(R.drawable.eid_icon_back);
        titleBar.setBackgroundColor(Color.parseColor("#f1f1f1"));
        versionText.setText(version);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar back arrow reports a cancel the same way the back key does.
                callback.onCancel();
                EidNfcActivity.this.finish();
            }
        });
        bluetoothDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EidNfcActivity.this, EidDescriptionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                EidNfcActivity.this.startActivity(intent);
            }
        });
        zxingDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EidNfcActivity.this, EidDescriptionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Both description links open the same activity, and only this extra tells the
                // QR-code one apart.
                intent.putExtra("timo", "111");
                EidNfcActivity.this.startActivity(intent);
            }
        });

        // 更改 TitleBar 上的文字
        titleBar.setTitle("人证合一");
        titleBar.setTitleSize(17);
        titleBar.setTitleColor(Color.parseColor("#333333"));

        // 二维码按钮点击事件
        zxingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the 15-second timeout so the retry dialog cannot cover the QR flow.
                timeoutHandler.removeMessages(100);
                EidDialogManager.getInstance().showZxingDialog(EidNfcActivity.this, new CheckCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        // The scan result comes back to onActivityResult under RESP_CODE_SCAN.
                        startActivityForResult(new Intent(getApplication(), CaptureActivity.class), RESP_CODE_SCAN);
                    }
                });
            }
        });

        // ENABLE_FLAG decides whether the Bluetooth option is offered at all.
        if (FlowConstants.ENABLE_FLAG) {
            bluetoothButton.setVisibility(View.VISIBLE);
            // 蓝牙按钮点击事件
            bluetoothButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing Bluetooth cancels the NFC timeout whatever the adapter state turns
                    // out to be.
                    timeoutHandler.removeMessages(100);
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null) {
                        // The missing-adapter and adapter-off dialogs do nothing on confirm, so
                        // the user stays on this screen.
                        EidDialogManager.getInstance().showNfcDialog(EidNfcActivity.this, "手机不支持蓝牙功能", "手机不支持蓝牙功能，请更换设备。", new DialogCallback() {
                            @Override
                            public void onConfirm() {
                            }
                        });
                    } else if (!bluetoothAdapter.isEnabled()) {
                        EidDialogManager.getInstance().showNfcDialog(EidNfcActivity.this, "请手动开启蓝牙功能", "蓝牙功能未开启，请手动开启蓝牙功能后再使用。", new DialogCallback() {
                            @Override
                            public void onConfirm() {
                            }
                        });
                    } else {
                        EidDialogManager.getInstance().showBlueToothDialog(EidNfcActivity.this, new CheckCallback() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfirm() {
                                // Once the user confirms Bluetooth, dialogs are closed and
                                // BLUETOOTH_START_EVENT is handed out through onFailed before
                                // finishing.
                                EidDialogManager.getInstance().dismissAllDialogs();
                                finishWithResult(FlowConstants.BLUETOOTH_START_EVENT);
                            }
                        });
                    }
                }
            });
        } else {
            bluetoothButton.setVisibility(View.GONE);
        }

        // 初始化 NFC
        initNfc();

        // 初始化esdk
        if (pendingIntent != null) {
            // Skipped when NFC is missing or off, so no reader and no timeout exist in those
            // cases.
            initVelteFenSe();
        }

    }

    /**
     * Request code that tags the CaptureActivity result.
     */
    private static final int RESP_CODE_SCAN = 1199;

    /**
     * 二维码回调.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {

        // The payload is Base64-decoded with NO_WRAP and parsed as JSON into ZxingBean.
        // appeidcode, sequenceId and transactioncode must all be non-empty before the request is
        // submitted and getData is reported. A null extras bundle returns silently, and scans that
        // are neither success nor failure leave the status unchanged.
        if (requestCode == RESP_CODE_SCAN && data != null) {
            String result = "";

            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            if (bundle.getInt(CaptureActivity.RESULT_TYPE) == CaptureActivity.RESULT_SUCCESS) {

                result = bundle.getString(CaptureActivity.RESULT_STRING);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        Gson gson = new Gson();
                        // new String(byte[]) decodes with the platform default charset.
                        ZxingBean zxingBean = gson.fromJson(new String(Base64.decode(result, Base64.NO_WRAP)), ZxingBean.class);
                        if (TextUtils.isEmpty(zxingBean.getData().getAppeidcode()) || TextUtils.isEmpty(zxingBean.getData().getSequenceId()) || TextUtils.isEmpty(zxingBean.getData().getTransactioncode())) {
                            statusText.setText("二维码读取失败");
                        } else {
                            // submitZxing is not awaited and swallows its own errors, so onSuccess
                            // fires as soon as the fields pass the check.
                            submitZxing(zxingBean);
                            callback.onSuccess(zxingBean.getData());
                            finish();
                        }
                    } catch (Exception e) {
                        statusText.setText("二维码读取失败");
                    }
                    // Returning keeps the empty-result message below from running for a non-empty
                    // scan.
                    return;
                }
                statusText.setText("二维码读取失败");
            } else if (bundle.getInt(CaptureActivity.RESULT_TYPE) == CaptureActivity.RESULT_FAILED) {
                // 二维码解码失败
                statusText.setText("二维码读取失败");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the system does not handle it a second time
        // after this finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                callback.onCancel();
                timeoutHandler.removeMessages(100);
                this.finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With null filters and tech lists in enableForegroundDispatch, Android delivers any tag
        // as ACTION_TAG_DISCOVERED. The null check covers a tag that arrives when the reader was
        // never created.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) && velteFenSE != null) {
            velteFenSE.NFCreadCard(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Foreground dispatch must be turned off before the activity leaves the foreground;
            // onResume turns it back on.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (nfcAdapter != null && pendingIntent != null) {
                // Null filters and tech lists ask for every tag type, not only ID cards.
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to enable dispatch closes the screen with the same code as NFC being
            // off.
            finishWithResult(FlowConstants.CODE_AUTHORIZE_STEP_3);
        }
    }

    /**
     * Handles only what == 100, the 15-second no-card timeout. Confirming the tips dialog does
     * nothing, so the reader stays active and the user can tap the card again.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                EidDialogManager.getInstance().showNfcDialog(EidNfcActivity.this, "未读取到身份证信息?", "请按以下提示重试\n" +
                        "1、检查身份证件是否有效。\n" +
                        "2、请将身份证人像面左下角紧贴手机背部，缓慢上下移动。\n" +
                        "3、如多次尝试仍无法识别，请更换手机重试。\n" +
                        "4、如有疑问，请联系客服。", new DialogCallback() {
                    @Override
                    public void onConfirm() {

                    }
                });
            }
        }
    };

    /**
     * Receives the reader's codes on the main looper, so it can update statusText and show dialogs
     * directly; codes it does not list are ignored.
     */
    private final Handler callbackHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 开始读卡
                case 10000001:
                    // A card has been detected, so the no-card timeout is no longer needed.
                    timeoutHandler.removeMessages(100);
                    statusText.setText("读取中。。。");
                    break;
                // 读卡完成，obj 为读到的数据
                case 30000003:
                    statusText.setText("读卡成功");
                    // The read result arrives as a String in obj and is passed on as the request
                    // id for face verification.
                    String reqId = (String) msg.obj;
                    // Face-verification outcomes map to onImageCaptured, onCancel and onError, and
                    // each one finishes this activity.
                    AuthFlowManager.getInstance().startFaceVerify(EidNfcActivity.this, null, true, reqId, FlowConstants.ERROR_AUTHEN_FACE, true,
                            new AuthCallback() {
                                @Override
                                public void onSuccess(String image, String idNumber) {
                                    callback.onImageCaptured(image, idNumber);
                                    EidNfcActivity.this.finish();
                                }

                                @Override
                                public void onCancel() {
                                    callback.onCancel();
                                    EidNfcActivity.this.finish();
                                }

                                @Override
                                public void onFailed() {
                                    callback.onError();
                                    EidNfcActivity.this.finish();
                                }
                            });
                    break;
                // 读卡出错，arg1 为错误码
                case 90000009:
                    int errorCode = msg.arg1;
                    // Every read error is uploaded as a string before any dialog is chosen, e.g.
                    // errorCode -20001 is sent as "-20001".
                    AuthFlowManager.getInstance().uploadErrorLog(null, FlowConstants.ERROR_ID_CARD_READ, errorCode + "");

                    // For this group the text depends on the network: connected but not on Wi-Fi
                    // asks to remove the card and retry, Wi-Fi asks to switch to 4G, and no
                    // connection asks to check the network.
                    if (errorCode == -1
                            || errorCode == -22003
                            || errorCode == -91005
                            || errorCode == -93005
                            || errorCode == -93006
                    ) {
                        if (NetworkUtils.isNetworkConnected(EidNfcActivity.this) && !NetworkUtils.isWifi(EidNfcActivity.this)) {
                            EidDialogManager.getInstance().showNfcDialog(EidNfcActivity.this, null, "读卡失败，请移开卡片后再重新进行读卡操作。", new DialogCallback() {
                                @Override
                                public void onConfirm() {
                                    statusText.setText("请重新进行读卡操作。");
                                }
                            });
                        } else if (NetworkUtils.isNetworkConnected(EidNfcActivity.this) && NetworkUtils.isWifi(EidNfcActivity.this)) {
                            EidDialogManager.getInstance().showNfcDialog(EidNfcActivity.this, null, "读卡失败，请移开卡片，切换成4G数据流量后再重新进行读卡操作。", new DialogCallback() {
                                @Override
                                public void onConfirm() {
                                    statusText.setText("请重新进行读卡操作。");
                                }
                            });
                        } else {
                            EidDialogManager.getInstance().showNfcDialog(EidNfcActivity.this, null, "读卡失败，请检查网络，建议切换成4G数据流量后再重新进行读卡操作。", new DialogCallback() {
                                @Override
                                public void onConfirm() {
                                    statusText.setText("请重新进行读卡操作。");
                                }
                            });
                        }
                    } else if (errorCode == -13001 ||
                            errorCode == -13002 ||
                            errorCode == -13003 ||
                            errorCode == -93002
                    ) {
                        EidDialogManager.getInstance().showNfcDialog(EidNfcActivity.this, null, "卡片类型错误，请使用正确的二代身份证进行读卡操作。", new DialogCallback() {
                            @Override
                            public void onConfirm() {
                                statusText.setText("请重新进行读卡操作。");
                            }
                        });
                    } else if (errorCode == -20001 ||
                            errorCode == -20002 ||
                            errorCode == -20003 ||
                            errorCode == -20004
                    ) {
                        if (NetworkUtils.isNetworkConnected(EidNfcActivity.this) && NetworkUtils.isWifi(EidNfcActivity.this)) {
                            EidDialogManager.getInstance().showNfcDialog(EidNfcActivity.this, null, "当前使用的wifi连接服务器网络异常，请切换成4G移动数据后再进行读卡操作", new DialogCallback() {
                                @Override
                                public void onConfirm() {
                                    statusText.setText("请重新进行读卡操作。");
                                }
                            });
                        } else {
                            EidDialogManager.getInstance().showNfcDialog(EidNfcActivity.this, null, "读卡失败，" + ServerErrorMessages.getServerErrorMessage(ErrorCodeMapper.toServerCode(errorCode)) + "，请移开卡片，切换成4G数据流量后再重新进行读卡操作。", new DialogCallback() {
                                @Override
                                public void onConfirm() {
                                    statusText.setText("请重新进行读卡操作。");
                                }
                            });
                        }
                    } else if (errorCode == -53002) {
                        EidDialogManager.getInstance().showNfcDialog(EidNfcActivity.this, null, "读卡失败，二代身份证属于NFC-B类型卡片，当前手机有可能不支持NFC-B类型卡片读取，建议移开卡片，切换成4G数据流量后再重新进行读卡操作。如多次使用读取失败，建议联系客服人员。", new DialogCallback() {
                            @Override
                            public void onConfirm() {
                                statusText.setText("请重新进行读卡操作。");
                            }
                        });
                    } else {
                        // Any other code gets the same server-message text as the fallback branch
                        // above.
                        EidDialogManager.getInstance().showNfcDialog(EidNfcActivity.this, null, "读卡失败，" + ServerErrorMessages.getServerErrorMessage(ErrorCodeMapper.toServerCode(errorCode)) + "，请移开卡片，切换成4G数据流量后再重新进行读卡操作。", new DialogCallback() {
                            @Override
                            public void onConfirm() {
                                // Every error dialog's confirm only resets the status text. The
                                // reader stays in place for the next tap, and the 15-second
                                // timeout is not armed again.
                                statusText.setText("请重新进行读卡操作。");
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
