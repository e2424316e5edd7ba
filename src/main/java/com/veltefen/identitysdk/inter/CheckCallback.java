/*
 * Callback with two outcomes, cancel and confirm, that carries no data.
 */
package com.veltefen.identitysdk.inter;

public interface CheckCallback {
    void onCancel();

    void onConfirm();
}
