package com.veltefen.identitysdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import com.veltefen.identitysdk.bean.ResultBean;
import com.veltefen.identitysdk.bean.ResultErrorBean;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.PlatformServer;

/** What the tests of jobs 1-4 share: the platform stand-in, a host activity with its listener, and the user's hands. */
abstract class HostFlow {
	static final String KEY = "HOSTKEY1";
	static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.NFC,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
			Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION};

	final Application app = RuntimeEnvironment.getApplication();
	/** What reached the host's listener, in order: ResultBean or ResultErrorBean. */
	final List<Object> results = new ArrayList<>();
	final OnGetResultListener listener = new OnGetResultListener() {
		@Override
		public void onSuccess(ResultBean bean) {
			results.add(bean);
		}

		@Override
		public void onFailed(ResultErrorBean bean) {
			results.add(bean);
		}
	};
	PlatformServer server;
	Activity host;

	@Before
	public void startHost() throws Exception {
		server = new PlatformServer(KEY).start();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(app).grantPermissions(PERMISSIONS);
		nfc(true, true);
	}

	@After
	public void stopServer() {
		IdentityManager.release();
		server.close();
	}

	void nfc(boolean present, boolean on) {
		ShadowNfcAdapter.setNfcHardwareExists(present);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
		if (present) {
			shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on);
		}
	}

	/** The host starts the NFC check (a second after any earlier call: the entry points ignore calls within one). */
	void start(String pendingCode, String key) throws InterruptedException {
		Thread.sleep(1001);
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
		until(() -> (it[0] = shadowOf(host).getNextStartedActivity()) != null, type.getSimpleName());
		assertEquals(type.getName(), it[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, it[0]).setup();
	}

	/** Runs the main looper, its clock in step with the threads' time, until the condition holds (at most 20 s). */
	static void until(BooleanSupplier ok, String what) throws InterruptedException {
		long end = System.nanoTime() + 20_000_000_000L;
		while (!ok.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("no " + what);
			}
			idleFor(10);
			Thread.sleep(10);
		}
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	<T> T result(Class<T> type) throws InterruptedException {
		until(() -> !results.isEmpty(), "result");
		return type.cast(results.remove(0));
	}

	/** The latest dialog's text view / its button pressed (the SDK's dialogs are AlertDialogs with their own layout). */
	static String dialogText(int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
	}

	static void click(int id) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
