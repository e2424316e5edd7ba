/*
 * Drives IDOCRBT with two families of Bluetooth reader stubs over a shadowed RFCOMM link, plus a
 * local CardService that has CID registered. Each test connects through connect, then queries the
 * reader, reads the card, or provokes a fault through the stub's switches (chunk, badChecks,
 * silent, noise, dropAtApdu). It then checks the callbacks that Events records in order.
 */
package com.ralbetix.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import com.dranefen.readcardbt.ReadCardBtManager;
import com.dranefen.readcardbt.util.SReader;

import stubs.BtReaderStub;
import stubs.CardService;
import stubs.EidReaderStub;
import stubs.IdCard;
import stubs.SReaderStub;

/** The reader SDK IDOCRBT as EidBlueToothActivity uses it, with each reader family, and the rules under it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BtReaderStub.ShadowRfcommDevice.class)
public class IDOCRBTTest {
	private static final String CID = "BT00013";
	private static final String HOST = "server.example";
	private static final int PORT = 9989;

	/**
	 * JUnit builds a new test object for each test, so every test gets its own Events, IdCard and
	 * CardService.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final Events ev = new Events();
	private final IdCard card = new IdCard();
	private final CardService service = new CardService().register(CID);

	@Before
	public void setUp() throws Exception {
		service.start();
	}

	@After
	public void tearDown() {
		service.close();
	}

	@Test
	public void sReaderConnectsAnswersQueriesAndReadsTheCard() throws Exception {
		try (SReaderStub reader = new SReaderStub("sReader-2101", "00:11:22:AA:BB:01", card)) {
			IDOCRBT bt = connect(reader);
			assertEquals("00:11:22:AA:BB:01", bt.getBTMAC());
			assertEquals("sReader-2101", bt.getBTName());
			// Each getter is a query over the link, so these values are the stub's answers.
			assertEquals(87, bt.getBatteryLevel());
			assertEquals(reader.sn, bt.getDeviceSN());
			assertEquals("1.2.10", bt.getHardVersion());
			assertEquals("3.0.5", bt.getSoftVersion());
			// readCard blocks until the read ends, so it runs on its own thread while await pumps
			// the main looper.
			new Thread(bt::readCard).start();
			assertRead();
			// the card session was ended before success was reported
			assertEquals("55555596690003F005F6", reader.frames.get(reader.frames.size() - 1));
			bt.disConnect();
			ev.await("disconnect");
			assertFalse(bt.isConnect());
			bt.release();
		}
	}

	@Test
	public void sReaderKeepsItsLinkOnASecondConnectAndDropsItOnDisconnectDevice() throws Exception {
		try (SReaderStub reader = new SReaderStub("sReader-2106", "00:11:22:AA:BB:06", card)) {
			IDOCRBT bt = connect(reader);
			// A second connect to the linked device fails with -53038 and keeps the existing link.
			bt.connectBT(reader.device);
			ev.await("failed -53038");
			assertTrue(bt.isConnect());
			// Dropping the link through ReadCardBtManager must reach IDOCRBT as onDisconnect.
			assertTrue(ReadCardBtManager.getInstance().disconnectDevice(reader.device));
			ev.await("disconnect");
			assertFalse(bt.isConnect());
			bt.release();
		}
	}

	@Test
	public void eidReaderConnectsAnswersQueriesAndReadsTheCard() throws Exception {
		try (EidReaderStub reader = new EidReaderStub("EID-R2", "00:11:22:AA:BB:02", card)) {
			IDOCRBT bt = connect(reader);
			assertEquals("00:11:22:AA:BB:02", bt.getBTMAC());
			assertEquals("EID-R2", bt.getBTName());
			assertEquals(64, bt.getBatteryLevel());
			assertEquals(reader.sn, bt.getDeviceSN());
			assertEquals("21", bt.getHardVersion());
			assertEquals("21", bt.getSoftVersion());
			new Thread(bt::readCard).start();
			assertRead();
			bt.disConnect();
			ev.await("disconnect");
			assertFalse(bt.isConnect());
			bt.release();
		}
	}

	@Test
	public void initBtChecksInOrderAndConnectChoosesByName() throws Exception {
		IDOCRBT bt = IDOCRBT.getInstance();
		try {
			// With a null callback the failure is thrown instead, with the code as the exception
			// message.
			bt.initBT(app, CID, HOST, PORT, 5, null);
			fail();
		} catch (Exception e) {
			assertEquals("-53032", e.getMessage());
		}
		// Each call supplies one more valid argument than the one before, so the codes show the
		// order of the checks: context, CID, host, port, times.
		bt.initBT(null, "", "", 0, 0, ev);
		bt.initBT(app, "", "", 0, 0, ev);
		bt.initBT(app, CID, "", 0, 0, ev);
		bt.initBT(app, CID, HOST, 0, 0, ev);
		bt.initBT(app, CID, HOST, PORT, 0, ev);
		// All arguments are valid here, so this call adds no event.
		bt.initBT(app, CID, HOST, PORT, 5, ev);
		bt.connectBT(null);
		// connectBT refuses a device whose name matches no reader family.
		bt.connectBT(named("Printer"));
		// Seven events for the seven failing calls, in call order.
		assertEquals(Arrays.asList("failed -53007", "failed -13001", "failed -53009", "failed -53010",
				"failed -13011", "failed -53033", "failed -53034"), ev.seen);
		// an EID reader whose DES key differs fails the handshake
		try (EidReaderStub reader = new EidReaderStub("EID-R3", "00:11:22:AA:BB:03", card)) {
			reader.desKey = "12345678".getBytes();
			bt.connectBT(reader.device);
			// The failed handshake comes as onConnectFailed and leaves no link.
			ev.await("connectFailed");
			assertFalse(bt.isConnect());
			bt.release();
		}
	}

	@Test
	public void sReaderFramesChecksSilenceAndLinkLoss() throws Exception {
		try (SReaderStub reader = new SReaderStub("PX-CMBCCD-3", "00:11:22:AA:BB:04", card)) {
			IDOCRBT bt = connect(reader);
			assertEquals(87, bt.getBatteryLevel());
			assertTrue(reader.frames.contains("55555596690003F0B340"));
			// an answer in packets of 8 frame bytes, each led by 2 dropped bytes, is put together
			reader.chunk = 8;
			assertEquals(reader.sn, bt.getDeviceSN());
			// answers with a wrong check byte are refused, each freeing the dispatcher's worker; the next one is taken
			reader.badChecks = 9;
			// Nine bad answers cover three rounds of three queries, each returning its empty
			// default; the tenth answer is good, so the final getBatteryLevel gives 87.
			FutureTask<Integer> refused = new FutureTask<>(() -> {
				for (int i = 0; i < 3; i++) {
					assertEquals(0, bt.getBatteryLevel());
					assertEquals("", bt.getDeviceSN());
					assertEquals(0, SReader.getInstance().sendApdu(new byte[]{0, (byte) 0xB0, 0, 0, 8}).length);
				}
				return bt.getBatteryLevel();
			});
			new Thread(refused).start();
			// Running on another thread lets get() fail the test after 20 seconds instead of
			// letting it hang.
			assertEquals(87, (int) refused.get(20, TimeUnit.SECONDS));
			// no answer: the query goes out three times, then gives up
			reader.silent = true;
			int sent = reader.frames.size();
			assertEquals("", bt.getBTName());
			// sent was counted before the query, so three more frames mean one send and two
			// repeats.
			assertEquals(3, reader.frames.size() - sent);
			// Giving up is also reported through onReadCardFailed.
			ev.await("readCardFailed");
			reader.silent = false;
			// the link drops during a read, at its second APDU (three went out above)
			reader.dropAtApdu = 5;
			new Thread(bt::readCard).start();
			ev.await("disconnect");
			// The lost link is reported both as onDisconnect and as failure -13012.
			ev.await("failed -13012");
			assertFalse(bt.isConnect());
			bt.release();
		}
	}

	@Test
	public void eidReaderFramesChecksSilenceAndLinkLoss() throws Exception {
		try (EidReaderStub reader = new EidReaderStub("EID-R5", "00:11:22:AA:BB:05", card)) {
			IDOCRBT bt = connect(reader);
			assertEquals(64, bt.getBatteryLevel());
			assertTrue(reader.frames.contains("A20400A6"));
			// stray bytes before an answer are skipped
			reader.noise = true;
			assertEquals(64, bt.getBatteryLevel());
			reader.noise = false;
			// an answer with a wrong check byte is refused; the next one is taken
			reader.badChecks = 1;
			// One refused answer gives the default 0; the next query gets 64.
			assertEquals(0, bt.getBatteryLevel());
			assertEquals(64, bt.getBatteryLevel());
			// no answer to the card activation: the read stops there
			reader.silent = true;
			// Called directly: with no activation answer the read stops early, and await then
			// finds -53035.
			bt.readCard();
			ev.await("failed -53035");
			reader.silent = false;
			// the link drops during a read
			reader.dropAtApdu = 2;
			new Thread(bt::readCard).start();
			ev.await("failed -13012");
			assertFalse(bt.isConnect());
			bt.release();
		}
	}

	private IDOCRBT connect(BtReaderStub reader) throws Exception {
		IDOCRBT bt = IDOCRBT.getInstance();
		// Only after onConnectSuccess does a test query the reader.
		bt.initBT(app, CID, HOST, PORT, 5, ev);
		bt.connectBT(reader.device);
		ev.await("connected");
		assertTrue(bt.isConnect());
		return bt;
	}

	/** The card was read through the reader: the service has the holder's data, the caller the request id. */
	private void assertRead() throws InterruptedException {
		// The text after "success " must be 25 characters, the length of a HexUtil.readReqId
		// result (8 random hex characters and 17 of DID).
		assertEquals(25, ev.await("success ").length() - "success ".length());
		// Exactly one holder record, so one read reached the service once.
		assertEquals(Arrays.asList(card.holder()), service.holders);
	}

	private static BluetoothDevice named(String name) {
		// A shadow device at a fixed address whose name alone decides how connectBT treats it.
		BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:0F");
		shadowOf(d).setName(name);
		return d;
	}

	/** What IDOCRBT reports, in order; await runs the main looper until an unclaimed event with the prefix comes. */
	static final class Events implements IDOCRBTCallBack {
		/**
		 * Every event ever reported, in order; initBtChecksInOrderAndConnectChoosesByName reads it
		 * directly.
		 */
		final List<String> seen = new ArrayList<>();
		/**
		 * Events not yet claimed by await; a claim removes one, so two awaits need two matching
		 * events.
		 */
		private final List<String> open = new ArrayList<>();

		/**
		 * Synchronized because callbacks can come from the read threads while await scans open.
		 */
		private synchronized void add(String e) {
			seen.add(e);
			open.add(e);
		}

		String await(String prefix) throws InterruptedException {
			long end = System.currentTimeMillis() + 20_000;
			while (System.currentTimeMillis() < end) {
				// Each round runs the main looper, since callbacks posted there arrive only then.
				shadowOf(Looper.getMainLooper()).idle();
				synchronized (this) {
					for (String e : open) {
						if (e.startsWith(prefix)) {
							// Removing inside the loop is allowed here because the method returns
							// at once, before the iterator moves on.
							open.remove(e);
							return e;
						}
					}
				}
				Thread.sleep(10);
			}
			// After 20 seconds the failure message lists every event seen.
			throw new AssertionError("no " + prefix + " in " + seen);
		}

		@Override public void onSuccess(String data) { add("success " + data); }
		@Override public void onFailed(int code) { add("failed " + code); }
		@Override public void onConnectSuccess() { add("connected"); }
		@Override public void onConnectFailed() { add("connectFailed"); }
		@Override public void btNotConnect() { add("btNotConnect"); }
		@Override public void onReadCardFailed() { add("readCardFailed"); }
		@Override public void onDisconnect() { add("disconnect"); }
	}
}
