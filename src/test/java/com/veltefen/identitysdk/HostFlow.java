/*
 * Base for the flow tests, holding the setup they share and the user's actions as helpers. setUp
 * starts a PlatformServer keyed with KEY, registers person 1 as EID1, builds the host activity,
 * grants the seven permissions, turns NFC on and clears the call gate; tearDown dismisses any
 * loading dialog, releases the SDK and closes the server. dialog() waits for the latest showing
 * dialog that holds a given view, click() runs the main looper after clicking, and face() and
 * frame() push preview frames into the camera FaceSdkManager holds. until() advances the main
 * looper's clock in step with real time, so delayed posts and background replies progress
 * together.
 */
package com.veltefen.identitysdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltefen.identitysdk.bean.ResultBean;
import com.veltefen.identitysdk.bean.ResultErrorBean;
import com.veltefen.identitysdk.common.EidDialogManager;
import com.veltefen.identitysdk.facecompare.FaceSdkManager;
import com.veltefen.identitysdk.inter.OnGetResultListener;
import com.veltefen.identitysdk.ui.EidNfcActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import stubs.Frames;
import stubs.PlatformServer;

/** What the flow tests share: the platform stand-in, a host activity with its listener, and the user's hands. */
abstract class HostFlow {
	/** The host's encryptKey, which is the platform's app_id (and a DES key). */
	static final String KEY = "HOSTKEY1";
	/**
	 * The name and id number registered with person 1 as EID1.
	 */
	static final String NAME = "张三", ID = "110101199001011234";
	/**
	 * All granted in setUp; a test denies one to reach the permission failure.
	 */
	static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.NFC,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
			Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION};

	final Application app = RuntimeEnvironment.getApplication();
	/** What reached the host's listener, in order: ResultBean or ResultErrorBean. */
	final List<Object> results = new ArrayList<>();
	/**
	 * Both outcomes go into results, so result() sees them in the order they arrived.
	 */
	final OnGetResultListener listener = new OnGetResultListener() {
		@Override public void onSuccess(ResultBean bean) { results.add(bean); }
		@Override public void onFailed(ResultErrorBean bean) { results.add(bean); }
	};
	PlatformServer server;
	PlatformServer.Person person;
	Activity host;

	@Before
	public void setUp() throws Exception {
		server = new PlatformServer(KEY).start();
		// Person 1's face as a 320x240 JPEG; frames of seed 1 match it.
		person = server.addPerson("EID1", NAME, ID, Frames.jpeg(Frames.face(1, 320, 240), 320, 240));
		host = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(app).grantPermissions(PERMISSIONS);
		// NFC is present and enabled unless a test calls nfc() again.
		nfc(true, true);
		pause(); // the SDK's statics outlive a test
	}

	@After
	public void tearDown() {
		// The dialog manager is a singleton, so a loading dialog left showing is dismissed before
		// the next test.
		EidDialogManager.getInstance().dismissLoading();
		IdentityManager.release();
		server.close();
	}

	/**
	 * Sets both the adapter's hardware flag and the package feature, so either way of checking NFC
	 * agrees; the adapter exists only when present, so setEnabled runs only then.
	 */
	void nfc(boolean present, boolean on) {
		ShadowNfcAdapter.setNfcHardwareExists(present);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
		if (present) {
			shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on);
		}
	}

	/** The user takes a moment before the next step: the entry points drop a call within a second of the last, so its time is cleared. */
	static void pause() {
		// A time ten seconds before zero is always more than a second past, so the next call is
		// served.
		ReflectionHelpers.setStaticField(IdentityManager.class, "lastCallTime", -10_000L);
	}

	/** The host starts the NFC check (a moment after any earlier call). */
	void start(String pendingCode, String key) {
		pause();
		IdentityManager.start(host, pendingCode, key, listener);
	}

	/** The NFC check as the host starts it, up to its screen. */
	ActivityController<EidNfcActivity> nfcScreen(String pendingCode) throws Exception {
		start(pendingCode, KEY);
		return opened(EidNfcActivity.class);
	}

	/** The screen the SDK started from the host's context. */
	<T extends Activity> ActivityController<T> opened(Class<T> type) throws InterruptedException {
		Intent[] it = new Intent[1];
		// The lambda cannot assign a local, hence the one-slot array; getNextStartedActivity also
		// takes the intent off the queue.
		until(() -> (it[0] = shadowOf(host).getNextStartedActivity()) != null, type.getSimpleName());
		assertEquals(type.getName(), it[0].getComponent().getClassName());
		// Built from the SDK's intent so its extras reach the screen, and taken through create,
		// start and resume.
		return Robolectric.buildActivity(type, it[0]).setup();
	}

	/** Runs the main looper, its clock in step with the threads' time, until the condition holds (at most 20 s). */
	static void until(BooleanSupplier ok, String what) throws InterruptedException {
		// The deadline is on real time; at about 10 ms a turn that is up to 2000 turns.
		long end = System.nanoTime() + 20_000_000_000L;
		while (!ok.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("no " + what);
			}
			// The looper clock moves 10 ms while the thread sleeps 10 ms of real time, keeping
			// posted delays in step with work done on other threads.
			idleFor(10);
			Thread.sleep(10);
		}
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The user looks away from the camera for longer than the detection time (5 s). */
	static void noFace() {
		// 6000 ms is past the 5 s detection time, so the capture times out.
		idleFor(6000);
	}

	<T> T result(Class<T> type) throws InterruptedException {
		until(() -> !results.isEmpty(), "result");
		// Removing the first entry lets successive calls walk through the results in order.
		return type.cast(results.remove(0));
	}

	void assertFailed(String code, String message, String pendingCode) throws InterruptedException {
		ResultErrorBean e = result(ResultErrorBean.class);
		// One joined string shows all three fields in a single failure message.
		assertEquals(code + " " + message + " " + pendingCode, e.getErrorCode() + " " + e.getMessage() + " " + e.getSequenceId());
	}

	/** The dialog on screen once it holds a view with this id (the SDK's dialogs have their own layouts). */
	static Dialog dialog(int id) throws InterruptedException {
		// Runs what is already posted first, so a dialog just requested is showing before the wait
		// starts.
		shadowOf(Looper.getMainLooper()).idle();
		until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(id) != null;
		}, "dialog with view " + id);
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		// Runs on the main looper what the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String size(Dialog d, int id) {
		// Fails with ClassCastException if the view does not hold a BitmapDrawable.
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
		// Reads the static camera field, so a camera must be open or the next line fails; the
		// frame uses its preview size so the data fits it.
		Camera camera = ReflectionHelpers.getStaticField(FaceSdkManager.class, "camera");
		Camera.Size s = camera.getParameters().getPreviewSize();
		// The person's pixels are turned into NV21 data, as a camera preview delivers.
		shadowOf(camera).invokePreviewCallback(Frames.nv21(Frames.face(seed, s.width, s.height), s.width, s.height));
	}
}
