/*
 * Drives the identity flows of the SDK: a face capture with confirm and retry dialogs that hands
 * back a Base64 JPEG, and signed server requests for authentication, signing and authorization
 * whose replies are mapped onto listener callbacks. Every request is filled in, given a sign
 * computed with SignUtils over its own fields, and posted through ApiClient. A reply counts as
 * success only when its result equals ApiUrls.clientType, and the authentication calls then store
 * the transaction code in FlowConstants. The single shared instance keeps the face retry counter,
 * and failed captures are also sent as error logs through uploadErrorLog.
 */
package com.veltefen.identitysdk.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.veltefen.identitysdk.bean.AuthenBean;
import com.veltefen.identitysdk.bean.AuthenSignBean;
import com.veltefen.identitysdk.bean.AuthorizationBean;
import com.veltefen.identitysdk.bean.SignBean;
import com.veltefen.identitysdk.bean.api.ApiAuthen;
import com.veltefen.identitysdk.bean.api.ApiAuthorization;
import com.veltefen.identitysdk.bean.api.ApiLog;
import com.veltefen.identitysdk.bean.api.ApiSign;
import com.veltefen.identitysdk.bean.api.ApiSignAuthen;
import com.veltefen.identitysdk.facecompare.FaceSdkManager;
import com.veltefen.identitysdk.facecompare.callback.OnGetFaceResultListener;
import com.veltefen.identitysdk.inter.AuthCallback;
import com.veltefen.identitysdk.inter.AuthenListener;
import com.veltefen.identitysdk.inter.AuthenSignCallback;
import com.veltefen.identitysdk.inter.AuthorizationCallback;
import com.veltefen.identitysdk.inter.CheckCallback;
import com.veltefen.identitysdk.inter.FaceCaptureListener;
import com.veltefen.identitysdk.inter.SignListener;
import com.veltefen.identitysdk.network.ApiClient;
import com.veltefen.identitysdk.network.ApiUrls;
import com.veltefen.identitysdk.network.ErrorCodeMapper;
import com.veltefen.identitysdk.network.ErrorMessages;
import com.veltefen.identitysdk.network.ResultCallback;
import com.veltefen.identitysdk.network.ServerErrorMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AuthFlowManager {

    private static AuthFlowManager instance = null;
    /**
     * Face-capture retries used in the current verification; set to 0 each time startFaceVerify
     * starts a capture and raised by retryFaceCheck.
     */
    int retryCount;

    private AuthFlowManager() {
    }

    public static AuthFlowManager getInstance() {
        if (instance == null) {
            instance = new AuthFlowManager();
        }
        return instance;
    }

    /**
     * Handles one failed or empty capture: reports it as an error log of the given type, then
     * either offers a retry dialog or ends the flow with onFailed.
     */
    private void retryFaceCheck(final String appeidcode,final String errorType,final Activity activity,final AuthCallback callback){

        reportError(appeidcode,errorType);
        // Allows two retries per verification: failures with the count at 0 and 1 raise it to 1
        // and 2 and show the dialog, and the third failure finds 2 and fails the callback.
        if (retryCount < 2){
            retryCount ++;
            EidDialogManager.getInstance().showFaceDialog(activity,new CheckCallback() {
                @Override
                public void onCancel() {
                    callback.onFailed();
                }

                @Override
                public void onConfirm() {
                    // Restarting the capture keeps the counter, so retries from this dialog count
                    // toward the same limit.
                    FaceSdkManager.reStart(activity);
                }
            });
        }else{
            callback.onFailed();

        }

    }

    //将bitmap转为base64字符串
    static String toBase64Jpeg(Bitmap bitmap){
        // Returns null for a null bitmap or when writing fails; otherwise the bitmap is compressed
        // to JPEG at quality 100 and Base64-encoded.
        ByteArrayOutputStream out = null;
        try {
            String value = null;
            if (bitmap != null){
                out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
                out.flush();
                out.close();
                byte[] imagedata = out.toByteArray();
                // NO_WRAP keeps the encoded image on one line, with no line breaks inserted.
                value = Base64.encodeToString(imagedata, Base64.NO_WRAP);
            }
            return value;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }finally {
            try {
                if (out!=null){
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 人脸采集，成功后回传图片的base64字符串
     */
    public void startFaceVerify(final Activity activity, final String appeidcode, final boolean afterCardRead,final String idNumber,
                                final String errorType,final boolean imgConfirm, final AuthCallback callback){
        // Nothing is captured until the user confirms this dialog; cancelling it goes straight to
        // callback.onCancel.
        EidDialogManager.getInstance().showNfcConfirmDialog(activity, afterCardRead, new CheckCallback() {
            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onConfirm() {
                FaceSdkManager.setDetectionTime(5);
                FaceSdkManager.setModel(true,true,true,false,2);
                // Reset before start so that each new verification gets the full two retries,
                // whatever happened in earlier runs.
                retryCount = 0;
                FaceSdkManager.start(activity,new OnGetFaceResultListener() {
                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onFailed() {
                        retryFaceCheck(appeidcode,errorType,activity,callback);
                    }

                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        // A success with no bitmap is handled as a failure, so it is also logged
                        // and counts toward the retry limit.
                        if (bitmap == null){
                            retryFaceCheck(appeidcode,errorType,activity,callback);
                        }else{
                            // With imgConfirm the user sees the captured face first and may
                            // accept, close or recapture; without it the image is returned at
                            // once.
                            if (imgConfirm){
                                EidDialogManager.getInstance().showFaceSuccessDialog(activity, bitmap,new FaceCaptureListener() {
                                    @Override
                                    public void onClose() {
                                        callback.onCancel();
                                    }

                                    @Override
                                    public void onConfirm() {
                                        // idNumber is passed through unchanged beside the encoded
                                        // image.
                                        callback.onSuccess(toBase64Jpeg(bitmap),idNumber);
                                    }

                                    @Override
                                    public void onRestart() {
                                        FaceSdkManager.reStart(activity);
                                    }
                                });

                            }else{
                                callback.onSuccess(toBase64Jpeg(bitmap),idNumber);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 认证接口
     */
    public void authenticate(final AuthenListener listener){
        ApiAuthen api = new ApiAuthen();
        // The sign is set last, as the SHA-1 hex of the string built from the request as it
        // stands.
        String srcStr = SignUtils.buildSignString(api);
        api.setSign(SignUtils.sha1Hex(srcStr));
        ApiClient.postAuthen(api, new ResultCallback<AuthenBean>() {
            @Override
            public void onSuccess() {
                listener.onError();
            }

            @Override
            public void onResult(AuthenBean authenBean) {
                // Only a result equal to ApiUrls.clientType counts as success; any other result
                // hands its result_detail to onFailed.
                if (authenBean.getResult().equals(ApiUrls.clientType)){
                    // Stored in the shared FlowConstants field before onReady, so later steps of
                    // the flow can read it.
                    FlowConstants.TRANSACTION_CODE = authenBean.getTransaction_code();
                    listener.onReady();
                }else{
                    listener.onFailed(authenBean.getResult_detail());
                }
            }

            @Override
            public void onFailure(String msg) {
                listener.onFailed(msg);
            }
        });
    }

    /**
     * Same exchange as authenticate, but the request carries appeidcode and the whole reply bean
     * goes to the caller on success.
     */
    public void authenticateSign(String appeidcode, final AuthenSignCallback callback){
        ApiSignAuthen api = new ApiSignAuthen();
        api.setAppeidcode(appeidcode);
        String srcStr = SignUtils.buildSignString(api);
        api.setSign(SignUtils.sha1Hex(srcStr));
        ApiClient.postAuthSignature(api, new ResultCallback<AuthenSignBean>() {
            @Override
            public void onSuccess() {
                callback.onError();
            }

            @Override
            public void onResult(AuthenSignBean authenSignBean) {
                if (authenSignBean.getResult().equals(ApiUrls.clientType)){
                    FlowConstants.TRANSACTION_CODE = authenSignBean.getTransaction_code();
                    callback.onSuccess(authenSignBean);
                }else{
                    callback.onFailed(authenSignBean.getResult_detail());
                }
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailed(msg);
            }
        });
    }

    public void reportError(String appeidcode,String errorType){
        uploadErrorLog(appeidcode,errorType,null);
    }

    /**
     * Builds an ApiLog whose message is chosen by errorType and uploads it signed. For the
     * card-read and Bluetooth types, errorCode is parsed as an integer to look up a message and is
     * sent as the error code; for the face types, the type itself is sent as the code.
     */
    public void uploadErrorLog(String appeidcode,String errorType,String errorCode){
	    try{
            ApiLog log = null;
            if (errorType == FlowConstants.ERROR_ID_CARD_READ){
                log = new ApiLog(errorType,"二代证读取失败，错误信息："+ ServerErrorMessages.getServerErrorMessage(ErrorCodeMapper.toServerCode(Integer.parseInt(errorCode))));
                log.setError_code(errorCode);
            }else if (errorType == FlowConstants.ERROR_AUTHEN_FACE){
                log = new ApiLog(errorType,"人证合一人脸识别失败");
                log.setError_code(errorType);
            }else if (errorType == FlowConstants.ERROR_SIGN_FACE){
                log = new ApiLog(errorType,"签约人脸识别失败");
                log.setError_code(errorType);
            }else if (errorType == FlowConstants.ERROR_AUTHORIZE_FACE){
                log = new ApiLog(errorType,"授权人脸识别失败");
                log.setError_code(errorType);
            }else if (errorType == FlowConstants.ERROR_CHECKIN_FACE){
                log = new ApiLog(errorType,"签到人脸识别失败");
                log.setError_code(errorType);
            }else if (errorType == FlowConstants.ERROR_BLUETOOTH_READER){
                log = new ApiLog(errorType,"蓝牙读卡器二代证读取失败，错误信息："+ ErrorMessages.getErrorMessage(Integer.parseInt(errorCode)));
                log.setError_code(errorCode);
            }else{
                // An errorType matching none of the constants uploads nothing.
                return;
            }
            if (appeidcode == null){
                // A null appeidcode is sent as an empty string.
                appeidcode = "";
            }
            log.setAppeidcode(appeidcode);
            // The sign is computed only after appeidcode is set, so that value is part of the
            // signed string.
            log.setSign(SignUtils.sha1Hex(SignUtils.buildSignString(log)));
            ApiClient.uploadLog(log);
        }catch (Exception e){
	        e.printStackTrace();
        }
    }

    /**
     * Reads PDF_FIRST, PDF_SECOND, SERIAL_NUMBER and MOBILE_ENCRYPT_KEY from FlowConstants into
     * the request, so these must be set before this is called.
     */
    public void signDocument(String appeidcode, String mobile, String image, final SignListener listener){
        ApiSign api = new ApiSign();
        api.setImage(image);
        api.setPdf(FlowConstants.PDF_FIRST);
        api.setPdf2(FlowConstants.PDF_SECOND);
        api.setSerial(FlowConstants.SERIAL_NUMBER);
        api.setAppeidcode(appeidcode);
        String des;
        // An empty or null mobile is sent as an empty string; otherwise it is encrypted with
        // encryptDesBase64 under MOBILE_ENCRYPT_KEY.
        if(TextUtils.isEmpty(mobile))
            des= "";
        else
            des= SignUtils.encryptDesBase64(mobile,FlowConstants.MOBILE_ENCRYPT_KEY);
        api.setMobile(des);
        String srcStr = SignUtils.buildSignString(api);
        api.setSign(SignUtils.sha1Hex(srcStr));
        ApiClient.postGetSignature(api, new ResultCallback<SignBean>() {
            @Override
            public void onSuccess() {
                listener.onError();
            }

            @Override
            public void onResult(SignBean signBean) {
                // There are three outcomes: success; a result_detail equal to
                // CODE_FACE_COMPARE_OK, where the reply's two face images and its similarity are
                // decoded for the listener; or any other result_detail, passed on with null
                // extras.
                if (signBean.getResult().equals(ApiUrls.clientType)){
                    listener.onSuccess(signBean);
                }else if (signBean.getResult_detail().equals(FlowConstants.CODE_FACE_COMPARE_OK)){
                    try {
                        byte[] imageBytes= Base64.decode(signBean.getImage(),Base64.NO_WRAP);
                        byte[] oldImageBytes=Base64.decode(signBean.getOldimage(),Base64.NO_WRAP);
                        // If either image decodes to no bytes, the listener gets the detail code
                        // only.
                        if(imageBytes==null||imageBytes.length==0||oldImageBytes==null||oldImageBytes.length==0){
                            listener.onFailed(signBean.getResult_detail(),null,null,null);
                            return;
                        }
                        // The similarity string is rounded to a whole number: for example, 87.6
                        // becomes 88 and is passed as "88".
                        String similarity=Math.round(Float.parseFloat(signBean.getSimilarity()))+"";
                        // decodeByteArray returns null for bytes that are not an image, so the
                        // bitmaps given to the listener can be null.
                        Bitmap imageBitmap= BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        Bitmap oldImageBitmap=BitmapFactory.decodeByteArray(oldImageBytes, 0, oldImageBytes.length);
                        listener.onFailed(signBean.getResult_detail(),similarity,imageBitmap,oldImageBitmap);
                    }catch (Exception e){
                        listener.onFailed(signBean.getResult_detail(), null, null, null);
                        e.printStackTrace();
                    }
                }else{
                    listener.onFailed(signBean.getResult_detail(),null,null,null);
                }
            }

            @Override
            public void onFailure(String msg) {
                // Transport failures go to onFailed with the message and no extras.
                listener.onFailed(msg, null, null, null);
            }
        });
    }

    /**
     * Follows the same pattern as signDocument for authorization, except that the mobile number is
     * sent as given, without encryption, and no FlowConstants fields are read.
     */
    public void authorize(String appeidcode, String name, String mobile, String image,final AuthorizationCallback callback){
        ApiAuthorization api = new ApiAuthorization();
        api.setImage(image);
        api.setAppeidcode(appeidcode);
        api.setName(name);
        api.setMobile(mobile);
        String srcStr = SignUtils.buildSignString(api);
        api.setSign(SignUtils.sha1Hex(srcStr));
        ApiClient.postSignAuthorization(api, new ResultCallback<AuthorizationBean>() {
            @Override
            public void onSuccess() {
                callback.onAuthError();
            }

            @Override
            public void onResult(AuthorizationBean authorizationBean) {
                // Apart from success, every outcome, including the face-compare case, goes to
                // onAuthFaceCheck.
                if (authorizationBean.getResult().equals(ApiUrls.clientType)){
                    callback.onAuthorized(authorizationBean);
                }else if (authorizationBean.getResult_detail().equals(FlowConstants.CODE_FACE_COMPARE_OK)){
                    try {
                        byte[] imageBytes= Base64.decode(authorizationBean.getImage(),Base64.NO_WRAP);
                        byte[] oldImageBytes=Base64.decode(authorizationBean.getOldimage(),Base64.NO_WRAP);
                        if(imageBytes==null||imageBytes.length==0||oldImageBytes==null||oldImageBytes.length==0){
                            callback.onAuthFaceCheck(authorizationBean.getResult_detail(),null,null,null);
                            return;
                        }
                        String similarity=Math.round(Float.parseFloat(authorizationBean.getSimilarity()))+"";
                        Bitmap imageBitmap= BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        Bitmap oldImageBitmap=BitmapFactory.decodeByteArray(oldImageBytes, 0, oldImageBytes.length);
                        callback.onAuthFaceCheck(authorizationBean.getResult_detail(),similarity,imageBitmap,oldImageBitmap);
                    }catch (Exception e){
                        callback.onAuthFaceCheck(authorizationBean.getResult_detail(), null, null, null);
                        e.printStackTrace();
                    }
                }else{
                    callback.onAuthFaceCheck(authorizationBean.getResult_detail(), null, null, null);
                }

            }

            @Override
            public void onFailure(String msg) {
                // A transport failure is also reported through onAuthFaceCheck, with the message
                // in place of a detail code.
                callback.onAuthFaceCheck(msg, null, null, null);
            }
        });
    }
}
