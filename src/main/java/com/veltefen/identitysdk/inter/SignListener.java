/*
 * Reports an error, a SignBean on success, or a failure with code, value and two bitmaps.
 */
package com.veltefen.identitysdk.inter;

import android.graphics.Bitmap;

import com.veltefen.identitysdk.bean.SignBean;

public interface SignListener {
    void onError();

    void onSuccess(SignBean bean);

    void onFailed(String code, String value, Bitmap bmCode, Bitmap bmOldImg);
}
