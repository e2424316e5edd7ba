/*
 * Three outcomes without data: confirm, close and restart.
 */
package com.veltefen.identitysdk.inter;

public interface FaceCaptureListener {
    void onConfirm();

    void onClose();

    void onRestart();
}
