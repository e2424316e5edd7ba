/*
 * Test-side stand-in for a Bluetooth ID-card reader of the family that com.tallavo.devbt talks to (a device named
 * "EID..."), over Robolectric's Bluetooth socket streams (see BtReaderStub).
 * Frames, both ways: A2 | command | length (1 byte) | data | check byte (XOR of all bytes before it).
 * Commands: 00 handshake (data 00 B4 + the phone's 8 random bytes; answer 00, 14-character serial, the random bytes
 * DES-encrypted (ECB) with the reader's key (8 zero bytes, desKey), version byte), 01 card activation (data 4 random
 * bytes; answer 00 and the CRC-16 (CCITT: polynomial 1021, start FFFF) of those bytes and 4 zero bytes, low byte
 * first), 02 card APDU (answer: the card's response), 04 battery (answer: level), F0 heartbeat (no answer).
 * A frame with a wrong check byte, or a command it does not know, gets no answer; noise puts stray bytes before answers.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EidReaderStub extends BtReaderStub {
	public final String sn = "EID20240601017";
	public final int version = 0x15;
	public final int battery = 64;
	/** The reader's DES key. */
	public volatile byte[] desKey = new byte[8];
	/** While set, three stray bytes go out before each answer. */
	public volatile boolean noise;

	public EidReaderStub(String name, String address, IdCard card) {
		super(name, address, card);
	}

	@Override
	protected void received(ByteArrayOutputStream pending) {
		for (;;) {
			byte[] b = pending.toByteArray();
			int start = 0;
			while (start < b.length && b[start] != (byte) 0xA2) {
				start++;
			}
			if (b.length - start < 3 || b.length - start < 4 + (b[start + 2] & 0xFF)) {
				take(pending, start, 0);
				return;
			}
			handle(take(pending, start, 4 + (b[start + 2] & 0xFF)));
		}
	}

	private void handle(byte[] frame) {
		frames.add(hex(frame));
		byte x = 0;
		for (byte v : frame) {
			x ^= v;
		}
		if (x != 0 || silent) {
			return;
		}
		byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 1);
		switch (frame[1]) {
			case 0x00:
				if (data.length == 10) {
					byte[] out = new byte[24];
					System.arraycopy(sn.getBytes(StandardCharsets.US_ASCII), 0, out, 1, 14);
					System.arraycopy(des(Arrays.copyOfRange(data, 2, 10)), 0, out, 15, 8);
					out[23] = (byte) version;
					answer(0x00, out);
				}
				break;
			case 0x01:
				if (data.length == 4) {
					int crc = crc16(Arrays.copyOf(data, 8));
					answer(0x01, new byte[]{0, (byte) crc, (byte) (crc >> 8)});
				}
				break;
			case 0x02:
				byte[] out = cardApdu(data);
				if (out != null) {
					answer(0x02, out);
				}
				break;
			case 0x04:
				answer(0x04, new byte[]{(byte) battery});
				break;
			default:
				break;
		}
	}

	private void answer(int cmd, byte[] data) {
		int lead = noise ? 3 : 0;
		byte[] f = new byte[lead + 4 + data.length];
		for (int i = 0; i < lead; i++) {
			f[i] = (byte) (0x30 + i);
		}
		f[lead] = (byte) 0xA2;
		f[lead + 1] = (byte) cmd;
		f[lead + 2] = (byte) data.length;
		System.arraycopy(data, 0, f, lead + 3, data.length);
		byte x = 0;
		for (int i = lead; i < f.length - 1; i++) {
			x ^= f[i];
		}
		f[f.length - 1] = check(x);
		send(f);
	}

	private byte[] des(byte[] block) {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DES"));
			return c.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int crc16(byte[] b) {
		int crc = 0xFFFF;
		for (byte v : b) {
			for (int bit = 7; bit >= 0; bit--) {
				boolean top = ((crc >> 15) & 1) != (((v >> bit) & 1));
				crc = (crc << 1) & 0xFFFF;
				if (top) {
					crc ^= 0x1021;
				}
			}
		}
		return crc;
	}
}
