package com.veltefen.identitysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.veltefen.identitysdk.bean.ResultBean;
import com.veltefen.identitysdk.common.SignUtils;
import com.veltefen.identitysdk.ui.EidPdfActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.PlatformServer;
import stubs.ShadowPdfRenderer;
import stubs.ShadowYuvImage;

/** Signing, authorization and password recovery as the host calls them, and the rules of signing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowYuvImage.class})
public class SignAuthorizeTest extends HostFlow {

	@Test
	public void signingPreviewsTheAgreementChecksTheFaceAndSigns() throws Exception {
		// Arguments are the pending code (echoed back as sequenceId), the key, the app EID code,
		// and the mobile number to sign with.
		IdentityManager.startSign(host, "P5", KEY, "EID1", "13800000000", listener);
		EidPdfActivity pdf = opened(EidPdfActivity.class).get();
		// both documents were saved; the first is shown at twice its page size (595 x 842 pt)
		assertArrayEquals(person.pdf, Files.readAllBytes(new File(host.getCacheDir(), "pdf/sign.pdf").toPath()));
		assertArrayEquals(person.pdf2, Files.readAllBytes(new File(host.getCacheDir(), "pdf/sign2.pdf").toPath()));
		BitmapDrawable page = (BitmapDrawable) ((ImageView) pdf.findViewById(R.id.image)).getDrawable();
		// 595 × 2 = 1190 and 842 × 2 = 1684, so the page is rendered at double size.
		assertEquals("1190x1684", page.getBitmap().getWidth() + "x" + page.getBitmap().getHeight());

		pdf.findViewById(R.id.tv_confirm).performClick();
		Dialog confirm = dialog(R.id.tv_name);
		// The confirmation names the signer: ", ID number <id>, you are signing".
		assertTrue(text(confirm, R.id.tv_name).contains(NAME + "，身份号码" + ID + "，您正在签署"));
		click(confirm, R.id.tv_confirm);
		face(1);
		ResultBean r = result(ResultBean.class);
		PlatformServer.Exchange sign = server.await(PlatformServer.GET_SIGNATURE, 1);
		// Signing returns no token. The transaction code comes from the GET_SIGNATURE response,
		// and sequenceId is the pending code "P5".
		assertEquals(sign.response.get("transactioncode") + " EID1 P5 null",
				r.getTransactioncode() + " " + r.getAppeidcode() + " " + r.getSequenceId() + " " + r.getToken());
		// The AUTH_SIGNATURE response's transaction_code must match the same result, so both calls
		// belong to one transaction.
		assertEquals(server.await(PlatformServer.AUTH_SIGNATURE, 1).response.get("transaction_code"), r.getTransactioncode());
		// The mobile number travels DES-encrypted and Base64-encoded under the host's key.
		assertEquals("13800000000", SignUtils.decryptDesBase64(sign.request.get("mobile"), KEY));
		assertTrue(pdf.isFinishing());
		// a later call without a key signs with the one given before
		pause();
		// An empty key and empty mobile still open the preview, with the name filled in.
		IdentityManager.startSign(host, "P5b", "", "EID1", "", listener);
		assertEquals(NAME, opened(EidPdfActivity.class).get().getIntent().getStringExtra("name"));
	}

	@Test
	public void authorizationAsksConsentOnlyWithIdInfoAndReturnsAToken() throws Exception {
		IdentityManager.startAuthorization(host, "P6", KEY, "EID1", NAME, ID, true, listener);
		Dialog consent = dialog(R.id.bt_cancel);
		// The consent dialog greets the named person ("hello!").
		assertTrue(text(consent, R.id.tv_name).startsWith(NAME + "你好！"));
		click(consent, R.id.bt_cancel);
		// Cancelling consent ends the flow with 0600000 and the message "user clicked the cancel
		// button".
		assertFailed("0600000", "用户点击取消按钮", "P6");

		pause();
		IdentityManager.startAuthorization(host, "P6", KEY, "EID1", NAME, ID, true, listener);
		// The same consent dialog, this time confirmed.
		click(dialog(R.id.bt_cancel), R.id.bt_confirm);
		face(1);
		PlatformServer.Exchange e = assertToken("P6", 1);
		// The request's "mobile" field carries the ID number given to startAuthorization.
		assertEquals(NAME + " " + ID, e.request.get("name") + " " + e.request.get("mobile"));

		// without ID info the face prompt comes first
		pause();
		// With no name or ID and the flag false, no consent dialog appears; the face step comes
		// straight away.
		IdentityManager.startAuthorization(host, "P6b", KEY, "EID1", null, null, false, listener);
		face(1);
		// The second SIGN_AUTHO exchange of this test belongs to this call.
		assertToken("P6b", 2);
	}

	private PlatformServer.Exchange assertToken(String pendingCode, int n) throws Exception {
		ResultBean r = result(ResultBean.class);
		PlatformServer.Exchange e = server.await(PlatformServer.SIGN_AUTHO, n);
		// All five fields are joined into one string so a mismatch shows every value at once.
		// Token data and signature come from the response's token and token_to_sign.
		assertEquals(e.response.get("transactioncode") + " EID1 " + pendingCode + " " + e.response.get("token") + " "
						+ e.response.get("token_to_sign"), r.getTransactioncode() + " " + r.getAppeidcode() + " "
						+ r.getSequenceId() + " " + r.getToken().getToken_data() + " " + r.getToken().getToken_sign());
		return e;
	}

	@Test
	public void passwordRecoveryChecksTheFaceAlone() throws Exception {
		IdentityManager.startFindPsw(host, "P7", KEY, "EID1", listener);
		face(1);
		ResultBean r = result(ResultBean.class);
		PlatformServer.Exchange e = server.await(PlatformServer.SIGN_AUTHO, 1);
		assertEquals(e.response.get("transactioncode") + " EID1 P7 null",
				r.getTransactioncode() + " " + r.getAppeidcode() + " " + r.getSequenceId() + " " + r.getToken());
		// Both fields are sent as empty strings: two nulls would concatenate to "null|null", not
		// "|".
		assertEquals("|", e.request.get("name") + "|" + e.request.get("mobile"));
	}

	@Test
	public void agreementWithoutNameIdOrPdfIsNotShown() throws Exception {
		person.name = null;
		IdentityManager.startSign(host, "P5", KEY, "EID1", "", listener);
		// A missing name fails with 0201001 ("app_id unavailable"), the same code as a missing ID
		// number below.
		assertFailed("0201001", "app_id不可用", "P5");
		person.name = NAME;
		person.idNum = null;
		pause();
		IdentityManager.startSign(host, "P5", KEY, "EID1", "", listener);
		assertFailed("0201001", "app_id不可用", "P5");
		person.idNum = ID;
		person.pdf = null;
		pause();
		IdentityManager.startSign(host, "P5", KEY, "EID1", "", listener);
		// A missing PDF fails with 0800001 ("PDF preview error") instead.
		assertFailed("0800001", "PDF预览错误", "P5");
		// None of the three failures started the preview screen.
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
