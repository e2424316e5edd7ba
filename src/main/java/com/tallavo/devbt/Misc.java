/*
 * Static helpers for the Bluetooth reader code: random alphanumeric strings, debug logs under one
 * tag, hex text for a byte range, DES decryption and a CRC-16 checksum.
 */
package com.tallavo.devbt;

import android.util.Log;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/* 工具方法：随机数、日志、十六进制、DES 解密、CRC16 */
public class Misc {

	private static final String TAG = "DevBT";

	private static final String RANDOM_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private static final SecureRandom RANDOM = new SecureRandom();

	/* 生成 len 个随机字母数字（ASCII，getBytes 后仍为 len 字节） */
	public static String genRandom(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	public static void logD(String msg) {
		// String.valueOf turns a null message into the text null, so Log.d never gets null.
		Log.d(TAG, String.valueOf(msg));
	}

	/* data[off, off+len) 转为大写十六进制，无分隔符 */
	public static String bytesToHex(byte[] data, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/* DES/ECB 无填充解密 data[off, off+len)，len 为 8 的倍数；失败返回 null */
	public static byte[] DesDecrypt(byte[] key, byte[] data, int off, int len) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			// DESKeySpec throws for a key shorter than 8 bytes, and NoPadding makes doFinal throw
			// when len is not a multiple of 8; both cases end in null.
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)));
			return cipher.doFinal(data, off, len);
		} catch (Exception e) {
			logD("des decrypt failed " + e.getMessage());
			return null;
		}
	}

	/* CRC-16/CCITT：多项式 0x1021，初值 0xFFFF，不反转，返回 0..0xFFFF */
	public static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				// For each bit, the top bit shifts out, and when it was set the polynomial is
				// XORed in; the mask keeps crc within 16 bits.
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
				crc &= 0xFFFF;
			}
		}
		return crc;
	}
}
