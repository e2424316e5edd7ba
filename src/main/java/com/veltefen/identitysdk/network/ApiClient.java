/*
 * Sends SDK request objects to the identity service as JSON over HTTP POST and turns the replies
 * into typed beans. Each method serializes its argument with the shared Gson instance, starts a
 * new HttpPostThread for one fixed endpoint from ApiUrls, and hands the reply to a MessageHandler
 * wrapping a ResponseCallback. Methods that take a ResultCallback parse the reply body into one
 * bean type and pass it to onResult, and report parse errors through onFailure.
 */
package com.veltefen.identitysdk.network;

import android.util.Log;

import com.veltefen.identitysdk.bean.AuthenBean;
import com.veltefen.identitysdk.bean.AuthenSignBean;
import com.veltefen.identitysdk.bean.AuthorizationBean;
import com.veltefen.identitysdk.bean.NfcBean;
import com.veltefen.identitysdk.bean.SignBean;
import com.veltefen.identitysdk.common.FlowConstants;
import com.veltefen.identitysdk.network2.HttpPostThread;
import com.veltefen.identitysdk.network2.MessageHandler;
import com.veltefen.identitysdk.network2.ResponseCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ApiClient {
    private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();


    /**
     * Starts the request and returns at once; the caller gets no result from it.
     */
    public static void postQrVerify(Object object) {
        new HttpPostThread(ApiUrls.getQrVerifyUrl(),
                gson.toJson(object),
                new MessageHandler(new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {

                    }

                    @Override
                    public void onFailure() {

                    }
                })).start();
    }

    /**
     * Returns immediately after starting the thread, and the outcome arrives later through
     * callback. Gson returns null for an empty body, so onResult can receive null, while malformed
     * JSON throws and is reported as onFailure(FlowConstants.CODE_AUTHORIZE_STEP_1).
     */
    public static void postAuthen(Object object, ResultCallback callback) {
        new HttpPostThread(ApiUrls.getAuthenUrl(),
                gson.toJson(object),
                new MessageHandler(new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            AuthenBean bean = gson.fromJson(response, AuthenBean.class);
                            callback.onResult(bean);
                        } catch (Exception e) {
                            callback.onFailure(FlowConstants.CODE_AUTHORIZE_STEP_1);
                        }
                    }

                    @Override
                    public void onFailure() {
                        callback.onSuccess();
                    }

                })).start();

    }

    public static void uploadLog(Object object) {
        new HttpPostThread(ApiUrls.getLogCollectionUrl(),
                gson.toJson(object),
                new MessageHandler(new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The raw server reply is written to logcat at error level under the tag
                        // sdklog.
                        Log.e("sdklog", response);
                    }

                    @Override
                    public void onFailure() {

                    }
                })).start();

    }



    /**
     * Same flow as postAuthen, but the body is parsed as AuthenSignBean.
     */
    public static void postAuthSignature(Object object, ResultCallback callback) {
        new HttpPostThread(ApiUrls.getAuthSignatureUrl(),
                gson.toJson(object),
                new MessageHandler(new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            AuthenSignBean bean = gson.fromJson(response, AuthenSignBean.class);
                            callback.onResult(bean);
                        } catch (Exception e) {
                            callback.onFailure(FlowConstants.CODE_AUTHORIZE_STEP_1);
                        }
                    }

                    @Override
                    public void onFailure() {
                        callback.onSuccess();
                    }

                })).start();

    }

    /**
     * 获取身份信息
     */
    public static void postIdCardInfo(Object object, ResultCallback callback) {
        // Parses the reply as NfcBean; like every other parsing method here, a parse error is
        // reported with FlowConstants.CODE_AUTHORIZE_STEP_1, so that code alone does not tell
        // which request failed.
        new HttpPostThread(ApiUrls.getIdCardInfoUrl(),
                gson.toJson(object),
                new MessageHandler(new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            NfcBean bean = gson.fromJson(response, NfcBean.class);
                            callback.onResult(bean);
                        } catch (Exception e) {
                            callback.onFailure(FlowConstants.CODE_AUTHORIZE_STEP_1);
                        }
                    }

                    @Override
                    public void onFailure() {
                        callback.onSuccess();
                    }

                })).start();

    }


    /**
     * Parses the reply as SignBean, with the same thread, handler and error path as postAuthen.
     */
    public static void postGetSignature(Object object, ResultCallback callback){
        new HttpPostThread(ApiUrls.getSignatureUrl(),
                gson.toJson(object),
                new MessageHandler(new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            SignBean bean = gson.fromJson(response, SignBean.class);
                            callback.onResult(bean);
                        } catch (Exception e) {
                            callback.onFailure(FlowConstants.CODE_AUTHORIZE_STEP_1);
                        }
                    }

                    @Override
                    public void onFailure() {
                        callback.onSuccess();
                    }

                })).start();

    }

    /**
     * Parses the reply as AuthorizationBean; the request body is whatever Gson produces for the
     * passed object, so its field names decide the JSON keys.
     */
    public static void postSignAuthorization(Object object, ResultCallback callback) {
        new HttpPostThread(ApiUrls.getSignAuthorUrl(),
                gson.toJson(object),
                new MessageHandler(new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            AuthorizationBean bean = gson.fromJson(response, AuthorizationBean.class);
                            callback.onResult(bean);
                        } catch (Exception e) {
                            callback.onFailure(FlowConstants.CODE_AUTHORIZE_STEP_1);
                        }
                    }

                    @Override
                    public void onFailure() {
                        callback.onSuccess();
                    }

                })).start();

    }
}
