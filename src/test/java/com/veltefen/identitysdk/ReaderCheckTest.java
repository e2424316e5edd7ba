package com.veltefen.identitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltefen.identitysdk.bean.ResultErrorBean;
import com.veltefen.identitysdk.common.PreferenceStore;
import com.veltefen.identitysdk.ui.DeviceListActivity;
import com.veltefen.identitysdk.ui.EidBlueToothActivity;
import com.veltefen.identitysdk.ui.EidDescriptionActivity;
import com.veltefen.identitysdk.ui.EidNfcActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.BtReaderStub;
import stubs.CardService;
import stubs.IdCard;
import stubs.PlatformServer;
import stubs.SReaderStub;

/** The Bluetooth-reader check and the usage-instructions screen, and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BtReaderStub.ShadowRfcommDevice.class)
public class ReaderCheckTest extends HostFlow {
	/**
	 * Shared by the reader stub's device and the preference cache, so a MAC cached by one test
	 * matches the bonded device of another.
	 */
	private static final String MAC = "00:11:22:33:44:55";
	/** The serial-number query IDOCRBT.readCard sends the reader before the card SDK reads. */
	private static final String SN_QUERY = "55555596690003F002F1";

	@Test
	public void bluetoothCheckPicksConnectsReadsToTheCidCheckAndResets() throws Exception {
		// The card service must be running for the read to reach the CID check. The reader stub
		// supplies the bonded device that bluetooth() registers with the adapter.
		try (CardService cards = new CardService(); SReaderStub reader = new SReaderStub("sReader-01", MAC, new IdCard())) {
			cards.start();
			bluetooth(true, reader.device);
			EidNfcActivity nfc = nfcScreen("P1").get();
			pause();
			nfc.findViewById(R.id.tv_to_blue_tooth).performClick();
			click(dialog(R.id.bt_confirm), R.id.bt_confirm);
			// Confirming the switch finishes the NFC screen while the Bluetooth screen opens.
			assertTrue(nfc.isFinishing());
			ActivityController<EidBlueToothActivity> screen = opened(EidBlueToothActivity.class);
			EidBlueToothActivity bt = screen.get();
			// no reader cached: the device list opens; the user picks the paired reader
			DeviceListActivity picker = pick(bt);
			ListView list = picker.findViewById(R.id.lv_devices);
			// Each list row is the device name and its MAC on two lines.
			assertEquals("sReader-01\n" + MAC, list.getAdapter().getItem(0));
			list.performItemClick(null, 0, 0);
			assertTrue(picker.isFinishing());
			// Activities built separately are not linked by Robolectric, so the picker's result is
			// handed back by hand. Passing the started intent lets the shadow match it to the
			// original request.
			shadowOf(bt).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			// connected: the MAC is cached, the read runs and stops at the CID check (set-up and read, both logged)
			until(() -> MAC.equals(PreferenceStore.getInstance().get(bt, "sp_tag_mac", "")) && cidLogs() == 2 && reads(reader) == 1, "read");
			// "读卡中..." is "Reading card...". The dialog says the read failed with a CID error and
			// asks to confirm to read again.
			assertEquals("读卡中...", text(bt, R.id.tv_nfc));
			assertEquals("读卡失败", text(dialog(R.id.title), R.id.title));
			assertEquals("CID错误，点击确认重新进行读卡。", text(dialog(R.id.tv_message), R.id.tv_message));
			// confirmed: read again, stopped again
			click(dialog(R.id.bt_confirm), R.id.bt_confirm);
			// The half second lets the restarted read be scheduled before polling.
			idleFor(500);
			// Confirming adds exactly one CID log (2 to 3) and one query (1 to 2). So a retry
			// repeats only the read, not the set-up.
			until(() -> cidLogs() == 3 && reads(reader) == 2, "second read");
			// reset: a wait dialog, and after 4 s the device list again
			bt.findViewById(R.id.tv_reset).performClick();
			// "请稍等..." is "Please wait...". The reset does not open the list at once, as the null
			// on the next line proves.
			assertEquals("请稍等...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipTextView)).getText().toString());
			assertNull(shadowOf(bt).getNextStartedActivity());
			idleFor(4000);
			assertEquals(DeviceListActivity.class.getName(), shadowOf(bt).getNextStartedActivity().getComponent().getClassName());
			// reset again and back before the list opens: the host is told the user cancelled, and the closed screen opens nothing
			bt.findViewById(R.id.tv_reset).performClick();
			// The back key is pressed while the 4 s reset delay is still pending.
			bt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals("0600000", result(ResultErrorBean.class).getErrorCode());
			// The screen is destroyed before the delay ends. The idleFor(4000) then checks that
			// the delayed list-opening does nothing on a gone screen.
			screen.pause().stop().destroy();
			idleFor(4000);
			assertNull(shadowOf(bt).getNextStartedActivity());
			// No further result reached the host after the cancellation taken above.
			assertTrue(results.isEmpty());
		}
	}

	@Test
	public void cachedReaderConnectsWithoutTheListAndBluetoothOffOrAbsentEndsTheCheck() throws Exception {
		// This reader is never picked: the preference write below stands in for an earlier pick.
		try (SReaderStub reader = new SReaderStub("sReader-02", MAC, new IdCard())) {
			bluetooth(true, reader.device);
			PreferenceStore.getInstance().put(app, "sp_tag_mac", MAC); // left by an earlier pick
			nfcScreen("P2");
			pause();
			// The Bluetooth screen is started directly from the SDK entry point, not through the
			// NFC screen's switch.
			IdentityManager.startBlueTooth();
			EidBlueToothActivity bt = opened(EidBlueToothActivity.class).get();
			idleFor(500);
			until(() -> cidLogs() == 2 && reads(reader) == 1, "read");
			assertEquals("读卡中...", text(bt, R.id.tv_nfc));
			// With a MAC cached, the screen connects and reads without ever opening the device
			// list.
			assertNull(shadowOf(bt).getNextStartedActivity());
			bt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals("0600000", result(ResultErrorBean.class).getErrorCode());
		}
		// Bluetooth off, then none: the screen's dialog, and confirming it ends the check with its code
		String[][] cases = {{"蓝牙功能未开启，请开启蓝牙功能后再进行使用。", "0600015"}, {"当前设备不支持蓝牙功能，请更换设备或更换人证合一流程。", "0600014"}};
		for (String[] c : cases) {
			if (c[1].equals("0600015")) {
				bluetooth(false);
			} else {
				// In Robolectric this makes BluetoothAdapter.getDefaultAdapter() return null,
				// which is how an unsupported device looks to the screen.
				ShadowBluetoothAdapter.setIsBluetoothSupported(false);
			}
			pause();
			IdentityManager.startBlueTooth();
			EidBlueToothActivity bt = opened(EidBlueToothActivity.class).get();
			idleFor(500);
			assertEquals(c[0], text(dialog(R.id.tv_message), R.id.tv_message));
			click(dialog(R.id.bt_confirm), R.id.bt_confirm);
			// Confirming the dialog reports the case's code to the host and closes the Bluetooth
			// screen.
			assertEquals(c[1], result(ResultErrorBean.class).getErrorCode());
			assertTrue(bt.isFinishing());
		}
	}

	@Test
	public void switchToBluetoothNeedsBluetoothOnAndTheUsersYes() throws Exception {
		EidNfcActivity nfc = nfcScreen("P3").get();
		// Each pair is the dialog title and message. The titles mean "phone does not support
		// Bluetooth" and "please turn Bluetooth on manually".
		String[][] cases = {{"手机不支持蓝牙功能", "手机不支持蓝牙功能，请更换设备。"}, {"请手动开启蓝牙功能", "蓝牙功能未开启，请手动开启蓝牙功能后再使用。"}};
		for (String[] c : cases) {
			if (c[0].startsWith("手机")) {
				ShadowBluetoothAdapter.setIsBluetoothSupported(false);
			} else {
				// Support is restored first because the previous case left the adapter
				// unsupported.
				ShadowBluetoothAdapter.setIsBluetoothSupported(true);
				bluetooth(false);
			}
			nfc.findViewById(R.id.tv_to_blue_tooth).performClick();
			assertEquals(c[0], text(dialog(R.id.title), R.id.title));
			assertEquals(c[1], text(dialog(R.id.tv_message), R.id.tv_message));
			click(dialog(R.id.bt_confirm), R.id.bt_confirm);
		}
		// Bluetooth on: the switch is offered; declined, the NFC screen stays
		bluetooth(true);
		nfc.findViewById(R.id.tv_to_blue_tooth).performClick();
		// The prompt says the app is about to jump to the Bluetooth-reader identity screen.
		assertTrue(text(dialog(R.id.tv_name), R.id.tv_name).startsWith("即将跳转到蓝牙读卡设备人证合一界面"));
		click(dialog(R.id.bt_cancel), R.id.bt_cancel);
		assertFalse(nfc.isFinishing());
		// Declining starts nothing from the host and reports nothing.
		assertNull(shadowOf(host).getNextStartedActivity());
		assertTrue(results.isEmpty());
	}

	@Test
	public void usageScreenShowsTwoPagesWithTheServersImages() throws Exception {
		EidNfcActivity nfc = nfcScreen("P4").get();
		nfc.findViewById(R.id.tv_zxing_des).performClick();
		// The captured intent is reused for both builds of the usage screen, so both open at the
		// same page.
		Intent open = shadowOf(nfc).getNextStartedActivity();
		EidDescriptionActivity d = Robolectric.buildActivity(EidDescriptionActivity.class, open).setup().get();
		ViewPager pager = d.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem()); // opened from the QR code's link
		List<Fragment> pages = d.getSupportFragmentManager().getFragments();
		assertEquals(2, pages.size());
		// Each image is requested once from the platform server before its page is checked.
		server.await(PlatformServer.IDENTITY_IMAGE, 1);
		server.await(PlatformServer.BLUETOOTH_IMAGE, 1);
		for (Fragment page : pages) {
			ImageView image = page.getView().findViewById(R.id.image);
			// Images decode asynchronously, so each page is polled until it holds a bitmap.
			until(() -> image.getDrawable() instanceof BitmapDrawable, "image of " + page);
			assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		}
		// the screen is left before its pictures fail to come (a host that takes the connections and drops them)
		server.close();
		// The real server is closed and its port rebound on loopback by a socket that accepts
		// connections and never reads them. Closing it when the block ends drops every pending
		// image request.
		try (ServerSocket silent = new ServerSocket(PlatformServer.PORT, 50, InetAddress.getByName("127.0.0.1"))) {
			ActivityController<EidDescriptionActivity> again = Robolectric.buildActivity(EidDescriptionActivity.class, open).setup();
			pages = again.get().getSupportFragmentManager().getFragments();
			// The screen is destroyed while its requests still hang, so their failures arrive
			// after the pages are gone.
			again.pause().stop().destroy();
		}
		for (Fragment page : pages) {
			// The page's private handler is read by reflection so the test can see what was queued
			// on it.
			Handler answer = ReflectionHelpers.getField(page, "handler");
			// Waits at most 1000 × 10 ms = 10 s for a message with what 2 to be queued on each
			// page.
			for (int i = 0; i < 1000 && !answer.hasMessages(2); i++) {
				Thread.sleep(10);
			}
			assertTrue(answer.hasMessages(2));
		}
		idleFor(0); // the failures reach pages that are gone: nothing to show them on
		assertNull(ShadowToast.getLatestToast());
	}

	/**
	 * Called with no devices, this clears the bonded set, so no reader stays paired from an
	 * earlier call.
	 */
	private void bluetooth(boolean on, BluetoothDevice... paired) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(on);
		shadowOf(adapter).setBondedDevices(new HashSet<>(java.util.Arrays.asList(paired)));
	}

	/**
	 * Counts logs of type "5" with error_code -13003, the code the card SDK gives for a refused
	 * CID.
	 */
	private int cidLogs() {
		int n = 0;
		for (PlatformServer.Exchange e : server.exchanges(PlatformServer.LOG)) {
			n += "5".equals(e.request.get("type")) && "-13003".equals(e.request.get("error_code")) ? 1 : 0;
		}
		return n;
	}

	private static long reads(SReaderStub reader) {
		// One serial-number query is sent per read attempt, so this count is the number of reads
		// the reader saw.
		return reader.frames.stream().filter(SN_QUERY::equals).count();
	}

	/**
	 * The intent the Bluetooth screen started for the device list. It is kept so the picker's
	 * result can be delivered back as the answer to that request.
	 */
	private Intent picking;

	/** The device list the screen opens (1 s after it starts, with no reader cached). */
	private DeviceListActivity pick(EidBlueToothActivity bt) {
		idleFor(1000);
		picking = shadowOf(bt).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), picking.getComponent().getClassName());
		return Robolectric.buildActivity(DeviceListActivity.class, picking).setup().get();
	}
}
