/*
 * Test-side stand-in for a Bluetooth ID-card reader of the family that com.dranefen.readcardbt talks to (a device named
 * "...sReader..." or "...CMBCCD..."), over Robolectric's Bluetooth socket streams (see BtReaderStub).
 * Frames, both ways: 55 55 55 96 69 | length (2 bytes, high first: the bytes after it, check byte included) | body |
 * check byte (XOR of the length and body bytes). Bodies from the app: D0 01 + card APDU, or F0 xx queries
 * (02 serial number, 05 end of card session, B3 battery, B4 name, B5 MAC, 0D hardware / 0E software version).
 * Bodies of answers: 00 00 90 + data (card response; 16-character serial; battery byte; name; MAC low byte first;
 * version bytes). A frame with a wrong check byte, or a body it does not know, gets no answer.
 * On the air an answer goes out in packets of at most 125 frame bytes (chunk), each led by 2 bytes (packet number,
 * frame bytes in it) that the app drops.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SReaderStub extends BtReaderStub {
	private static final byte[] HEAD = {0x55, 0x55, 0x55, (byte) 0x96, 0x69};

	public final String sn = "SR20240601000017";
	public final int battery = 87;
	public final byte[] hardVersion = {1, 2, 10};
	public final byte[] softVersion = {3, 0, 5};
	/** Frame bytes per packet on the air (7..125). */
	public volatile int chunk = 125;

	public SReaderStub(String name, String address, IdCard card) {
		super(name, address, card);
	}

	@Override
	protected void received(ByteArrayOutputStream pending) {
		for (;;) {
			byte[] b = pending.toByteArray();
			int start = indexOf(b);
			if (start < 0) {
				int keep = Math.min(HEAD.length - 1, b.length);
				take(pending, b.length - keep, 0);
				return;
			}
			if (b.length - start < 7) {
				return;
			}
			int len = ((b[start + 5] & 0xFF) << 8) | (b[start + 6] & 0xFF);
			if (b.length - start < 7 + len) {
				return;
			}
			handle(take(pending, start, 7 + len));
		}
	}

	private void handle(byte[] frame) {
		frames.add(hex(frame));
		int last = frame.length - 1;
		if (last < 7 || xor(frame, 5, last) != frame[last] || silent) {
			return;
		}
		byte[] body = Arrays.copyOfRange(frame, 7, last);
		if (body.length >= 2 && body[0] == (byte) 0xD0 && body[1] == 0x01) {
			byte[] out = cardApdu(Arrays.copyOfRange(body, 2, body.length));
			if (out != null) {
				answer(out);
			}
		} else if (body.length == 2 && body[0] == (byte) 0xF0) {
			switch (body[1]) {
				case 0x02:
					answer(sn.getBytes(StandardCharsets.US_ASCII));
					break;
				case 0x05:
					answer(new byte[0]);
					break;
				case (byte) 0xB3:
					answer(new byte[]{(byte) battery});
					break;
				case (byte) 0xB4:
					answer(device.getName().getBytes(StandardCharsets.UTF_8));
					break;
				case (byte) 0xB5:
					String[] parts = device.getAddress().split(":");
					byte[] mac = new byte[parts.length];
					for (int i = 0; i < parts.length; i++) {
						mac[parts.length - 1 - i] = (byte) Integer.parseInt(parts[i], 16);
					}
					answer(mac);
					break;
				case 0x0D:
					answer(hardVersion);
					break;
				case 0x0E:
					answer(softVersion);
					break;
				default:
					break;
			}
		}
	}

	private void answer(byte[] data) {
		byte[] f = new byte[HEAD.length + 2 + 3 + data.length + 1];
		int len = f.length - 7;
		System.arraycopy(HEAD, 0, f, 0, HEAD.length);
		f[5] = (byte) (len >> 8);
		f[6] = (byte) len;
		f[9] = (byte) 0x90;
		System.arraycopy(data, 0, f, 10, data.length);
		f[f.length - 1] = check(xor(f, 5, f.length - 1));
		int size = chunk;
		for (int off = 0, n = 0; off < f.length; off += size, n++) {
			int part = Math.min(size, f.length - off);
			byte[] packet = new byte[part + 2];
			packet[0] = (byte) n;
			packet[1] = (byte) part;
			System.arraycopy(f, off, packet, 2, part);
			send(packet);
		}
	}

	private static byte xor(byte[] b, int from, int to) {
		byte x = 0;
		for (int i = from; i < to; i++) {
			x ^= b[i];
		}
		return x;
	}

	private static int indexOf(byte[] b) {
		for (int i = 0; i + HEAD.length <= b.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(b, i, i + HEAD.length), HEAD)) {
				return i;
			}
		}
		return -1;
	}
}
