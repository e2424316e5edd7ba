/*
 * Reports a preparation error, a failure message, the prepared signStr and pinData, or a
 * cancellation.
 */
package com.veltefen.identitysdk.inter;

public interface PdfSignCallback {
    void onPrepareError();

    void onPrepareFailed(String message);

    void onPrepared(String signStr, String pinData);

    void onCancel();
}
