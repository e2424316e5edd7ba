/*
 * Process-wide holder with one field, written by save and read directly by HexUtil in the same
 * package.
 */
package com.veltefen.ralbetix.util;

/**
 * Keeps the device id (DID) the card service issued, as the hex text encrypted by the native library (17
 * characters of DID, 8 of birth date, 1 terminator). HexUtil.readSeid / readReqId hand it back, and
 * EIDReadCardJNI decrypts it into the seid and the request id. Kept for the life of the process.
 */
public final class DidStore {
    /**
     * volatile, so a DID saved on one thread is seen by a read running on another.
     */
    static volatile String did;

    public static void save(String encryptedDid) {
        did = encryptedDid;
    }
}
