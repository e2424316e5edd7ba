/*
 * Converts bytes to uppercase hex text or to unsigned values, and converts an int's low 16 bits to
 * two big-endian bytes.
 */
package com.dranefen.readcardbt;

/**
 * 字节与十六进制文本的转换
 */
public class ByteUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 每个字节两位大写十六进制，无分隔符，例如 {0x0A, (byte) 0xFF} 得到 "0AFF"
     */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // b is sign-extended, so the shift is masked: for (byte) 0xFF, b >> 4 is -1, and &
            // 0x0F gives 15, the digit F.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 单个字节的两位大写十六进制
     */
    public static String toHexString(byte b) {
        return new String(new char[]{HEX[(b >> 4) & 0x0F], HEX[b & 0x0F]});
    }

    /**
     * 与 toHexString(byte[]) 相同，用于日志
     */
    public static String toHex(byte[] data) {
        return toHexString(data);
    }

    /**
     * 无符号值 0..255
     */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * 低 16 位，高字节在前，例如 300 得到 {0x01, 0x2C}
     */
    public static byte[] intToBytes(int value) {
        // Higher bits are dropped: 65836 gives the same {0x01, 0x2C} as 300.
        return new byte[]{(byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};
    }
}
