/*
 * Test-side stand-in for a second-generation ID card (contactless, NFC type B), answering the APDUs the card SDK
 * (EIDReadCardJNI) sends: select the eID application (A0 00 00 00 03 45 49 44) and its files 4000 (header, the card
 * serial at offset 8) and 4001 (2-byte length + the holder's data, SM4-encrypted under the card key), read binary,
 * get challenge, external authenticate (the card service proves it holds the card key: SM4 of the challenge) and
 * internal authenticate (the card answers SM4 of the service's nonce). File 4001 reads only after a good external
 * authentication. The card key is the issuer key diversified by the serial, which the card service derives too.
 * The Bluetooth reader stand-ins and ShadowNfcB pass APDUs to transceive(byte[]); an external reader of the card
 * SDK sees it as a VelteFenReadCardCallBack (type B only: type A gets no answer).
 */
package stubs;

import com.veltefen.ralbetix.sdk.VelteFenReadCardCallBack;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

public class IdCard implements VelteFenReadCardCallBack {
	private static final byte[] AID = {(byte) 0xA0, 0, 0, 0, 3, 0x45, 0x49, 0x44};
	private static final byte[] ISSUER_KEY = "eid-issuer-key-0".getBytes(StandardCharsets.US_ASCII);
	private static final SecureRandom RANDOM = new SecureRandom();

	public final String name;
	public final String idNumber;
	/** Made with a key the issuer never gave: the service's external authentication fails (6300). */
	public volatile boolean forged;
	/** A copy without the key: takes any external authentication, answers the internal one wrongly. */
	public volatile boolean cloned;

	private final byte[] serial;
	private final byte[] file4000;
	private final byte[] file4001;
	private boolean appSelected;
	private byte[] selected;
	private byte[] challenge;
	private boolean authenticated;

	public IdCard() {
		this("张三", "11010119900307002X");
	}

	public IdCard(String name, String idNumber) {
		this(name, idNumber, 256);
	}

	/** A card whose holder's data is padded to textLength bytes: file 4001 holds its cipher, the next multiple of 16. */
	public IdCard(String name, String idNumber, int textLength) {
		this.name = name;
		this.idNumber = idNumber;
		try {
			serial = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(idNumber.getBytes(StandardCharsets.US_ASCII)), 8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		file4000 = new byte[16];
		System.arraycopy("CNEID-02".getBytes(StandardCharsets.US_ASCII), 0, file4000, 0, 8);
		System.arraycopy(serial, 0, file4000, 8, 8);
		byte[] text = Arrays.copyOf(holder().getBytes(StandardCharsets.UTF_8), textLength);
		Arrays.fill(text, holder().getBytes(StandardCharsets.UTF_8).length, textLength, (byte) ' ');
		byte[] cipher = Sm4.encrypt(keyOf(serial), text);
		file4001 = new byte[cipher.length + 2];
		file4001[0] = (byte) (cipher.length >> 8);
		file4001[1] = (byte) cipher.length;
		System.arraycopy(cipher, 0, file4001, 2, cipher.length);
	}

	/** The holder's data as the card keeps it (and the card service reads it back): name|birth date|ID number. */
	public String holder() {
		return name + "|" + idNumber.substring(6, 14) + "|" + idNumber;
	}

	/** The card key: the issuer key diversified by the 8-byte serial (SM4 of serial || NOT serial). */
	static byte[] keyOf(byte[] serial) {
		byte[] in = new byte[16];
		for (int i = 0; i < 8; i++) {
			in[i] = serial[i];
			in[i + 8] = (byte) ~serial[i];
		}
		return Sm4.ecb(ISSUER_KEY, false, in);
	}

	private byte[] key() {
		byte[] key = keyOf(serial);
		if (forged || cloned) {
			key[0] ^= 0x5A;
		}
		return key;
	}

	/** The card's answer to one APDU: data, then the status word. */
	public synchronized byte[] transceive(byte[] apdu) {
		if (apdu == null || apdu.length < 4) {
			return sw(0x6700);
		}
		int ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
		int lc = apdu.length > 5 ? apdu[4] & 0xff : 0;
		byte[] data = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + lc));
		switch (ins) {
			case 0xA4:
				if (p1 == 4) {
					appSelected = Arrays.equals(data, AID);
					selected = null;
					authenticated = false;
					return appSelected ? concat(new byte[] {0x6F, 0x0A, (byte) 0x84, 0x08}, AID, sw(0x9000)) : sw(0x6A82);
				}
				int fid = data.length == 2 ? (data[0] & 0xff) << 8 | data[1] & 0xff : -1;
				selected = !appSelected ? null : fid == 0x4000 ? file4000 : fid == 0x4001 ? file4001 : null;
				return selected == null ? sw(0x6A82) : sw(0x9000);
			case 0xB0:
				if (selected == null) {
					return sw(0x6986);
				}
				if (selected == file4001 && !authenticated) {
					return sw(0x6982);
				}
				int off = (p1 & 0x7f) << 8 | p2, le = apdu.length == 5 && apdu[4] != 0 ? apdu[4] & 0xff : 256;
				if (off >= selected.length) {
					return sw(0x6B00);
				}
				return concat(Arrays.copyOfRange(selected, off, Math.min(selected.length, off + le)), sw(0x9000));
			case 0x84:
				challenge = new byte[16];
				RANDOM.nextBytes(challenge);
				return concat(challenge, sw(0x9000));
			case 0x82:
				authenticated = cloned || challenge != null && data.length == 16
						&& Arrays.equals(data, Sm4.ecb(key(), false, challenge));
				challenge = null;
				return authenticated ? sw(0x9000) : sw(0x6300);
			case 0x88:
				return data.length == 16 ? concat(Sm4.ecb(key(), false, data), sw(0x9000)) : sw(0x6700);
			default:
				return sw(0x6D00);
		}
	}

	@Override
	public byte[] transceiveTypeB(byte[] apdu) {
		return transceive(apdu);
	}

	@Override
	public byte[] transceiveTypeA(byte[] apdu) {
		return null;
	}

	private static byte[] sw(int sw) {
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}

	private static byte[] concat(byte[]... parts) {
		byte[] out = new byte[0];
		for (byte[] p : parts) {
			int n = out.length;
			out = Arrays.copyOf(out, n + p.length);
			System.arraycopy(p, 0, out, n, p.length);
		}
		return out;
	}
}
