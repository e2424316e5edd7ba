/*
 * Static entry points that run identity flows for a host Activity: reading an ID card over NFC or
 * a Bluetooth reader, signing an agreement shown as PDF, authorizing by face check, and recovering
 * a password. Each public start method drops calls made within one second of the last accepted one
 * and checks the encryption key and runtime permissions. It then stores the Activity, listener,
 * key and pending code in shared static fields, shows a loading dialog, and chains AuthFlowManager
 * or ApiClient requests and SDK screens through nested callbacks. Every path ends either in
 * mResultListener.onSuccess with a ResultBean or in setFailedResult, which reports an error code,
 * closes the loading dialog and releases the Bluetooth reader. A failed face comparison can show a
 * dialog that restarts the same flow with the same arguments, and the static count allows two such
 * retries.
 */
package com.veltefen.identitysdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.veltefen.identitysdk.bean.AuthenSignBean;
import com.veltefen.identitysdk.bean.AuthorizationBean;
import com.veltefen.identitysdk.bean.NfcBean;
import com.veltefen.identitysdk.bean.ResultBean;
import com.veltefen.identitysdk.bean.ResultErrorBean;
import com.veltefen.identitysdk.bean.SignBean;
import com.veltefen.identitysdk.bean.Token;
import com.veltefen.identitysdk.bean.api.ApiNfcCheck;
import com.veltefen.identitysdk.common.AuthFlowManager;
import com.veltefen.identitysdk.common.EidDialogManager;
import com.veltefen.identitysdk.common.PdfFileUtils;
import com.veltefen.identitysdk.common.SignUtils;
import com.veltefen.identitysdk.inter.AuthCallback;
import com.veltefen.identitysdk.inter.AuthenListener;
import com.veltefen.identitysdk.inter.AuthenSignCallback;
import com.veltefen.identitysdk.inter.AuthorizationCallback;
import com.veltefen.identitysdk.inter.BlueToothCallback;
import com.veltefen.identitysdk.inter.CheckCallback;
import com.veltefen.identitysdk.inter.FaceFailedListener;
import com.veltefen.identitysdk.inter.OnGetResultListener;
import com.veltefen.identitysdk.inter.PdfSignCallback;
import com.veltefen.identitysdk.inter.SignListener;
import com.veltefen.identitysdk.network.ApiClient;
import com.veltefen.identitysdk.network.ApiUrls;
import com.veltefen.identitysdk.network.ResultCallback;
import com.veltefen.identitysdk.network.ServerErrorMessages;
import com.veltefen.identitysdk.ui.EidBlueToothActivity;
import com.veltefen.identitysdk.ui.EidNfcActivity;
import com.veltefen.identitysdk.ui.EidPdfActivity;
import com.ralbetix.bt.IDOCRBT;

import static com.veltefen.identitysdk.common.FlowConstants.CODE_AUTHEN_INIT;
import static com.veltefen.identitysdk.common.FlowConstants.CODE_AUTHORIZE_STEP_4;
import static com.veltefen.identitysdk.common.FlowConstants.CODE_FACE_COMPARE_OK;
import static com.veltefen.identitysdk.common.FlowConstants.CODE_RESULT_SUCCESS;
import static com.veltefen.identitysdk.common.FlowConstants.CODE_SIGN_STEP_1;
import static com.veltefen.identitysdk.common.FlowConstants.CODE_SIGN_STEP_2;
import static com.veltefen.identitysdk.common.FlowConstants.CODE_SIGN_STEP_3;
import static com.veltefen.identitysdk.common.FlowConstants.CODE_SIGN_STEP_4;
import static com.veltefen.identitysdk.common.FlowConstants.BLUETOOTH_START_EVENT;
import static com.veltefen.identitysdk.common.FlowConstants.ENABLE_FLAG;
import static com.veltefen.identitysdk.common.FlowConstants.ERROR_AUTHORIZE_FACE;
import static com.veltefen.identitysdk.common.FlowConstants.ERROR_CHECKIN_FACE;
import static com.veltefen.identitysdk.common.FlowConstants.MOBILE_ENCRYPT_KEY;
import static com.veltefen.identitysdk.common.FlowConstants.PDF_FIRST;
import static com.veltefen.identitysdk.common.FlowConstants.PDF_SECOND;
import static com.veltefen.identitysdk.common.FlowConstants.PENDING_CODE;
import static com.veltefen.identitysdk.common.FlowConstants.SERIAL_NUMBER;
import static com.veltefen.identitysdk.common.FlowConstants.TRANSACTION_CODE;

/**
 * Declared final, and every member is static; the fields below keep their values across flows for
 * as long as the class stays loaded.
 */
public final class IdentityManager {

    /**
     * Activity that screens and dialogs are launched from. Set only after the permission checks
     * pass, so startBlueTooth and the nested callbacks see the Activity of the most recent flow
     * that got that far.
     */
    static Activity mContext;
    /**
     * Listener that receives the single outcome of the current flow. Each of the four
     * parameterised start methods sets it before validating, so early failures such as a missing
     * key are still reported; startBlueTooth reuses it without setting it.
     */
    static OnGetResultListener mResultListener;
    /**
     * Time in milliseconds of the last accepted call, shared by all five entry points. A call is
     * accepted only if more than 1000 ms have passed: with the last call at 10000 and a new one at
     * 10800 the gap is 800, so the new call is dropped and no callback fires.
     */
    private static long lastCallTime;

    /**
     * Number of face-comparison retries already used. Retry dialogs appear only while it is below
     * 2: at 0 the user retries and it becomes 1, at 1 a retry makes it 2, and at 2 the next
     * failure is reported, giving three attempts in total.
     */
    static int count;
    /**
     * Called on every success and, through setFailedResult, on every failure, so the next flow
     * starts with both retries available.
     */
    static void reCount() {
        count = 0;
    }

    /**
     * Disconnects and frees the IDOCRBT reader singleton. Exceptions are swallowed, so it can run
     * when no reader was ever connected, which is the case on every failure of the NFC, sign,
     * authorization and password flows, since setFailedResult always calls it.
     */
    public static void release() {
        try {
            IDOCRBT.getInstance().disConnect();
            IDOCRBT.getInstance().release();
        } catch (Exception e) {
        }
    }

    /**
     * Single exit for failures. The code is mapped to a readable message by ServerErrorMessages
     * and also passed on as is, with the pending code current at the time of the call. The retry
     * counter, loading dialog and reader are then reset; the listener is skipped when none was
     * set.
     */
    static void setFailedResult(String code) {
        reCount();
        if (mResultListener != null) {
            mResultListener.onFailed(new ResultErrorBean(ServerErrorMessages.getServerErrorMessage(code), code, PENDING_CODE));
        }
        EidDialogManager.getInstance().dismissLoading();
        try {
            release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用NFC读卡的接口
     */
    public static void start(final Activity context, final String pendingCode, final String encryptKey, final OnGetResultListener listener) {
        long now = System.currentTimeMillis();
        // 一秒内的重复调用将被忽略
        if (now - lastCallTime > 1000) {
            // The gate moves forward before the checks below, so a call made right after one that
            // failed a check is also dropped for a second.
            lastCallTime = now;
            mResultListener = listener;
            // The key may come from this call or from an earlier one kept in MOBILE_ENCRYPT_KEY;
            // only when both are empty does the flow stop with CODE_AUTHEN_INIT.
            if (TextUtils.isEmpty(encryptKey) && TextUtils.isEmpty(MOBILE_ENCRYPT_KEY)) {
                setFailedResult(CODE_AUTHEN_INIT);
                return;
            }
            // All seven permissions must already be granted. Nothing here requests them; a missing
            // one is reported as CODE_SIGN_STEP_1 and the host has to obtain it before calling
            // again.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.NFC) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                setFailedResult(CODE_SIGN_STEP_1);
            } else {
                // These static fields are shared by every flow. Starting one replaces the context,
                // key (when one is given) and pending code of any flow still running, and clears
                // the previous transaction code.
                mContext = context;
                if (!TextUtils.isEmpty(encryptKey)) {
                    // Only a non-empty key replaces the stored one, so later calls may pass an
                    // empty key and reuse the earlier one.
                    MOBILE_ENCRYPT_KEY = encryptKey;
                }
                TRANSACTION_CODE = null;
                PENDING_CODE = pendingCode;
                // Among the start methods, only the NFC flow sets ENABLE_FLAG; the others leave it
                // as it was.
                ENABLE_FLAG = true;

                // The loading dialog stays up across authentication and the NFC screen; each
                // outcome below closes it, directly or through setFailedResult.
                EidDialogManager.getInstance().showLoading(mContext, "", false);
                // The card screen opens only after authenticate reports onReady. Its failures
                // arrive as onFailed with a server code, passed on as is, or as onError, mapped to
                // CODE_SIGN_STEP_3.
                AuthFlowManager.getInstance().authenticate(new AuthenListener() {
                    @Override
                    public void onReady() {
                        Intent it = new Intent(mContext, EidNfcActivity.class);
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The callback is handed to EidNfcActivity through a static setter before
                        // startActivity below, so it is in place when the screen starts; a later
                        // flow replaces it.
                        EidNfcActivity.setCallback(new BlueToothCallback() {
                            @Override
                            public void onError() {
                                setFailedResult(CODE_SIGN_STEP_2);
                            }

                            @Override
                            public void onSuccess(ResultBean bean) {
                                // The screen delivered a complete ResultBean, which is passed on
                                // unchanged. Unlike the Bluetooth path, the reader is not released
                                // on this success.
                                EidDialogManager.getInstance().dismissLoading();
                                reCount();
                                mResultListener.onSuccess(bean);
                            }

                            @Override
                            public void onFailed(String message) {
                                // Only the BLUETOOTH_START_EVENT message moves to Bluetooth
                                // reading. Every other message ends the flow. The loading dialog
                                // is closed first because startBlueTooth shows its own.
                                if (message.equals(BLUETOOTH_START_EVENT)) {
                                    // 改用蓝牙读卡
                                    reCount();
                                    EidDialogManager.getInstance().dismissLoading();
                                    // startBlueTooth reuses mContext and mResultListener from this
                                    // call. Its one-second gate is opened, so a switch arriving
                                    // within a second of start is not dropped.
                                    lastCallTime = 0;
                                    startBlueTooth();
                                } else {
                                    // Any other message from the NFC screen is used directly as
                                    // the error code.
                                    setFailedResult(message);
                                }
                            }

                            @Override
                            public void onImageCaptured(String image, String reqId) {
                                // The captured image goes to the server for checking. This path
                                // sends tag "01" and the Bluetooth path "02"; otherwise both
                                // requests are built the same way.
                                ApiNfcCheck check = new ApiNfcCheck();
                                check.setReqID(reqId);
                                check.setImage(image);
                                check.setTag("01");
                                // The signature is computed last, once reqId, image and tag are
                                // set on the request it is built from, as the SHA-1 hex of
                                // SignUtils.buildSignString.
                                check.setSign(SignUtils.sha1Hex(SignUtils.buildSignString(check)));
                                ApiClient.postIdCardInfo(check, new ResultCallback<NfcBean>() {
                                    @Override
                                    public void onSuccess() {
                                        setFailedResult(CODE_SIGN_STEP_3);
                                    }

                                    @Override
                                    public void onResult(NfcBean bean) {
                                        EidDialogManager.getInstance().dismissLoading();
                                        // Success is a result equal to ApiUrls.clientType. The
                                        // ResultBean then carries the transaction code, app code
                                        // and sequence id from the response, and no token.
                                        if (bean.getResult().equals(ApiUrls.clientType)) {
                                            reCount();
                                            mResultListener.onSuccess(new ResultBean(bean.getTransaction_code(), bean.getAppeidcode(), bean.getSequence_id(), null));
                                        } else {
                                            // A retry dialog is offered only when result_detail is
                                            // CODE_FACE_COMPARE_OK, fewer than two retries were
                                            // used and both Base64 images are present. Otherwise,
                                            // or if anything in the block throws, control reaches
                                            // setFailedResult below.
                                            if (bean.getResult_detail().equals(CODE_FACE_COMPARE_OK) && count < 2 && bean != null && bean.getImage() != null && bean.getOldimage() != null) {
                                                try {
                                                    byte[] imageBytes = Base64.decode(bean.getImage(), Base64.NO_WRAP);
                                                    byte[] oldImgBytes = Base64.decode(bean.getOldimage(), Base64.NO_WRAP);
                                                    // Similarity is shown rounded to a whole number, so
                                                    // "87.6" becomes "88". A value that does not parse
                                                    // throws, and the flow ends with result_detail.
                                                    EidDialogManager.getInstance().showFaceFailedDialog(context, true, Math.round(Float.parseFloat(bean.getSimilarity())) + "",
                                                            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length),
                                                            BitmapFactory.decodeByteArray(oldImgBytes, 0, oldImgBytes.length),
                                                            new FaceFailedListener() {
                                                                @Override
                                                                public void onRetryFailed() {
                                                                    reCount();
                                                                    // Declining the retry reports the original
                                                                    // result_detail as the failure.
                                                                    setFailedResult(bean.getResult_detail());
                                                                }

                                                                @Override
                                                                public void onRetry() {
                                                                    // The counter rises before the restart, and start
                                                                    // itself does not reset it, so the limit holds
                                                                    // across attempts. The restart reuses every original
                                                                    // argument and passes through the same one-second
                                                                    // gate.
                                                                    count++;
                                                                    start(context, pendingCode, encryptKey, listener);
                                                                }
                                                            });
                                                    // Returning leaves the flow waiting on the dialog.
                                                    // Without it, the failure below would be reported
                                                    // while the dialog is still open.
                                                    return;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Reached for any other result, when no retry is
                                            // offered, or when building the dialog threw.
                                            setFailedResult(bean.getResult_detail());
                                        }
                                    }

                                    @Override
                                    public void onFailure(String msg) {
                                        // Transport or server failures pass their message on as
                                        // the error code.
                                        setFailedResult(msg);
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                // A user cancel is also reported through onFailed, with
                                // CODE_RESULT_SUCCESS as its code, so hosts have to check the code
                                // to tell it from an error.
                                setFailedResult(CODE_RESULT_SUCCESS);
                            }
                        });
                        mContext.startActivity(it);
                    }

                    @Override
                    public void onFailed(String message) {
                        setFailedResult(message);
                    }

                    @Override
                    public void onError() {
                        setFailedResult(CODE_SIGN_STEP_3);
                    }
                });
            }
        }
    }

    /**
     * 通过蓝牙读卡设备读卡
     */
    public static void startBlueTooth() {
        long now = System.currentTimeMillis();
        // Same gate as the other entry points. It works right after the NFC screen's switch only
        // because that path resets lastCallTime first. No key, permission, listener, pending code
        // or context is set here: mContext and mResultListener must already come from an earlier
        // start call.
        if (now - lastCallTime > 1000) {
            lastCallTime = now;
            EidDialogManager.getInstance().showLoading(mContext, "", false);
            Intent it = new Intent(mContext, EidBlueToothActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Replaces the static callback on EidBlueToothActivity before the screen starts; each
            // event below either ends the flow or retries it.
            EidBlueToothActivity.setCallback(new BlueToothCallback() {
                @Override
                public void onError() {
                    setFailedResult(CODE_SIGN_STEP_2);
                }

                @Override
                public void onSuccess(ResultBean bean) {
                    // Both here and on a server-confirmed match below, the reader is disconnected
                    // and freed before the listener is told of success.
                    EidDialogManager.getInstance().dismissLoading();
                    reCount();
                    try {
                        IdentityManager.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mResultListener.onSuccess(bean);
                }

                @Override
                public void onFailed(String message) {
                    // Unlike the NFC path, every failure message here ends the flow; there is no
                    // further fallback.
                    setFailedResult(message);
                }

                @Override
                public void onImageCaptured(String image, String reqId) {
                    ApiNfcCheck check = new ApiNfcCheck();
                    check.setReqID(reqId);
                    // Same request as the NFC path except for tag "02", with the signature again
                    // computed after all other fields.
                    check.setTag("02");
                    check.setImage(image);
                    check.setSign(SignUtils.sha1Hex(SignUtils.buildSignString(check)));
                    ApiClient.postIdCardInfo(check, new ResultCallback<NfcBean>() {
                        @Override
                        public void onSuccess() {
                            setFailedResult(CODE_SIGN_STEP_3);
                        }

                        @Override
                        public void onResult(NfcBean bean) {
                            EidDialogManager.getInstance().dismissLoading();
                            if (bean.getResult().equals(ApiUrls.clientType)) {
                                reCount();
                                try {
                                    IdentityManager.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mResultListener.onSuccess(new ResultBean(bean.getTransaction_code(), bean.getAppeidcode(), bean.getSequence_id(), null));
                            } else {
                                if (bean.getResult_detail().equals(CODE_FACE_COMPARE_OK) && count < 2 && bean != null && bean.getImage() != null && bean.getOldimage() != null) {
                                    try {
                                        byte[] imageBytes = Base64.decode(bean.getImage(), Base64.NO_WRAP);
                                        byte[] oldImgBytes = Base64.decode(bean.getOldimage(), Base64.NO_WRAP);
                                        // Uses mContext, since this method takes no parameters;
                                        // the similarity is rounded as in the NFC path.
                                        EidDialogManager.getInstance().showFaceFailedDialog(mContext, true, Math.round(Float.parseFloat(bean.getSimilarity())) + "",
                                                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length),
                                                BitmapFactory.decodeByteArray(oldImgBytes, 0, oldImgBytes.length),
                                                new FaceFailedListener() {
                                                    @Override
                                                    public void onRetryFailed() {
                                                        reCount();
                                                        setFailedResult(bean.getResult_detail());
                                                    }

                                                    @Override
                                                    public void onRetry() {
                                                        count++;
                                                        // A retry restarts only the Bluetooth read, not
                                                        // authentication or the NFC attempt, and keeps the
                                                        // raised count.
                                                        startBlueTooth();
                                                    }
                                                });
                                        return;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                setFailedResult(bean.getResult_detail());
                            }
                        }

                        @Override
                        public void onFailure(String msg) {
                            setFailedResult(msg);
                        }
                    });
                }

                @Override
                public void onCancel() {
                    setFailedResult(CODE_RESULT_SUCCESS);
                }
            });
            mContext.startActivity(it);
        }
    }

    /**
     * 签署协议
     */
    public static void startSign(final Activity context, final String pendingCode, final String encryptKey, final String appCode, final String mobile, final OnGetResultListener listener) {
        long now = System.currentTimeMillis();
        if (now - lastCallTime > 1000) {
            lastCallTime = now;
            mResultListener = listener;
            if (TextUtils.isEmpty(encryptKey) && TextUtils.isEmpty(MOBILE_ENCRYPT_KEY)) {
                setFailedResult(CODE_AUTHEN_INIT);
                return;
            }
            // Only storage, microphone and camera are required here; phone state, NFC, Bluetooth
            // and location are not checked.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            ) {
                setFailedResult(CODE_SIGN_STEP_1);
            } else {
                mContext = context;
                if (!TextUtils.isEmpty(encryptKey)) {
                    MOBILE_ENCRYPT_KEY = encryptKey;
                }
                PENDING_CODE = pendingCode;
                TRANSACTION_CODE = null;

                EidDialogManager.getInstance().showLoading(mContext, "", false);
                // authenticateSign returns an AuthenSignBean whose transaction code, two Base64
                // PDFs, encrypted name and ID number, and serial number are used below.
                AuthFlowManager.getInstance().authenticateSign(appCode, new AuthenSignCallback() {
                    @Override
                    public void onError() {
                        setFailedResult(CODE_SIGN_STEP_3);
                    }

                    @Override
                    public void onSuccess(AuthenSignBean bean) {
                        // Cleared first, so a failed attempt leaves no PDF or serial number from
                        // an earlier signing in the shared fields; they are set again only after
                        // the files are saved.
                        PDF_FIRST = null;
                        SERIAL_NUMBER=null;
                        // A missing bean, an empty transaction code or an absent first PDF ends
                        // the flow with CODE_AUTHORIZE_STEP_4.
                        if (bean != null && !TextUtils.isEmpty(bean.getTransaction_code()) && bean.getPdf() != null) {
                            // Name and ID number are both needed as extras for the PDF screen; if
                            // either is empty the flow ends with CODE_AUTHEN_INIT.
                            if(TextUtils.isEmpty(bean.getName())||TextUtils.isEmpty(bean.getIdnum())){
                                setFailedResult(CODE_AUTHEN_INIT);
                                return;
                            }
                            // Both documents are Base64-decoded and written under the app cache
                            // directory. If savePdfFiles returns false, the flow ends with
                            // CODE_AUTHORIZE_STEP_4.
                            if (PdfFileUtils.savePdfFiles(mContext.getCacheDir().getAbsolutePath(), Base64.decode(bean.getPdf(), Base64.NO_WRAP),
                                    Base64.decode(bean.getPdf2(), Base64.NO_WRAP))) {
                                // Stored only after a successful save, so the shared fields always
                                // match files that were written.
                                PDF_FIRST = bean.getPdf();
                                PDF_SECOND = bean.getPdf2();
                                SERIAL_NUMBER=bean.getSerial();
                                Intent intent = new Intent(mContext, EidPdfActivity.class);
                                try {
                                    // Decrypted with the stored MOBILE_ENCRYPT_KEY, which may come
                                    // from this call or an earlier one. Any exception ends the
                                    // flow with CODE_AUTHEN_INIT before the screen opens.
                                    intent.putExtra("name", SignUtils.decryptDesBase64(bean.getName(), MOBILE_ENCRYPT_KEY));
                                    intent.putExtra("code", SignUtils.decryptDesBase64(bean.getIdnum(), MOBILE_ENCRYPT_KEY));
                                    // The app code is passed as given, not decrypted.
                                    intent.putExtra("appeidcode", appCode);
                                } catch (Exception e) {
                                    setFailedResult(CODE_AUTHEN_INIT);
                                    return;
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // As in the card flows, the static callback is set before
                                // startActivity so the PDF screen can report through it.
                                EidPdfActivity.setCallback(new PdfSignCallback() {
                                    @Override
                                    public void onPrepareError() {
                                        setFailedResult(CODE_SIGN_STEP_2);
                                    }

                                    @Override
                                    public void onPrepareFailed(String message) {
                                        setFailedResult(message);
                                    }

                                    @Override
                                    public void onPrepared(String signStr, String pinData) {
                                        // The first loading dialog is swapped for one with a
                                        // signing message while signDocument sends the prepared
                                        // sign string with the app code and mobile number.
                                        EidDialogManager.getInstance().dismissLoading();
                                        EidDialogManager.getInstance().showLoading(mContext, "签约中...", false);
                                        AuthFlowManager.getInstance().signDocument(appCode, mobile, signStr, new SignListener() {
                                            @Override
                                            public void onError() {
                                                setFailedResult(CODE_SIGN_STEP_3);
                                            }

                                            @Override
                                            public void onSuccess(SignBean bean) {
                                                reCount();
                                                // The app code in the result comes from the caller,
                                                // not the response, and no token is returned;
                                                // success is reported before the dialog closes.
                                                mResultListener.onSuccess(new ResultBean(bean.getTransactioncode(), appCode, bean.getSequence_id(), null));
                                                EidDialogManager.getInstance().dismissLoading();
                                            }

                                            @Override
                                            public void onFailed(String code, String errMessage, Bitmap bmCode, Bitmap bmOldImg) {
                                                EidDialogManager.getInstance().dismissLoading();
                                                // Here the images arrive as bitmaps and errMessage
                                                // is the dialog text; the retry limit and conditions
                                                // match the card flows.
                                                if (code.equals(CODE_FACE_COMPARE_OK) && count < 2 && bmCode != null && bmOldImg != null) {
                                                    try {
                                                        EidDialogManager.getInstance().showFaceFailedDialog(context, false, errMessage, bmCode, bmOldImg, new FaceFailedListener() {
                                                            @Override
                                                            public void onRetryFailed() {
                                                                setFailedResult(code);
                                                            }

                                                            @Override
                                                            public void onRetry() {
                                                                count++;
                                                                // A retry repeats the whole flow from
                                                                // authenticateSign, so the PDFs are fetched and
                                                                // saved again.
                                                                startSign(context, pendingCode, encryptKey, appCode, mobile, listener);
                                                            }
                                                        });
                                                        return;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                setFailedResult(code);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancel() {
                                        setFailedResult(CODE_RESULT_SUCCESS);
                                    }
                                });
                                mContext.startActivity(intent);
                            } else {
                                setFailedResult(CODE_AUTHORIZE_STEP_4);
                            }
                        } else {
                            setFailedResult(CODE_AUTHORIZE_STEP_4);
                        }
                    }

                    @Override
                    public void onFailed(String code) {
                        setFailedResult(code);
                    }
                });
            }
        }
    }

    /**
     * 授权
     */
    public static void startAuthorization(final Activity context,
                                          final String pendingCode,
                                          final String encryptKey,
                                          final String appCode,
                                          final String name,
                                          final String idNum,
                                          final boolean withIdInfo,
                                          final OnGetResultListener listener) {
        long now = System.currentTimeMillis();
        if (now - lastCallTime > 1000) {
            lastCallTime = now;
            mResultListener = listener;
            if (TextUtils.isEmpty(encryptKey) && TextUtils.isEmpty(MOBILE_ENCRYPT_KEY)) {
                setFailedResult(CODE_AUTHEN_INIT);
                return;
            }
            // && binds tighter than ||, so this reads (name empty and withIdInfo) or (idNum empty
            // and withIdInfo). For example, withIdInfo false with an empty name passes, while
            // withIdInfo true with an empty idNum fails with CODE_SIGN_STEP_4. This check runs
            // before the permission check.
            if (TextUtils.isEmpty(name) && withIdInfo || TextUtils.isEmpty(idNum) && withIdInfo) {
                setFailedResult(CODE_SIGN_STEP_4);
                return;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                setFailedResult(CODE_SIGN_STEP_1);
            } else {
                mContext = context;
                if (!TextUtils.isEmpty(encryptKey)) {
                    MOBILE_ENCRYPT_KEY = encryptKey;
                }
                PENDING_CODE = pendingCode;
                TRANSACTION_CODE = null;

                EidDialogManager.getInstance().showLoading(mContext, "", false);
                // With ID info, the user first confirms the name and ID number in a dialog, and
                // the face check uses ERROR_AUTHORIZE_FACE. Without it, authentication starts at
                // once and uses ERROR_CHECKIN_FACE. The rest of both branches is the same.
                if (withIdInfo) {
                    EidDialogManager.getInstance().showAuthorizationDialog(mContext, name, idNum, new CheckCallback() {
                        @Override
                        public void onCancel() {
                            setFailedResult(CODE_RESULT_SUCCESS);
                        }

                        @Override
                        public void onConfirm() {
                            // Authentication starts only after the user confirms; cancelling the
                            // dialog ends the flow as a user cancel.
                            AuthFlowManager.getInstance().authenticate(new AuthenListener() {
                                @Override
                                public void onReady() {
                                    AuthFlowManager.getInstance().startFaceVerify(mContext, appCode, false, null, ERROR_AUTHORIZE_FACE, false, new AuthCallback() {
                                        @Override
                                        public void onFailed() {
                                            setFailedResult(CODE_SIGN_STEP_2);
                                        }

                                        @Override
                                        public void onSuccess(String score, String transactionCode) {
                                            // The score from face verification is sent to
                                            // authorize along with the caller's name and ID
                                            // number.
                                            AuthFlowManager.getInstance().authorize(appCode, name, idNum, score, new AuthorizationCallback() {
                                                @Override
                                                public void onAuthError() {
                                                    setFailedResult(CODE_SIGN_STEP_3);
                                                }

                                                @Override
                                                public void onAuthorized(AuthorizationBean data) {
                                                    reCount();
                                                    // PENDING_CODE is read when this callback runs
                                                    // rather than captured at start, so it reflects
                                                    // whatever flow last set it. Of the result listeners
                                                    // in this class, only authorization fills the Token,
                                                    // from the token and token_to_sign fields of the
                                                    // response.
                                                    mResultListener.onSuccess(new ResultBean(data.getTransactioncode(), appCode, PENDING_CODE, new Token(data.getToken(), data.getToken_to_sign())));
                                                    EidDialogManager.getInstance().dismissLoading();
                                                }

                                                @Override
                                                public void onAuthFaceCheck(String code, String errMessage, Bitmap bmCode, Bitmap bmOldImg) {
                                                    EidDialogManager.getInstance().dismissLoading();
                                                    if (code.equals(CODE_FACE_COMPARE_OK) && count < 2 && bmCode != null && bmOldImg != null) {
                                                        try {
                                                            EidDialogManager.getInstance().showFaceFailedDialog(context, false, errMessage, bmCode, bmOldImg, new FaceFailedListener() {
                                                                @Override
                                                                public void onRetryFailed() {
                                                                    reCount();
                                                                    setFailedResult(code);
                                                                }

                                                                @Override
                                                                public void onRetry() {
                                                                    count++;
                                                                    // The retry restarts from the top with withIdInfo
                                                                    // unchanged, so the confirmation dialog appears
                                                                    // again before the new face check.
                                                                    startAuthorization(context, pendingCode, encryptKey, appCode, name, idNum, withIdInfo, listener);
                                                                }
                                                            });
                                                            return;
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    setFailedResult(code);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onCancel() {
                                            setFailedResult(CODE_RESULT_SUCCESS);
                                        }
                                    });
                                }

                                @Override
                                public void onFailed(String message) {
                                    setFailedResult(message);
                                }

                                @Override
                                public void onError() {
                                    setFailedResult(CODE_SIGN_STEP_3);
                                }
                            });
                        }
                    });
                } else {
                    AuthFlowManager.getInstance().authenticate(new AuthenListener() {
                        @Override
                        public void onReady() {
                            // In this branch, name and idNum were never validated; they are passed
                            // to authorize exactly as given, even if empty.
                            AuthFlowManager.getInstance().startFaceVerify(mContext, appCode, false, null, ERROR_CHECKIN_FACE, false, new AuthCallback() {
                                @Override
                                public void onFailed() {
                                    setFailedResult(CODE_SIGN_STEP_2);
                                }

                                @Override
                                public void onSuccess(String score, String transactionCode) {
                                    AuthFlowManager.getInstance().authorize(appCode, name, idNum, score, new AuthorizationCallback() {
                                        @Override
                                        public void onAuthError() {
                                            setFailedResult(CODE_SIGN_STEP_3);
                                        }

                                        @Override
                                        public void onAuthorized(AuthorizationBean data) {
                                            reCount();
                                            mResultListener.onSuccess(new ResultBean(data.getTransactioncode(), appCode, PENDING_CODE, new Token(data.getToken(), data.getToken_to_sign())));
                                            EidDialogManager.getInstance().dismissLoading();
                                        }

                                        @Override
                                        public void onAuthFaceCheck(String code, String errMessage, Bitmap bmCode, Bitmap bmOldImg) {
                                            EidDialogManager.getInstance().dismissLoading();
                                            if (code.equals(CODE_FACE_COMPARE_OK) && count < 2 && bmCode != null && bmOldImg != null) {
                                                try {
                                                    EidDialogManager.getInstance().showFaceFailedDialog(context, false, errMessage, bmCode, bmOldImg, new FaceFailedListener() {
                                                        @Override
                                                        public void onRetryFailed() {
                                                            reCount();
                                                            setFailedResult(code);
                                                        }

                                                        @Override
                                                        public void onRetry() {
                                                            count++;
                                                            startAuthorization(context, pendingCode, encryptKey, appCode, name, idNum, withIdInfo, listener);
                                                        }
                                                    });
                                                    return;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            setFailedResult(code);
                                        }
                                    });
                                }

                                @Override
                                public void onCancel() {
                                    setFailedResult(CODE_RESULT_SUCCESS);
                                }
                            });
                        }

                        @Override
                        public void onFailed(String message) {
                            setFailedResult(message);
                        }

                        @Override
                        public void onError() {
                            setFailedResult(CODE_SIGN_STEP_3);
                        }
                    });
                }
            }
        }
    }

    /**
     * 找回密码
     */
    public static void startFindPsw(final Activity context, final String pendingCode, final String encryptKey, final String appCode, final OnGetResultListener listener) {
        long now = System.currentTimeMillis();
        if (now - lastCallTime > 1000) {
            lastCallTime = now;
            mResultListener = listener;
            if (TextUtils.isEmpty(encryptKey) && TextUtils.isEmpty(MOBILE_ENCRYPT_KEY)) {
                setFailedResult(CODE_AUTHEN_INIT);
                return;
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            ) {
                setFailedResult(CODE_SIGN_STEP_1);
            } else {
                mContext = context;
                if (!TextUtils.isEmpty(encryptKey)) {
                    MOBILE_ENCRYPT_KEY = encryptKey;
                }
                PENDING_CODE = pendingCode;
                TRANSACTION_CODE = null;

                EidDialogManager.getInstance().showLoading(mContext, "", false);
                // Same authenticate, face check and authorize sequence as authorization without ID
                // info.
                AuthFlowManager.getInstance().authenticate(new AuthenListener() {
                    @Override
                    public void onReady() {
                        AuthFlowManager.getInstance().startFaceVerify(mContext, appCode, false, null, ERROR_CHECKIN_FACE, false, new AuthCallback() {
                            @Override
                            public void onFailed() {
                                setFailedResult(CODE_SIGN_STEP_2);
                            }

                            @Override
                            public void onSuccess(String score, String transactionCode) {
                                // authorize receives empty strings for name and ID number, since
                                // this flow has no identity data from the caller.
                                AuthFlowManager.getInstance().authorize(appCode, "", "", score, new AuthorizationCallback() {
                                    @Override
                                    public void onAuthError() {
                                        setFailedResult(CODE_SIGN_STEP_3);
                                    }

                                    @Override
                                    public void onAuthorized(AuthorizationBean data) {
                                        reCount();
                                        // No token is returned; the result carries only the
                                        // transaction code, the app code and the pending code.
                                        mResultListener.onSuccess(new ResultBean(data.getTransactioncode(), appCode, PENDING_CODE, null));
                                        EidDialogManager.getInstance().dismissLoading();
                                    }

                                    @Override
                                    public void onAuthFaceCheck(String code, String errMessage, Bitmap bmCode, Bitmap bmOldImg) {
                                        EidDialogManager.getInstance().dismissLoading();
                                        if (code.equals(CODE_FACE_COMPARE_OK) && count < 2 && bmCode != null && bmOldImg != null) {
                                            try {
                                                EidDialogManager.getInstance().showFaceFailedDialog(context, false, errMessage, bmCode, bmOldImg, new FaceFailedListener() {
                                                    @Override
                                                    public void onRetryFailed() {
                                                        setFailedResult(code);
                                                    }

                                                    @Override
                                                    public void onRetry() {
                                                        count++;
                                                        // A retry reruns the whole flow with the original
                                                        // arguments and the raised count.
                                                        startFindPsw(context, pendingCode, encryptKey, appCode, listener);
                                                    }
                                                });
                                                return;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        setFailedResult(code);
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                setFailedResult(CODE_RESULT_SUCCESS);
                            }
                        });
                    }

                    @Override
                    public void onFailed(String message) {
                        setFailedResult(message);
                    }

                    @Override
                    public void onError() {
                        setFailedResult(CODE_SIGN_STEP_3);
                    }
                });
            }
        }
    }
}
