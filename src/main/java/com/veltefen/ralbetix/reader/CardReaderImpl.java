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

/**
 * Process-wide singleton. Every method forwards to the reader built by newInstance, so newInstance
 * must run first or calls fail with a NullPointerException.
 */
public final class CardReaderImpl implements VelteFenSE {
    private static Handler handler;
    private static String appId;
    private static Context context;
    private EIDReadCardJNI cardReader;
    private static CardReaderImpl instance;


    static {
        CardReaderImpl.instance = new CardReaderImpl();
    }

    /**
     * Each call overwrites the shared context, appId and handler and replaces the reader, but
     * always returns the same object. channelId is only passed to the reader and is not kept.
     */
    public static VelteFenSE newInstance(final Handler handler, final Context context, final String appId, final String channelId, final int debug, final int signFlag) throws Exception {
        CardReaderImpl.context = context;
        CardReaderImpl.appId = appId;
        CardReaderImpl.handler = handler;
        final CardReaderImpl instance = CardReaderImpl.instance;
        final Context context2 = CardReaderImpl.context;
        LogUtil.log("VelteFenSEImpl newInstance init " + channelId);
        instance.cardReader = new EIDReadCardJNI(context2, handler, channelId, debug, CardReaderImpl.appId, signFlag);
        return CardReaderImpl.instance;
    }

    @Override
    public final void NFCreadCard(final Intent intent) {
        this.cardReader.readCardFromIntent(intent);
    }

    @Override
    public final void ReadCard(final int riskLevel, final VelteFenReadCardCallBack velteFenReadCardCallBack) {
        this.cardReader.startReadCard(riskLevel, velteFenReadCardCallBack);
    }

    @Override
    public final void ReadCardBT(final int riskLevel, final VelteFenReadCardCallBack velteFenReadCardCallBack, final String identificationCode) {
        this.cardReader.startReadCardWithSn(riskLevel, velteFenReadCardCallBack, identificationCode);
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
