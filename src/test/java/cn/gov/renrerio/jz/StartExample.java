/*
 * Shows the integration without asserting anything. It boots the app, sends one push through the
 * IM stub and prints what the listener got, then grants permissions, calls IdentityManager.start
 * against the platform stub and prints which screen opened. Every wait is bounded, so a timeout
 * shows only in the printed output.
 */
package cn.gov.renrerio.jz;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import cn.gov.renrerio.jz.utils.NotificationCall;
import cn.gov.renrerio.jz.wxapi.WXEntryActivity;

import com.veltefen.identitysdk.IdentityManager;
import com.veltefen.identitysdk.bean.ResultBean;
import com.veltefen.identitysdk.bean.ResultErrorBean;
import com.veltefen.identitysdk.inter.OnGetResultListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ImServer;
import stubs.PlatformServer;

/**
 * The start (README): does the DCloud runtime's part and no more. Under Robolectric it boots the app, starts the IM and
 * identity-platform stand-ins, and calls the entry points as the runtime's pages do, printing what comes back.
 * Run by the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	/**
	 * The same key is given to PlatformServer and to IdentityManager.start.
	 */
	private static final String KEY = "appkey01";

	@Test
	public void start() throws Exception {
		System.out.println("app: " + RuntimeEnvironment.getApplication().getClass().getName());
		Activity page = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		try (ImServer im = new ImServer(0); PlatformServer platform = new PlatformServer(KEY).start()) {
			List<String> pushed = new ArrayList<>();
			NotificationCall call = new NotificationCall(page);
			// The address is given as a host name, not a numeric IP.
			call.login("demo", "[{\"ip\":\"localhost\",\"port\":" + im.port() + "}]", pushed::add);
			// At most 300 rounds of about 20 ms; the push below is sent even if the login never
			// arrives.
			for (int i = 0; i < 300 && !im.isLoggedIn("demo"); i++) idle();
			im.push("demo", "{\"title\":\"新订单\",\"content\":\"您有一条新订单\",\"extras\":{\"orderId\":\"7\"}}", 0);
			for (int i = 0; i < 300 && pushed.isEmpty(); i++) idle();
			System.out.println("pushed message: " + pushed);
			// The push client is released before the identity part starts.
			call.release();

			// Granted up front, so permission checks in the started flow pass.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.NFC, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
					Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION);
			IdentityManager.start(page, "P1", KEY, new OnGetResultListener() {
				@Override
				public void onSuccess(ResultBean bean) {
					System.out.println("result: " + bean);
				}

				@Override
				public void onFailed(ResultErrorBean bean) {
					System.out.println("failed: " + bean.getErrorCode() + " " + bean.getMessage());
				}
			});
			Intent screen = null;
			// Polls for up to 300 rounds for the first activity the page starts; "none" means no
			// screen opened within that time.
			for (int i = 0; i < 300 && screen == null; i++) {
				idle();
				screen = shadowOf(page).getNextStartedActivity();
			}
			System.out.println("screen opened: " + (screen == null ? "none" : screen.getComponent().getClassName()));
		}
	}

	private static void idle() throws InterruptedException {
		// Runs the queued main-looper work, then gives the other threads time.
		shadowOf(getMainLooper()).idle();
		Thread.sleep(20);
	}
}
