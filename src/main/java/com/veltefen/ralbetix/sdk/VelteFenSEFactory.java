/*
 * Only way to obtain a VelteFenSE: every argument goes unchanged to CardReaderImpl.newInstance, so
 * that method's checks, and any exception it throws, reach the caller directly.
 */
package com.veltefen.ralbetix.sdk;

import android.content.Context;
import android.os.Handler;

import com.veltefen.ralbetix.reader.CardReaderImpl;

public final class VelteFenSEFactory {
    /**
     * @param cid   the 7-character CID the card service issued to the caller
     * @param host  IP address or host name of the card service
     * @param port  port of the card service
     * @param times how many times a read tries to connect to the card service
     */
    public static VelteFenSE getVelteFenSEForNfc(Handler handler, Context context, String cid, String host, int port, int times) throws Exception {
        return CardReaderImpl.newInstance(handler, context, cid, host, port, times);
    }
}
