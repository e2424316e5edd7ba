/*
 * Reports a ResultBean, a failure message, an error, a cancellation, or a captured image string
 * with its reqId.
 */
package com.veltefen.identitysdk.inter;

import com.veltefen.identitysdk.bean.ResultBean;

public interface BlueToothCallback {
    void onError();

    void onSuccess(ResultBean bean);

    void onFailed(String message);

    void onImageCaptured(String image, String reqId);

    void onCancel();
}
