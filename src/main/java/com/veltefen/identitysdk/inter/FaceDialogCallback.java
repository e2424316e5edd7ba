/*
 * Face dialog outcomes without data: confirm, restart or cancel.
 */
package com.veltefen.identitysdk.inter;

public interface FaceDialogCallback {
    void onConfirm();

    void onRestart();

    void cancel();
}
