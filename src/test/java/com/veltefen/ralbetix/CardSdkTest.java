package com.veltefen.ralbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.veltefen.ralbetix.sdk.VelteFenSE;
import com.veltefen.ralbetix.sdk.VelteFenSEFactory;
import com.veltefen.ralbetix.util.DelayUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.CardService;
import stubs.IdCard;
import stubs.LatencyEcho;
import stubs.ShadowNfcB;

/** The card SDK read (VelteFenSEFactory -> VelteFenSE) and DelayUtil, as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNfcB.class)
public class CardSdkTest {
	private static final String CID = "CID0011";
	private static final String HOST = "card-service.example";
	private static final int PORT = 9989;

	private final Context app = RuntimeEnvironment.getApplication();
	private final IdCard card = new IdCard("李四", "44030119850612003X");
	/**
	 * Filled only by the handler on the main looper and emptied by drain() on the same thread.
	 */
	private final List<String> events = new ArrayList<>();
	/** The caller's handler: "start", "ok <id>", "error <code>", "delay <ms or code>". */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			// For example, what 90000009 with arg1 -13003 becomes "error -13003". An unknown what
			// is kept as its number followed by arg1.
			events.add(m.what == 10000001 ? "start" : m.what == 30000003 ? "ok " + m.obj
					: (m.what == 90000009 ? "error " : m.what == 40000004 ? "delay " : m.what + " ") + m.arg1);
		}
	};

	@Test
	public void cardIsReadByIntentReaderModeAndExternalReaders() throws Exception {
		// register(CID) makes the service accept this CID. A reader built with any other CID is
		// refused.
		try (CardService service = new CardService().register(CID)) {
			service.start();
			VelteFenSE se = reader(CID, HOST, 1);
			List<String> ids = new ArrayList<>();

			se.NFCreadCard(tagIntent(TagTechnology.NFC_B));
			ids.add(read(service));

			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			NfcAdapter adapter = adapter();
			se.enableReaderMode(adapter, activity);
			// Delivering the tag to the adapter runs the reader-mode callback that
			// enableReaderMode installed.
			shadowOf(adapter).dispatchTagDiscovered(ShadowNfcB.tag(card));
			ids.add(read(service));
			se.disableReaderMode();
			// After disableReaderMode the adapter is no longer in reader mode.
			assertFalse(shadowOf(adapter).isInReaderMode());

			se.ReadCard(1, card);
			se.ReadCard(1, new IdCard()); // a second read while one runs leaves that one be
			// read() requires exactly "start" then "ok", so the second ReadCard added no events of
			// its own.
			ids.add(read(service));
			// The Bluetooth path takes the reader's serial number along with the card.
			se.ReadCardBT(0, card, "BT-SN-7");
			ids.add(read(service));

			// a fresh request id each read, all carrying the one DID the service issued
			assertEquals(4, ids.stream().distinct().count());
			for (String id : ids) {
				assertEquals(25, id.length());
				// Each id is 25 characters: the first 8 differ per read and the last 17 are the
				// same DID. For example, 25 − 8 = 17 shared characters.
				assertEquals(ids.get(0).substring(8), id.substring(8));
			}
			// The shared part must not be that fixed 17-character value.
			assertNotEquals("FABFABFABFABFABFA", ids.get(0).substring(8));
		}
	}

	@Test
	public void dataFileOfTwoWholeChunksIsReadWhole() throws Exception {
		IdCard small = new IdCard("王五", "110101199001010017", 240); // file 4001: 2 + 256 bytes, chunks at 0x02 and 0x82
		try (CardService service = new CardService().register(CID)) {
			service.start();
			reader(CID, HOST, 1).ReadCard(1, small);
			List<String> got = drain();
			// A read that needs both chunks still ends in exactly "start" and one "ok".
			assertTrue(got.toString(), got.size() == 2 && got.get(1).startsWith("ok "));
			// The service saw this card's holder and no one else.
			assertEquals(List.of(small.holder()), service.holders);
		}
	}

	@Test
	public void setupChecksContextHandlerHostPortCidAndCount() throws Exception {
		for (int i = 0; i < 2; i++) {
			try {
				// Round 0 passes a null context and round 1 a null handler. Both are refused by
				// throwing, with the code as the message, rather than by a handler message.
				VelteFenSEFactory.getVelteFenSEForNfc(i == 0 ? handler : null, i == 0 ? null : app, CID, HOST, PORT, 1);
				fail();
			} catch (Exception e) {
				assertEquals(i == 0 ? "-53007" : "-53008", e.getMessage());
			}
		}
		VelteFenSEFactory.getVelteFenSEForNfc(handler, app, CID, "", PORT, 1);
		VelteFenSEFactory.getVelteFenSEForNfc(handler, app, CID, HOST, 0, 1);
		VelteFenSEFactory.getVelteFenSEForNfc(handler, app, "", HOST, PORT, 1);
		VelteFenSEFactory.getVelteFenSEForNfc(handler, app, CID, HOST, PORT, 0);
		// These four bad inputs return a reader without throwing. Each one is reported through the
		// handler, in call order: empty host, port 0, empty CID, count 0.
		assertEquals(List.of("error -53009", "error -53010", "error -13001", "error -13011"), drain());

		// the screens' CID: refused at setup, and every read then ends at that CID error
		VelteFenSE se = VelteFenSEFactory.getVelteFenSEForNfc(handler, app, "YOUR_APP_ID", HOST, PORT, 1);
		se.NFCreadCard(tagIntent(TagTechnology.NFC_B));
		se.ReadCard(1, card);
		// Setup reports the first -13003. The NFC read is refused before any "start"; ReadCard
		// starts and then fails with the same code.
		assertEquals(List.of("error -13003", "error -13003", "start", "error -13003"), drain());

		// a host that does not resolve, and a service that does not answer (tried twice)
		se = reader(CID, "no-card-service.example", 1);
		se.NFCreadCard(tagIntent(TagTechnology.NFC_B));
		// No "start" appears, so the unresolved host stops the NFC read before it begins.
		assertEquals(List.of("error -13010", "error -13010"), drain());
		// No service is running in this test, so nothing answers. With two tries, the read ends in
		// -20001 after "start".
		se = reader(CID, HOST, 2);
		se.ReadCard(1, card);
		assertEquals(List.of("start", "error -20001"), drain());
	}

	@Test
	public void readChecksCallbackCardTypeTagAndReaderModeArguments() throws Exception {
		VelteFenSE se = reader(CID, HOST, 1);
		se.ReadCard(1, null);
		se.ReadCard(3, card);
		se.NFCreadCard(null);
		se.NFCreadCard(tagIntent(TagTechnology.NFC_A));
		se.enableReaderMode(null, Robolectric.buildActivity(Activity.class).get());
		se.enableReaderMode(adapter(), null);
		// Order maps one-to-one: null card, card type 3, null intent, an NFC-A-only tag (which
		// gets a "start" first), null adapter, null activity.
		assertEquals(List.of("error -53020", "error -13009", "error -53006", "start", "error -93002",
				"error -53012", "error -53013"), drain());
	}

	@Test
	public void wrongCardsAndServiceRefusalsEndInTheirCodes() throws Exception {
		try (CardService service = new CardService().register(CID)) {
			service.start();
			VelteFenSE se = reader(CID, HOST, 1);
			IdCard noEid = new IdCard() {
				@Override
				public synchronized byte[] transceive(byte[] apdu) {
					// Every APDU is answered with status word 6A82, so the read ends at -13012.
					return new byte[] {0x6A, (byte) 0x82};
				}
			};
			se.ReadCard(1, noEid);
			assertEquals(List.of("start", "error -13012"), drain());
			// a forged card fails the service's external authentication; a clone its internal one
			card.forged = true;
			se.NFCreadCard(tagIntent(TagTechnology.NFC_B));
			assertEquals(List.of("start", "error -33001"), drain());
			// The service's last report records the same code as the card state.
			assertEquals("-33001", CardService.field(service.reports.get(service.reports.size() - 1), "rCardState"));
			card.forged = false;
			// forged is cleared first so the clone alone is tested.
			card.cloned = true;
			se.ReadCard(1, card);
			assertEquals(List.of("start", "error -93005"), drain());
			// a CID the service never issued
			reader("CID0099", HOST, 1).ReadCard(1, new IdCard());
			assertEquals(List.of("start", "error -13003"), drain());
			// None of these failed reads got as far as recording a holder.
			assertTrue(service.holders.isEmpty());
		}
	}

	@Test
	public void latencyAverageComesInMessage40000004() throws Exception {
		try (LatencyEcho echo = new LatencyEcho()) {
			echo.delayMs = 60;
			echo.start();
			DelayUtil.getDelayTime(handler, 3);
			// substring(6) strips "delay " and leaves the average in milliseconds.
			int avg = Integer.parseInt(drain().get(0).substring(6));
			// Every round trip includes the echo's 60 ms, so the average can't fall below it.
			// Under 1000 ms keeps it a plausible local figure.
			assertTrue(avg + " ms", avg >= 60 && avg < 1000);
		}
	}

	@Test
	public void latencyCountRangeWrongRepliesAndNoEcho() throws Exception {
		DelayUtil.getDelayTime(handler, 0);
		DelayUtil.getDelayTime(handler, 6);
		// Counts 0 and 6 are both refused with -13011 before any probe is sent.
		assertEquals(List.of("delay -13011", "delay -13011"), drain());
		// wrong replies count 0 ms and are left out of the average: 2 good of 4 at 100 ms stay >= 100
		try (LatencyEcho echo = new LatencyEcho()) {
			echo.delayMs = 100;
			echo.wrongReplies = 2;
			echo.start();
			DelayUtil.getDelayTime(handler, 4);
			int avg = Integer.parseInt(drain().get(0).substring(6));
			assertTrue(avg + " ms", avg >= 100);
			// an echo that goes quiet after one answer: its timeout, then the average of the one probe run
			echo.answers = 1;
			// The echo answers once, then stays silent: a timeout (-20003) comes first, then an
			// average of at least 100 ms from the one answered probe.
			DelayUtil.getDelayTime(handler, 3);
			List<String> got = drain();
			assertEquals("delay -20003", got.get(0));
			assertTrue(got.get(1), Integer.parseInt(got.get(1).substring(6)) >= 100);
		}
		// The echo is closed by now, so a single probe ends in -20004.
		DelayUtil.getDelayTime(handler, 1);
		assertEquals(List.of("delay -20004"), drain());
	}

	/** The reader for this CID and host, once the host is looked up. */
	private VelteFenSE reader(String cid, String host, int times) throws Exception {
		VelteFenSE se = VelteFenSEFactory.getVelteFenSEForNfc(handler, app, cid, host, PORT, times);
		Thread.sleep(300);
		return se;
	}

	private NfcAdapter adapter() {
		// Robolectric's NfcAdapter.getDefaultAdapter gives null unless both NFC hardware and the
		// NFC system feature are present.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		return NfcAdapter.getDefaultAdapter(app);
	}

	private Intent tagIntent(int... techs) {
		// An ACTION_TAG_DISCOVERED intent whose EXTRA_TAG is a tag backed by this test's card.
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcB.tag(card, techs));
	}

	/** A successful read: start, then the request id the service was told; the service read this card. */
	private String read(CardService service) throws InterruptedException {
		List<String> got = drain();
		String report = service.reports.get(service.reports.size() - 1);
		// The "ok" carries the reqId from the service's latest report, and that report's card
		// state must be "0".
		assertEquals(List.of("start", "ok " + CardService.field(report, "reqId")), got);
		assertEquals("0", CardService.field(report, "rCardState"));
		assertEquals(card.holder(), service.holders.get(service.holders.size() - 1));
		// Drops "ok " (3 characters), leaving the request id.
		return got.get(1).substring(3);
	}

	/** Runs the main looper until the events stop (an "ok", "error" or "delay" last, or 20 s), and takes them. */
	private List<String> drain() throws InterruptedException {
		long end = System.currentTimeMillis() + 20_000;
		long quiet = 0;
		int seen = -1;
		// The looper is idled every 10 ms. Any new event resets the quiet clock.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (events.size() != seen) {
				seen = events.size();
				quiet = System.currentTimeMillis();
			} else if (seen > 0 && !events.get(seen - 1).equals("start") && System.currentTimeMillis() - quiet > 400) {
				break;
			}
			Thread.sleep(10);
		}
		// Copied and then cleared, so the next drain returns only later events.
		List<String> got = new ArrayList<>(events);
		events.clear();
		return got;
	}
}
