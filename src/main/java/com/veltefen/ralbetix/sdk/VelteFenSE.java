/*
 * Public reading interface with three ways in: an NFC intent, an external reader behind
 * VelteFenReadCardCallBack, or a Bluetooth reader named by its serial. None returns a result;
 * every outcome arrives later as one of the handler messages listed above.
 */
package com.veltefen.ralbetix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;

/**
 * Card reader. Results arrive on the handler given to VelteFenSEFactory: 10000001 when a read starts,
 * 30000003 on success with the request id in obj, 90000009 on failure with the error code in arg1.
 */
public interface VelteFenSE {
    /** Reads the card of an NFC intent (foreground dispatch). */
    void NFCreadCard(Intent intent);

    /** Reads through an external reader; cardType 0 detects the type, 1 is type B (ID card), 2 type A. */
    void ReadCard(int cardType, VelteFenReadCardCallBack callBack);

    /** Like ReadCard, for a Bluetooth reader with serial number sn. */
    void ReadCardBT(int cardType, VelteFenReadCardCallBack callBack, String sn);

    void disableReaderMode();

    void enableReaderMode(NfcAdapter nfcAdapter, Activity activity);
}
