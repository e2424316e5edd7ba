/*
 * Single callback for confirming a dialog, which carries no data.
 */
package com.veltefen.identitysdk.inter;

public interface DialogCallback {
    void onConfirm();
}
