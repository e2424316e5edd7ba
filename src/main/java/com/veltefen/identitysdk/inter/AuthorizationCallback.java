/*
 * Reports an error, an AuthorizationBean when authorized, or a face-check outcome with a code, a
 * message and two bitmaps.
 */
package com.veltefen.identitysdk.inter;

import android.graphics.Bitmap;

import com.veltefen.identitysdk.bean.AuthorizationBean;

public interface AuthorizationCallback {
    void onAuthError();

    void onAuthorized(AuthorizationBean data);

    void onAuthFaceCheck(String code, String errMessage, Bitmap bmCode, Bitmap bmOldImg);
}
