package com.veltefen.identitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltefen.identitysdk.bean.ResultBean;
import com.veltefen.identitysdk.bean.ResultErrorBean;
import com.veltefen.identitysdk.common.EidDialogManager;
import com.veltefen.identitysdk.facecompare.FaceSdkManager;
import com.veltefen.identitysdk.inter.OnGetResultListener;
import com.veltefen.identitysdk.ui.EidPdfActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.Frames;
import stubs.PlatformServer;

/** What the identity-flow tests share: the platform stand-in, a host screen and its listener, and the user's hands. */
abstract class HostFlowBase {
	/** The host's encryptKey, which is the platform's app_id (and a DES key). */
	static final String KEY = "HOSTKEY8";
	static final String NAME = "张三", ID = "110101199001011234";

	PlatformServer server;
	PlatformServer.Person person;
	Activity host;
	final List<Object> results = new ArrayList<>();
	final OnGetResultListener listener = new OnGetResultListener() {
		@Override public void onSuccess(ResultBean bean) { results.add(bean); }
		@Override public void onFailed(ResultErrorBean bean) { results.add(bean); }
	};

	@Before
	public void setUp() throws Exception {
		server = new PlatformServer(KEY).start();
		person = server.addPerson("EID1", NAME, ID, Frames.jpeg(Frames.face(1, 320, 240), 320, 240));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// The SDK ignores a call within a second of the last one; its statics outlive a test, so the last call's
		// time is cleared.
		ReflectionHelpers.setStaticField(IdentityManager.class, "tag_time_zxing", -10_000L);
	}

	@After
	public void tearDown() {
		EidDialogManager.getInstance().dismissLoading();
		if (server != null) {
			server.close();
		}
	}

	/** Runs the main looper until the condition holds (the platform answers on other threads). */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The user takes a moment before the next step (the SDK drops a start within a second of the last, by the wall clock). */
	static void pause() throws InterruptedException {
		Thread.sleep(1100);
	}

	/** The user looks away from the camera for longer than the detection time (5 s). */
	static void noFace() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}

	<T> T result(Class<T> type) throws InterruptedException {
		until(() -> !results.isEmpty());
		return type.cast(results.remove(0));
	}

	void assertFailed(String code, String message, String pendingCode) throws InterruptedException {
		ResultErrorBean e = result(ResultErrorBean.class);
		assertEquals(code + " " + message + " " + pendingCode, e.getErrorCode() + " " + e.getMessage() + " " + e.getSequenceId());
	}

	/** The dialog on screen once it holds a view with this id. */
	static Dialog dialog(int id) throws InterruptedException {
		until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(id) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static String size(Dialog d, int id) {
		Bitmap b = ((BitmapDrawable) ((ImageView) d.findViewById(id)).getDrawable()).getBitmap();
		return b.getWidth() + "x" + b.getHeight();
	}

	/** The face prompt: the user goes on and shows the camera the face of person "seed". */
	static void face(int seed) throws InterruptedException {
		click(dialog(R.id.tv_next), R.id.tv_confirm);
		frame(seed);
	}

	/** A preview frame of person "seed" from the camera FaceSdkManager has open. */
	static void frame(int seed) {
		Camera camera = ReflectionHelpers.getStaticField(FaceSdkManager.class, "camera");
		Camera.Size s = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(Frames.nv21(Frames.face(seed, s.width, s.height), s.width, s.height));
	}

	/** The agreement preview startSign opens, once the platform has handed out the documents. */
	EidPdfActivity openPdf() throws InterruptedException {
		until(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent it = shadowOf(host).getNextStartedActivity();
		assertEquals(EidPdfActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(EidPdfActivity.class, it).setup().get();
	}
}
