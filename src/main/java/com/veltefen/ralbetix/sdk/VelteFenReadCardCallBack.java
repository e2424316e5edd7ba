/*
 * Lets the caller supply the transport: each APDU goes to the method for the card's type.
 */
package com.veltefen.ralbetix.sdk;

/**
 * An external reader: sends the APDU to the card and returns its answer with the status word, or null when
 * no card answers.
 */
public interface VelteFenReadCardCallBack {
    byte[] transceiveTypeB(byte[] apdu);

    byte[] transceiveTypeA(byte[] apdu);
}
