/*
 * Reports success with image and idNumber strings, or a failure, or a cancellation.
 */
package com.veltefen.identitysdk.inter;

public interface AuthCallback {
    void onSuccess(String image, String idNumber);

    void onFailed();

    void onCancel();
}
