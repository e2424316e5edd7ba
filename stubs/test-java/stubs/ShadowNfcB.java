/*
 * Test-side shadow of android.nfc.tech.NfcB (Robolectric has none): the NfcB of a tag made by tag(IdCard, ...)
 * talks to that IdCard. connect / isConnected / close keep the link state (Robolectric's tag technology shadow);
 * transceive passes the APDU to the card, and fails like a lost tag when the link is closed or the card gives no
 * answer.
 * Use with @Config(shadows = ShadowNfcB.class).
 */
package stubs;

import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(NfcB.class)
public class ShadowNfcB extends ShadowBasicTagTechnology {
	private static final Map<Integer, IdCard> CARDS = new ConcurrentHashMap<>();
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

	@RealObject
	private NfcB realNfcB;

	/** A discovered tag holding the card, with the given technologies (TagTechnology.NFC_B ... ; none: NFC-B alone). */
	public static Tag tag(IdCard card, int... techs) {
		if (techs.length == 0) {
			techs = new int[] {TagTechnology.NFC_B};
		}
		int id = NEXT_ID.getAndIncrement();
		CARDS.put(id, card);
		Bundle[] extras = new Bundle[techs.length];
		for (int i = 0; i < techs.length; i++) {
			extras[i] = new Bundle();
			if (techs[i] == TagTechnology.NFC_B) {
				extras[i].putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
				extras[i].putByteArray(NfcB.EXTRA_PROTINFO, new byte[] {0, 0x71, 0x71});
			}
		}
		byte[] uid = {(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id};
		return Tag.createMockTag(uid, techs, extras, 0L);
	}

	private IdCard card() {
		byte[] uid = realNfcB.getTag().getId();
		return CARDS.get((uid[0] & 0xff) << 24 | (uid[1] & 0xff) << 16 | (uid[2] & 0xff) << 8 | uid[3] & 0xff);
	}

	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		// The platform NfcB throws IllegalStateException when transceive is called before connect;
		// here that case throws IOException, the same as a card that gives no answer.
		byte[] answer = realNfcB.isConnected() ? card().transceive(data) : null;
		if (answer == null) {
			throw new IOException("Transceive failed");
		}
		return answer;
	}
}
