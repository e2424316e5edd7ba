/*
 * Drives the face step shared by the authorization, password-recovery and signing flows, and
 * checks what reaches the host listener and the platform server. Each test starts a flow on the
 * HostFlow host activity and answers the dialogs, which it finds by a view id they hold. It also
 * feeds the camera preview frames of a generated person: setUp registers person 1 as EID1, so seed
 * 1 matches and seed 2 mismatches. The SDK keeps static state and a one-second call gate, so
 * pause() comes before each new entry-point call. The last tests cover the face result screens,
 * release of the Bluetooth reader and the status-bar helper.
 */
package com.veltefen.identitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetix.bt.IDOCRBT;
import com.ralbetix.bt.IDOCRBTCallBack;
import com.veltefen.identitysdk.bean.ResultBean;
import com.veltefen.identitysdk.common.AuthFlowManager;
import com.veltefen.identitysdk.common.FlowConstants;
import com.veltefen.identitysdk.common.StatusBarUtils;
import com.veltefen.identitysdk.inter.AuthCallback;
import com.veltefen.identitysdk.inter.FaceDialogCallback;
import com.veltefen.identitysdk.ui.EidPdfActivity;
import com.veltefen.identitysdk.ui.FaceFailedActivity;
import com.veltefen.identitysdk.ui.FaceSuccessActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.BtReaderStub;
import stubs.EidReaderStub;
import stubs.Frames;
import stubs.IdCard;
import stubs.PlatformServer;
import stubs.ShadowPdfRenderer;
import stubs.ShadowYuvImage;

/** The face steps the flows share, the face screens a caller shows, release and the status bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowYuvImage.class,
		BtReaderStub.ShadowRfcommDevice.class})
public class FaceStepsTest extends HostFlow {

	@Test
	public void faceStepsPromptCaptureGiveTipsAndOfferARetryOnAMismatch() throws Exception {
		// startAuthorization opens straight on the face prompt, the dialog holding tv_next; its
		// title is checked, then tv_confirm turns the camera on.
		IdentityManager.startAuthorization(host, "P8", KEY, "EID1", null, null, false, listener);
		Dialog prompt = dialog(R.id.tv_next);
		assertEquals("人脸识别提示", text(prompt, R.id.tv_title));
		click(prompt, R.id.tv_confirm);
		// no face within the detection time: the failure is logged and the tips offer another capture
		noFace();
		Dialog tips = dialog(R.id.bt_confirm);
		assertTrue(text(tips, R.id.tv_name).startsWith("1、人脸识别期间避免大幅度活动\n2、"));
		// The log's type and message name the flow that failed: type 4 for this one, type 2 for
		// signing in a later test.
		PlatformServer.Exchange log = server.await(PlatformServer.LOG, 1);
		assertEquals("4 签到人脸识别失败 EID1", log.request.get("type") + " " + log.request.get("message") + " " + log.request.get("appeidcode"));
		click(tips, R.id.bt_confirm);
		// someone else's face: 0399008, and the dialog shows the similarity with both photos
		frame(2);
		Dialog mismatch = dialog(R.id.bt_restart);
		// The similarity comes from the server's SIGN_AUTHO response, and the dialog rounds it to
		// a whole percentage: 37.6 becomes 38%.
		String similarity = server.await(PlatformServer.SIGN_AUTHO, 1).response.get("similarity");
		assertEquals("当前照片与注册预留照片不符，相似度" + Math.round(Float.parseFloat(similarity)) + "%",
				text(mismatch, R.id.tv_message).split("\n")[0]);
		// The captured frame keeps the camera's 640x480 preview size, while the registered photo
		// is the 320x240 JPEG from setUp.
		assertEquals("640x480 320x240", size(mismatch, R.id.iv_1) + " " + size(mismatch, R.id.iv_2));
		pause();
		click(mismatch, R.id.bt_restart);
		face(1);
		// The restarted comparison shows person 1, so the host gets a ResultBean carrying a token.
		assertNotNull(result(ResultBean.class).getToken());
		// Two AUTHEN exchanges, one for the first attempt and one after the restart.
		assertEquals(2, server.exchanges(PlatformServer.AUTHEN).size());
	}

	@Test
	public void theThirdMismatchFailsAndGivingUpFails() throws Exception {
		// startFindPsw also opens on the face prompt; face(2) confirms it and shows person 2, a
		// mismatch.
		IdentityManager.startFindPsw(host, "P9", KEY, "EID1", listener);
		face(2);
		// The first mismatch plus two restarts makes three mismatches, and the third reports
		// 0399008 to the host instead of offering another dialog.
		for (int retry = 0; retry < 2; retry++) {
			Dialog mismatch = dialog(R.id.bt_restart);
			pause();
			click(mismatch, R.id.bt_restart);
			face(2);
		}
		assertFailed("0399008", "人脸比对失败", "P9");
		// Only two dialogs holding iv_2 were shown, so the third mismatch went to the listener
		// without a dialog.
		assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.iv_2) != null).count());
		// the next flow counts afresh; "confirm" on the dialog gives up
		pause();
		// After pause the mismatch count starts at zero again, so a single mismatch gives a dialog
		// again.
		IdentityManager.startFindPsw(host, "P9", KEY, "EID1", listener);
		face(2);
		click(dialog(R.id.bt_restart), R.id.bt_confirm);
		assertFailed("0399008", "人脸比对失败", "P9");
	}

	@Test
	public void captureFailsAfterTwoRetriesClosingEndsItAndEachFailureIsLogged() throws Exception {
		// startSign first opens the PDF screen, where the signer confirms before the face step.
		IdentityManager.startSign(host, "P10", KEY, "EID1", "", listener);
		EidPdfActivity pdf = opened(EidPdfActivity.class).get();
		pdf.findViewById(R.id.tv_confirm).performClick();
		// Closing this dialog with iv_close leaves the PDF screen open, so its confirm button can
		// be pressed again.
		click(dialog(R.id.tv_name), R.id.iv_close);
		pdf.findViewById(R.id.tv_confirm).performClick();
		click(dialog(R.id.tv_name), R.id.tv_confirm);
		click(dialog(R.id.tv_next), R.id.tv_confirm);
		// Two captures end in the tips dialog and are retried; the third no-face capture ends the
		// flow with 0600002 and finishes the PDF screen.
		for (int i = 0; i < 2; i++) {
			noFace();
			click(dialog(R.id.bt_confirm), R.id.bt_confirm);
		}
		noFace();
		assertFailed("0600002", "人脸识别失败", "P10");
		assertTrue(pdf.isFinishing());
		// One LOG exchange per failed capture, three in all, each logged as signing (type 2).
		server.await(PlatformServer.LOG, 3);
		for (PlatformServer.Exchange e : server.exchanges(PlatformServer.LOG)) {
			assertEquals("2 签约人脸识别失败 EID1", e.request.get("type") + " " + e.request.get("message") + " " + e.request.get("appeidcode"));
		}
		// closing the tips ends the check; closing the prompt is the user's cancel
		pause();
		IdentityManager.startFindPsw(host, "P10", KEY, "EID1", listener);
		click(dialog(R.id.tv_next), R.id.tv_confirm);
		noFace();
		click(dialog(R.id.bt_confirm), R.id.iv_close);
		assertFailed("0600002", "人脸识别失败", "P10");
		pause();
		IdentityManager.startFindPsw(host, "P10", KEY, "EID1", listener);
		click(dialog(R.id.tv_next), R.id.iv_close);
		assertFailed("0600000", "用户点击取消按钮", "P10");
	}

	@Test
	public void photoIsConfirmedOrRetakenAsAfterACardRead() throws Exception {
		// EidNfcActivity / EidBlueToothActivity call this after a card read, which the card service's CID check keeps
		// out of reach in the app: called here as they call it.
		List<String> got = new ArrayList<>();
		// The fourth argument comes back as idNumber in onSuccess, which lets the test tie the
		// photo to this call.
		AuthFlowManager.getInstance().startFaceVerify(host, null, true, "req-1", FlowConstants.ERROR_AUTHEN_FACE, true, new AuthCallback() {
			@Override public void onSuccess(String image, String idNumber) { got.add(image + " " + idNumber); }
			@Override public void onFailed() { got.add("failed"); }
			@Override public void onCancel() { got.add("cancel"); }
		});
		Dialog prompt = dialog(R.id.tv_next);
		// This prompt carries the title for a completed card read, not the usual face title.
		assertEquals("读卡成功", text(prompt, R.id.tv_title));
		click(prompt, R.id.tv_confirm);
		frame(2);
		// A restart after a mismatch reports nothing to the callback; only the confirmed match
		// does.
		click(dialog(R.id.bt_restart), R.id.bt_restart);
		assertTrue(got.isEmpty());
		frame(1);
		// On a match the dialog shows just the captured 640x480 photo, and bt_confirm sends it to
		// onSuccess.
		Dialog photo = dialog(R.id.bt_restart);
		assertEquals("640x480", size(photo, R.id.iv_1));
		click(photo, R.id.bt_confirm);
		// The callback joins image and id with a space; Base64 output has no spaces, so splitting
		// gives exactly the two parts.
		String[] sent = got.get(0).split(" ");
		assertEquals("req-1", sent[1]);
		byte[] jpeg = Base64.decode(sent[0], Base64.NO_WRAP);
		// The sent JPEG must be nearer to person 1's picture than to person 2's.
		assertEquals(1, personIn(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));
	}

	/** Which of persons 1 and 2 a photo shows: the one whose picture is nearer (green channel, sampled). */
	private static int personIn(Bitmap photo) {
		// Each person's face is generated at the photo's own size, so pixel i sits at column i %
		// w, row i / w in both images.
		int w = photo.getWidth(), h = photo.getHeight();
		// Indexed by seed, so slot 0 stays unused.
		long[] d = new long[3];
		for (int seed = 1; seed <= 2; seed++) {
			int[] px = Frames.face(seed, w, h);
			// Every 97th pixel is sampled; for 640x480 that is 3168 of 307200 pixels.
			for (int i = 0; i < px.length; i += 97) {
				d[seed] += Math.abs((px[i] >> 8 & 0xff) - (photo.getPixel(i % w, i / w) >> 8 & 0xff));
			}
		}
		// A tie counts as person 2.
		return d[1] < d[2] ? 1 : 2;
	}

	@Test
	public void faceScreensReportToTheCallerThatShowsThem() {
		List<String> calls = new ArrayList<>();
		// One callback serves both screens and records each call in order, so the final list also
		// proves that every click reached it exactly once.
		FaceDialogCallback callback = new FaceDialogCallback() {
			@Override public void onConfirm() { calls.add("confirm"); }
			@Override public void onRestart() { calls.add("restart"); }
			@Override public void cancel() { calls.add("cancel"); }
		};
		// The callback is set statically, and every FaceFailedActivity built afterwards reports to
		// it.
		FaceFailedActivity.setCallback(callback);
		Activity failed = Robolectric.buildActivity(FaceFailedActivity.class).setup().get();
		assertTrue(((TextView) failed.findViewById(R.id.tv_name)).getText().toString().startsWith("1、人脸识别期间避免大幅度活动"));
		// bt_confirm records "confirm"; the fresh screen's iv_close records "cancel".
		click(failed, R.id.bt_confirm);
		click(Robolectric.buildActivity(FaceFailedActivity.class).setup().get(), R.id.iv_close);

		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// setFaceData stores the photo and callback for the next screen, which shows the same
		// Bitmap instance, not a copy.
		FaceSuccessActivity.setFaceData(photo, callback);
		Activity success = Robolectric.buildActivity(FaceSuccessActivity.class).setup().get();
		assertSame(photo, ((BitmapDrawable) ((ImageView) success.findViewById(R.id.iv_1)).getDrawable()).getBitmap());
		click(success, R.id.bt_restart);
		click(Robolectric.buildActivity(FaceSuccessActivity.class).setup().get(), R.id.bt_confirm);
		click(Robolectric.buildActivity(FaceSuccessActivity.class).setup().get(), R.id.iv_close);
		assertEquals(Arrays.asList("confirm", "cancel", "restart", "confirm", "cancel"), calls);
	}

	/** Clicks a view of the screen, which closes then. */
	private static void click(Activity screen, int id) {
		// Every face-screen button both reports and finishes the screen, so the finish is checked
		// after each click.
		screen.findViewById(id).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void releaseDropsTheReaderAndTheStatusBarSuitsTheCallersScreen() throws Exception {
		// Written by the reader callbacks and read by until's polling.
		List<String> events = new CopyOnWriteArrayList<>();
		// try-with-resources closes the reader after the release check.
		try (EidReaderStub reader = new EidReaderStub("EID-R10", "00:11:22:AA:BB:10", new IdCard())) {
			IDOCRBT bt = IDOCRBT.getInstance();
			bt.initBT(host, "BT00010", "server.example", 9989, 5, new IDOCRBTCallBack() {
				@Override public void onSuccess(String data) { }
				@Override public void onFailed(int code) { }
				@Override public void onConnectSuccess() { events.add("connected"); }
				@Override public void onConnectFailed() { }
				@Override public void btNotConnect() { }
				@Override public void onReadCardFailed() { }
				@Override public void onDisconnect() { events.add("disconnected"); }
			});
			bt.connectBT(reader.device);
			until(() -> events.contains("connected"), "connection");
			// release must disconnect the reader and drop the IDOCRBT instance, so getInstance
			// afterwards returns a new one.
			IdentityManager.release();
			until(() -> events.contains("disconnected"), "disconnection");
			assertFalse(bt.isConnect());
			assertNotSame(bt, IDOCRBT.getInstance());
		}

		// The content view starts with fitsSystemWindows set, which makeStatusBarTranslucent
		// clears.
		View content = new FrameLayout(host);
		content.setFitsSystemWindows(true);
		host.setContentView(content);
		StatusBarUtils.makeStatusBarTranslucent(host);
		assertFalse(content.getFitsSystemWindows());
		int flags = host.getWindow().getAttributes().flags;
		// Both flags are expected on the window together, and the status bar is black.
		assertEquals(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
				flags & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS));
		assertEquals(Color.BLACK, host.getWindow().getStatusBarColor());
		// With true, the translucent flag is cleared and the bar becomes transparent instead.
		StatusBarUtils.setStatusBarTranslucent(host, true);
		assertEquals(0, host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		assertEquals(Color.TRANSPARENT, host.getWindow().getStatusBarColor());
		assertTrue(StatusBarUtils.getStatusBarHeight(host) > 0);
	}
}
