/*
 * Reports readiness, a failure with a message, or an error without one.
 */
package com.veltefen.identitysdk.inter;

public interface AuthenListener {
    void onReady();

    void onFailed(String message);

    void onError();
}
