/*
 * Tests the NFC check that IdentityManager.start opens, the QR-code route offered on its screen,
 * and the checks done before any screen opens. The NFC screen sets up its card reader, which the
 * card service refuses at the CID check; that logs -13003 and shows the card-type dialog, both on
 * setup and on a held card. Missing or disabled NFC, bad or absent QR codes, a missing key or
 * permission and a second call within a second each end as asserted. scan() opens CaptureActivity
 * as the screen does, feeds it frames and hands its result back to the screen.
 */
package com.veltefen.identitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.TextView;

import com.veltefen.identitysdk.bean.ResultBean;
import com.veltefen.identitysdk.bean.ResultErrorBean;
import com.veltefen.identitysdk.common.FlowConstants;
import com.veltefen.identitysdk.lib_zxing.activity.CaptureActivity;
import com.veltefen.identitysdk.ui.EidNfcActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.CardService;
import stubs.Frames;
import stubs.IdCard;
import stubs.PlatformServer;
import stubs.ShadowNfcB;

/** The NFC check IdentityManager.start and the QR code from its screen, and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNfcB.class)
public class NfcCheckTest extends HostFlow {
	private static final String CARD_TYPE = "卡片类型错误，请使用正确的二代身份证进行读卡操作。";
	private static final String QR_FAILED = "二维码读取失败";

	@Test
	public void nfcCheckOpensItsScreenStopsAtTheCidCheckAndBackCancels() throws Exception {
		// The card service the reader talks to, running for the whole test and closed by
		// try-with-resources.
		try (CardService cards = new CardService()) {
			cards.start();
			ActivityController<EidNfcActivity> c = nfcScreen("P1");
			EidNfcActivity screen = c.get();
			PlatformServer.Exchange authen = server.await(PlatformServer.AUTHEN, 1);
			// The host's key goes out as app_id and the pending code as sequence_id.
			assertEquals(KEY, authen.request.get("app_id"));
			assertEquals("P1", authen.request.get("sequence_id"));
			// the card reader is set up with the screen's CID, which the card SDK refuses: logged, and its dialog
			until(() -> server.exchanges(PlatformServer.LOG).size() == 1, "error log");
			assertEquals("-13003", server.await(PlatformServer.LOG, 1).request.get("error_code"));
			assertEquals(CARD_TYPE, text(dialog(R.id.tv_message), R.id.tv_message));
			click(dialog(R.id.bt_confirm), R.id.bt_confirm);
			// After the dialog is confirmed the screen asks for the card to be read again.
			assertEquals("请重新进行读卡操作。", text(screen, R.id.tv_nfc));
			// a card held to the phone: the read ends at the same check
			c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcB.tag(new IdCard())));
			until(() -> server.exchanges(PlatformServer.LOG).size() == 2, "second error log");
			assertEquals("-13003", server.await(PlatformServer.LOG, 2).request.get("error_code"));
			assertEquals(CARD_TYPE, text(dialog(R.id.tv_message), R.id.tv_message));
			// no card read: after 15 s the screen asks the user to retry
			click(dialog(R.id.bt_confirm), R.id.bt_confirm);
			// 15 s of looper time with no card read brings up the retry dialog.
			idleFor(15_000);
			assertEquals("未读取到身份证信息?", text(dialog(R.id.title), R.id.title));
			assertTrue(results.isEmpty());
			// back: the host is told the user cancelled
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			ResultErrorBean e = result(ResultErrorBean.class);
			assertEquals("0600000", e.getErrorCode());
			assertEquals("用户点击取消按钮", e.getMessage());
			assertEquals("P1", e.getSequenceId());
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void noNfcSaysSoAndNfcOffEndsTheCheck() throws Exception {
		// Without NFC hardware the screen only shows a toast and stays open.
		nfc(false, false);
		EidNfcActivity screen = nfcScreen("P2").get();
		assertEquals("当前设备不支持NFC功能，请使用蓝牙读卡或二维码认证方式完成认证。", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// Hardware present but off: a dialog, whose confirm reports 0600011 and finishes the
		// screen.
		nfc(true, false);
		screen = nfcScreen("P3").get();
		assertEquals("手机NFC功能未开启，请手动进入设置开启NFC功能，开启NFC功能后重新打开应用使用人证合一功能。", text(dialog(R.id.tv_message), R.id.tv_message));
		click(dialog(R.id.bt_confirm), R.id.bt_confirm);
		ResultErrorBean e = result(ResultErrorBean.class);
		assertEquals("0600011", e.getErrorCode());
		assertEquals("请在系统设置中先启用NFC功能", e.getMessage());
		assertTrue(screen.isFinishing());
		// the card reader was never set up in either case
		assertTrue(server.exchanges(PlatformServer.LOG).isEmpty());
	}

	@Test
	public void qrCodeScannedOnTheNfcScreenReachesTheHost() throws Exception {
		// A second person, EID2, registered with seed 2's face.
		server.addPerson("EID2", "李四", "110101198503070011", Frames.jpeg(Frames.face(2, 320, 240), 320, 240));
		EidNfcActivity screen = nfcScreen("P4").get();
		// The server builds the QR content for this key, person and pending code.
		String code = server.qrCode(KEY, "EID2", "P4");
		// The second frame is only reached if the first is not read, since scan stops feeding once
		// the capture screen finishes.
		scan(screen, Frames.qr(code, 320, 240), Frames.qr(code, 320, 240, 160));
		ResultBean bean = result(ResultBean.class);
		PlatformServer.Exchange verify = server.await(PlatformServer.QR_VERIFY, 1);
		assertEquals("00", verify.response.get("result"));
		// The transaction code sent for verification is the one the host receives.
		assertEquals(verify.request.get("transactioncode"), bean.getTransactioncode());
		assertEquals("EID2", bean.getAppeidcode());
		assertEquals("P4", bean.getSequenceId());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void badQrCodesLeaveReadFailureOnTheScreen() throws Exception {
		EidNfcActivity screen = nfcScreen("P5").get();
		// Valid Base64 JSON with registerId and appeidcode but none of the check's other fields.
		String noFields = Base64.encodeToString("{\"registerId\":\"R1\",\"data\":{\"appeidcode\":\"EID2\"}}".getBytes("UTF-8"), Base64.NO_WRAP);
		// a code that is not the platform's, one without the check's fields, and no code within the scan time
		for (byte[][] frames : new byte[][][] {{Frames.qr("hello", 320, 240)}, {Frames.qr(noFields, 320, 240)}, {}}) {
			((TextView) screen.findViewById(R.id.tv_nfc)).setText("");
			scan(screen, frames);
			assertEquals(QR_FAILED, text(screen, R.id.tv_nfc));
		}
		assertFalse(screen.isFinishing());
		assertTrue(results.isEmpty());
	}

	@Test
	public void keyAndPermissionChecksAndTheOneSecondGate() throws Exception {
		// A static field, so setting it null here also clears any key a previous test stored.
		FlowConstants.MOBILE_ENCRYPT_KEY = null; // no key stored yet, as in a fresh process
		start("P6", "");
		assertEquals("0201001", result(ResultErrorBean.class).getErrorCode());
		// the same call within a second of it is dropped; a second later it is served
		IdentityManager.start(host, "P6", "", listener);
		assertTrue(results.isEmpty());
		// Real time passes the second here instead of pause(), so the next call is served.
		Thread.sleep(1001);
		// a missing permission (any of the seven)
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		IdentityManager.start(host, "P6", KEY, listener);
		ResultErrorBean e = result(ResultErrorBean.class);
		assertEquals("0600001", e.getErrorCode());
		assertEquals("动态权限请求失败", e.getMessage());
		// The permission check comes before any AUTHEN request.
		assertTrue(server.exchanges(PlatformServer.AUTHEN).isEmpty());
		// a key the platform does not know: its refusal reaches the host, and no screen opens
		shadowOf(app).grantPermissions(PERMISSIONS);
		start("P6", "OTHERKEY");
		assertEquals("0201001", result(ResultErrorBean.class).getErrorCode());
		// The server's result_detail is passed to the host as the error code.
		assertEquals("0201001", server.await(PlatformServer.AUTHEN, 1).response.get("result_detail"));
		assertEquals(null, shadowOf(host).getNextStartedActivity());
	}

	/** The user picks the QR code on the screen and confirms; the camera sees the frames until one is read (none: 20 s pass). */
	private static void scan(EidNfcActivity screen, byte[]... frames) throws Exception {
		// tv_to_zxing offers the QR route, and the confirm dialog starts CaptureActivity for a
		// result.
		screen.findViewById(R.id.tv_to_zxing).performClick();
		click(dialog(R.id.bt_confirm), R.id.bt_confirm);
		ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		for (byte[] frame : frames) {
			// Frames stop once the capture screen finishes, so later ones are ignored.
			if (!capture.isFinishing()) {
				shadowOf((Camera) ReflectionHelpers.getField(capture, "camera")).invokePreviewCallback(frame);
			}
		}
		if (frames.length == 0) {
			// Just past the 20 s scan time, which ends the capture without a code.
			idleFor(20_001);
		}
		assertTrue(capture.isFinishing());
		// The capture's result code and intent go back to the screen as its activity result.
		shadowOf(screen).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}
}
