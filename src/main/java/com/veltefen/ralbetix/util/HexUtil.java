/*
 * Converts between bytes, hex text and UTF-8 strings for the card service exchange, frames packets
 * with a length prefix, and builds the seid and the request id. Both take the DID from DidStore
 * first, then the caller's did, then a fixed placeholder.
 */
package com.veltefen.ralbetix.util;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public final class HexUtil {
    /** Stands for the device id in a request id while no DID has been issued (17 characters). */
    private static final String NO_DID = "FABFABFABFABFABFA";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Upper case, no separators; null gives "". */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask is needed because b >> 4 sign-extends: for b = 0xAB (-85), (b >> 4) & 0xF
            // is 0xA and b & 0xF is 0xB, giving "AB".
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // An odd length drops the last character: "ABC" gives the single byte 0xAB. A null hex
        // throws NullPointerException, and a non-hex pair NumberFormatException.
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // parseInt gives 0 to 255; the cast wraps "FF" to -1.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** Hex of the UTF-8 bytes of s. */
    public static String stringToHex(String s) {
        return bytesToHex(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String hexToString(String hex) {
        return new String(hexToBytes(hex), StandardCharsets.UTF_8);
    }

    /** One packet to the card service: the length in 2 bytes, high byte first, then the data. */
    public static byte[] toPacketBytes(String hex) {
        byte[] data = hexToBytes(hex);
        byte[] packet = new byte[data.length + 2];
        // A length of 300 gives 0x01, 0x2C; for data over 65535 bytes only the low 16 bits of the
        // length are kept.
        packet[0] = (byte) (data.length >> 8);
        packet[1] = (byte) data.length;
        System.arraycopy(data, 0, packet, 2, data.length);
        return packet;
    }

    /** True for a dotted-decimal IPv4 address. */
    public static boolean isIpAddress(String s) {
        return s.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    /** The Bluetooth reader's serial number goes into the first business data as hex. */
    public static String encodeSn(String sn) {
        return sn == null ? "" : stringToHex(sn);
    }

    /** Ends the text (CID + request id + reader serial) of the first business data: ";DID" asks the service for the DID. */
    public static String didSuffix() {
        // Always "3B444944".
        return stringToHex(";DID");
    }

    public static String padding(int length) {
        StringBuilder sb = new StringBuilder();
        // A zero or negative length gives "".
        for (int i = 0; i < length; i++) {
            sb.append('F');
        }
        return sb.toString();
    }

    /**
     * "01" + the stored encrypted DID; with none stored, "01" + did (or the placeholder when empty) + padding,
     * 32 characters.
     */
    public static String readSeid(Context context, String did) {
        String stored = DidStore.did;
        if (!TextUtils.isEmpty(stored)) {
            return "01" + stored;
        }
        // With a 17-character did or the placeholder this is 2 + 17 + 13 = 32 characters; a did of
        // another length changes the total.
        return "01" + (TextUtils.isEmpty(did) ? NO_DID : did) + padding(13);
    }

    /**
     * 8 random hex characters + the stored encrypted DID; with none stored, 8 random hex characters + did (or
     * the placeholder when empty), 25 characters.
     */
    public static String readReqId(Context context, String did) {
        byte[] prefix = new byte[4];
        // A new random prefix on every call, 4 bytes written as 8 hex characters.
        RANDOM.nextBytes(prefix);
        String stored = DidStore.did;
        if (!TextUtils.isEmpty(stored)) {
            return bytesToHex(prefix) + stored;
        }
        // 8 + 17 = 25 characters with a 17-character did or the placeholder.
        return bytesToHex(prefix) + (TextUtils.isEmpty(did) ? NO_DID : did);
    }
}
