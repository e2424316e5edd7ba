/*
 * Result callback for FaceSdkManager; onSuccess may receive null when the frame fails to decode.
 */
package com.veltefen.identitysdk.facecompare.callback;

import android.graphics.Bitmap;

public interface OnGetFaceResultListener {
    void onCancel();

    void onFailed();

    void onSuccess(Bitmap bitmap);
}
