/*
 * Lets the implementer show and dismiss a dialog on request.
 */
package com.veltefen.identitysdk.inter;

public interface EidDialogListener {
    void show();

    void dismiss();
}
