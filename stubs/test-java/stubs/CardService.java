/*
 * Test-side stand-in for the cloud card service the card SDK (EIDReadCardJNI) reads ID cards with: TCP on
 * 127.0.0.1:9989 (server.example / card-service.example in stubs/hosts). Each request is one packet (2-byte length,
 * then the data); each answer is one write, in the shapes EIDReadCardJNI parses. One connection, in order:
 *  1. first business data: 04, a token (SM4 of nothing, library key 2), 33 bytes FF, the text CID(7) + request
 *     id(25) + reader serial (hex), ";DID", then 00 070000 22 0000, the birth date (BCD, 4 bytes) and a flag byte.
 *     A CID not registered here is refused with -13003; a bad token with -91005. The answer is 00 00 00 and the
 *     DID record (DID(17) + birth date(8) + "0"), SM4 under library key 0; the DID is the one in the request id,
 *     or, for the placeholder FABFAB..., the first 17 hex digits of the SHA-256 of the text.
 *  2. "idcc;random" (the card serial in Base64, the card's challenge in hex): the answer is "incmd;outcmd", each the
 *     Base64 of an APDU in hex: internal authenticate with a fresh nonce, and external authenticate (SM4 of the
 *     challenge under the card key, derived from the serial with the issuer key as the card has it).
 *  3. and 4. the two halves of "auth;data" (Base64 of the card's internal-authenticate answer and of its data
 *     file): "000000" after the first; after the second, "ffffff000c8600900021fefe" once the answer matches the
 *     nonce (else -93005) and the data decrypts under the card key (else -93006). The holder's data is kept.
 *  Any time: the result report (DBDBDDBB + JSON, SM4 under library key 1, either layout), kept in reports when its
 *  CID is registered; the answer is "000000". Anything else is refused with -22003.
 * A refusal is the error code as EIDReadCardJNI reads it, "F" for the minus sign (binary BCD at step 1, text later),
 * and ends the connection. Stops on close(), or by itself after two minutes.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardService extends TcpStub {
	public static final int PORT = 9989;
	private static final String NO_DID = "FABFABFABFABFABFA";
	private static final byte[] REPORT = {(byte) 0xDB, (byte) 0xDB, (byte) 0xDD, (byte) 0xBB};
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The result reports received (JSON text), in order. */
	public final List<String> reports = new CopyOnWriteArrayList<>();
	/** The holder's data of each card read to the end ("name|birth date|ID number"). */
	public final List<String> holders = new CopyOnWriteArrayList<>();
	private final Set<String> cids = ConcurrentHashMap.newKeySet();

	public CardService() {
		super(PORT);
	}

	/** Accepts this CID from now on. */
	public CardService register(String cid) {
		cids.add(cid);
		return this;
	}

	/** A field (key:'value') of a result report. */
	public static String field(String report, String key) {
		Matcher m = Pattern.compile(key + ":'([^']*)'").matcher(report);
		return m.find() ? m.group(1) : null;
	}

	@Override
	void handle(Socket s) {
		Thread t = new Thread(() -> session(s), "card-service-session");
		t.setDaemon(true);
		t.start();
	}

	/** A refusal: the code and whether it goes as binary BCD (step 1) or as text. */
	private static final class Refused extends Exception {
		final int code;
		final boolean binary;

		Refused(int code, boolean binary) {
			this.code = code;
			this.binary = binary;
		}
	}

	private void session(Socket socket) {
		int step = 0;
		byte[] cardKey = null, nonce = null;
		String half = null;
		try (Socket s = socket) {
			s.setSoTimeout(10_000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (!server.isClosed()) {
				byte[] p = new byte[in.readUnsignedShort()];
				in.readFully(p);
				byte[] answer;
				try {
					String report = report(p);
					if (report != null) {
						if (cids.contains(String.valueOf(field(report, "cIdInfo")))) {
							reports.add(report);
						}
						answer = ascii("000000");
					} else if (step == 0) {
						answer = first(p);
					} else if (step == 1) {
						String[] parts = text(p).split(";");
						byte[] serial = parts.length == 2 && parts[1].length() == 32 ? Base64.getDecoder().decode(parts[0]) : null;
						if (serial == null || serial.length != 8) {
							throw new Refused(-93006, false);
						}
						cardKey = IdCard.keyOf(serial);
						byte[] ext = concat(new byte[] {0, (byte) 0x82, 0, 0, 0x10}, Sm4.ecb(cardKey, false, Sm4.unhex(parts[1])));
						nonce = new byte[16];
						RANDOM.nextBytes(nonce);
						byte[] inter = concat(new byte[] {0, (byte) 0x88, 0, 0, 0x10}, nonce);
						answer = ascii(b64(ascii(Sm4.hex(inter))) + ";" + b64(ascii(Sm4.hex(ext))));
					} else if (step == 2) {
						half = text(p);
						answer = ascii("000000");
					} else if (step == 3) {
						String[] parts = (half + text(p)).split(";");
						if (!Arrays.equals(Base64.getDecoder().decode(parts[0]), Sm4.ecb(cardKey, false, nonce))) {
							throw new Refused(-93005, false);
						}
						byte[] plain = Sm4.decrypt(cardKey, Base64.getDecoder().decode(parts[1]));
						if (plain == null) {
							throw new Refused(-93006, false);
						}
						holders.add(new String(plain, StandardCharsets.UTF_8).trim());
						answer = ascii("ffffff000c8600900021fefe");
					} else {
						throw new Refused(-22003, false);
					}
					step++;
				} catch (Refused r) {
					String code = "F" + (-r.code);
					out.write(r.binary ? Sm4.unhex(code) : ascii(code));
					out.flush();
					return;
				} catch (RuntimeException e) {
					out.write(step == 0 ? Sm4.unhex("F22003") : ascii("F22003"));
					out.flush();
					return;
				}
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the link
		}
	}

	/** Step 1: checks the token and the CID, issues the DID record. */
	private byte[] first(byte[] p) throws Refused {
		int mark = indexOf(p, ";DID".getBytes(StandardCharsets.US_ASCII), 50);
		if (p[0] != 4 || mark < 82) {
			throw new Refused(-22003, true);
		}
		byte[] token = Sm4.decrypt(Sm4.LIB_KEYS[2], Arrays.copyOfRange(p, 1, 17));
		if (token == null || token.length != 0) {
			throw new Refused(-91005, true);
		}
		String text = new String(p, 50, mark - 50, StandardCharsets.UTF_8);
		String cid = text.substring(0, 7), reqId = text.substring(7, 32);
		if (!cids.contains(cid)) {
			throw new Refused(-13003, true);
		}
		byte[] tail = Arrays.copyOfRange(p, mark + 4, p.length);
		String birth = tail.length == 12 ? Sm4.hex(Arrays.copyOfRange(tail, 7, 11)) : "19700101";
		String did = reqId.substring(8);
		if (NO_DID.equals(did)) {
			try {
				did = Sm4.hex(MessageDigest.getInstance("SHA-256").digest(ascii(text))).substring(0, 17);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return concat(new byte[3], Sm4.encrypt(Sm4.LIB_KEYS[0], ascii(did + birth + "0")));
	}

	/** The JSON of a result report, or null when p is none. */
	private static String report(byte[] p) {
		byte[] plain;
		String hex;
		if (p.length > 4 && Arrays.equals(Arrays.copyOf(p, 4), REPORT)) {
			plain = Sm4.decrypt(Sm4.LIB_KEYS[1], Arrays.copyOfRange(p, 4, p.length));
			hex = plain == null ? null : text(plain);
		} else {
			plain = Sm4.decrypt(Sm4.LIB_KEYS[1], p);
			hex = plain == null || !text(plain).startsWith("DBDBDDBB") ? null : text(plain).substring(8);
		}
		try {
			return hex == null ? null : new String(Sm4.unhex(hex), StandardCharsets.UTF_8);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int indexOf(byte[] p, byte[] what, int from) {
		for (int i = from; i + what.length <= p.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(p, i, i + what.length), what)) {
				return i;
			}
		}
		return -1;
	}

	private static String text(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
