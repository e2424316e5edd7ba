/*
 * Bridges NFC reader mode to the reader object: each tag the adapter reports goes straight to
 * readCardFromTag, on whatever thread the platform calls back on.
 */
package com.veltefen.jni;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

/**
 * NFC 读卡模式下发现的标签交给 readCardFromTag
 */
final class NfcReaderCallback implements NfcAdapter.ReaderCallback {
    private final EIDReadCardJNI eidreadcard;

    NfcReaderCallback(EIDReadCardJNI eidreadcard) {
        this.eidreadcard = eidreadcard;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        eidreadcard.readCardFromTag(tag);
    }
}
