/*
 * Exposes one EIDReadCardJNI reader through the VelteFenSE interface, using a single shared
 * instance created when the class loads. newInstance stores the handler, context and cid in static
 * fields and builds a fresh reader. Every interface method then passes its arguments unchanged to
 * the matching reader call, so newInstance must run first or those calls meet a null reader.
 */
package com.veltefen.ralbetix.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;

import com.veltefen.ralbetix.sdk.VelteFenReadCardCallBack;
import com.veltefen.ralbetix.sdk.VelteFenSE;
import com.veltefen.ralbetix.util.LogUtil;
import com.veltefen.jni.EIDReadCardJNI;

public final class CardReaderImpl implements VelteFenSE {
    /**
     * Static, so every call to newInstance shares and overwrites it; the handler is also handed to
     * the reader.
     */
    private static Handler handler;
    private static String cid;
    private static Context context;
    private EIDReadCardJNI cardReader;
    private static CardReaderImpl instance;


    static {
        // Created eagerly, before any reader exists; cardReader stays null until newInstance runs.
        CardReaderImpl.instance = new CardReaderImpl();
    }

    /**
     * Each call overwrites the shared context, cid and handler and replaces the reader, but
     * always returns the same object. host is only passed to the reader and is not kept.
     */
    public static VelteFenSE newInstance(final Handler handler, final Context context, final String cid, final String host, final int port, final int times) throws Exception {
        CardReaderImpl.context = context;
        CardReaderImpl.cid = cid;
        CardReaderImpl.handler = handler;
        LogUtil.log("VelteFenSEImpl newInstance init " + host);
        // The field is replaced on the shared object, so anyone already holding the instance
        // starts using the new reader.
        CardReaderImpl.instance.cardReader = new EIDReadCardJNI(CardReaderImpl.context, handler, host, port, CardReaderImpl.cid, times);
        return CardReaderImpl.instance;
    }

    @Override
    public final void NFCreadCard(final Intent intent) {
        this.cardReader.readCardFromIntent(intent);
    }

    @Override
    public final void ReadCard(final int cardType, final VelteFenReadCardCallBack velteFenReadCardCallBack) {
        this.cardReader.startReadCard(cardType, velteFenReadCardCallBack);
    }

    @Override
    public final void ReadCardBT(final int cardType, final VelteFenReadCardCallBack velteFenReadCardCallBack, final String sn) {
        this.cardReader.startReadCardWithSn(cardType, velteFenReadCardCallBack, sn);
    }

    @Override
    public final void disableReaderMode() {
        this.cardReader.disableNfcReaderMode();
    }

    @Override
    public final void enableReaderMode(final NfcAdapter nfcAdapter, final Activity activity) {
        this.cardReader.enableNfcReaderMode(nfcAdapter, activity);
    }
}
