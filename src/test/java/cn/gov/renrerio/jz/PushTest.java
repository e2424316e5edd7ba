/*
 * Runs NotificationCall against local ImServer stubs and checks delivery end to end. In the
 * foreground a message's extras go to the listener; in the background they become a notification.
 * Further tests cover the -999 release, skipping a dead server, dropping incomplete messages and
 * logging in again after a lost link. Each test logs in through login, then calls waitFor, which
 * pumps the main looper until the stub or the listener shows the expected state.
 */
package cn.gov.renrerio.jz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.gov.renrerio.jz.utils.NotificationCall;
import cn.gov.renrerio.jz.wxapi.WXEntryActivity;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ImServer;

/** The push client as a DCloud page drives it (new NotificationCall(context).login(user, ipGroup, listener)). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String MSG = "{\"title\":\"新订单\",\"content\":\"您有一条新订单\",\"extras\":{\"orderId\":\"7\"}}";
	/**
	 * The listener gets only the extras object as JSON text, never the title or content.
	 */
	private static final String EXTRAS = "{\"orderId\":\"7\"}";

	private final List<String> got = new ArrayList<>();
	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private ActivityController<WXEntryActivity> page;
	private NotificationCall call;

	@After
	public void tearDown() {
		if (call != null) call.release();
		// @After runs even when a test fails, so no client or open page carries over into the next
		// test.
		if (page != null) page.pause().stop().destroy();
	}

	private void foreground() {
		// A resumed WXEntryActivity makes JiazhengApplication.isBackground() false, which routes
		// messages to the listener.
		page = Robolectric.buildActivity(WXEntryActivity.class).setup();
	}

	private void login(int... ports) {
		StringBuilder group = new StringBuilder();
		for (int port : ports) group.append(group.length() == 0 ? "[" : ",").append("{\"ip\":\"127.0.0.1\",\"port\":").append(port).append('}');
		call = new NotificationCall(page != null ? page.get() : app);
		call.login("u1", group + "]", got::add);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			// 600 rounds of about 20 ms cap each wait at roughly 12 seconds.
			assertTrue("timed out", i < 600);
			// Client work posted to the main looper runs only when the test runs that looper
			// itself.
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void foregroundMessageReachesListenerAndMinus999Releases() throws Exception {
		foreground();
		try (ImServer server = new ImServer(0); ImServer second = new ImServer(0)) {
			login(server.port(), second.port());
			waitFor(() -> server.isLoggedIn("u1"));
			assertTrue(server.push("u1", MSG, 0));
			waitFor(() -> !got.isEmpty());
			assertEquals(List.of(EXTRAS), got);
			assertEquals(0, shadowOf(nm).size());
			// The first server answered, so the second never saw a login.
			assertEquals(0, second.logins("u1"));

			// Code -999 makes the client end its session, after which the server refuses pushes to
			// u1.
			server.push("u1", "", -999);
			waitFor(() -> !server.isLoggedIn("u1"));
			assertFalse(server.push("u1", MSG, 0));
		}
	}

	@Test
	public void backgroundMessageBecomesNotification() throws Exception {
		try (ImServer server = new ImServer(0)) {
			login(server.port());
			waitFor(() -> server.isLoggedIn("u1"));
			assertTrue(JiazhengApplication.isBackground());
			server.push("u1", MSG, 0);
			waitFor(() -> shadowOf(nm).size() == 1);
			// Notifications are posted under id 10.
			Notification n = shadowOf(nm).getNotification(10);
			assertEquals("新订单", n.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("您有一条新订单", n.extras.getString(Notification.EXTRA_TEXT));
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals("io.dcloud.PandoraEntry", open.getComponent().getClassName());
			assertEquals(EXTRAS, open.getStringExtra("pushSocket"));

			// A second message reuses id 10, replacing the first notification's title and extras.
			server.push("u1", "{\"title\":\"t2\",\"content\":\"c2\",\"extras\":{\"orderId\":\"8\"}}", 0);
			waitFor(() -> "t2".equals(shadowOf(nm).getNotification(10).extras.getString(Notification.EXTRA_TITLE)));
			open = shadowOf(shadowOf(nm).getNotification(10).contentIntent).getSavedIntent();
			assertEquals("{\"orderId\":\"8\"}", open.getStringExtra("pushSocket"));
			assertTrue(got.isEmpty());
		}
	}

	@Test
	public void deadFirstServerMovesLoginToNext() throws Exception {
		foreground();
		int dead;
		// A port the system just handed out and took back; no stub listens on it, so the first
		// login fails.
		try (DatagramSocket s = new DatagramSocket()) {
			dead = s.getLocalPort();
		}
		try (ImServer server = new ImServer(0)) {
			login(dead, server.port());
			waitFor(() -> server.isLoggedIn("u1"));
			server.push("u1", MSG, 0);
			waitFor(() -> !got.isEmpty());
			assertEquals(List.of(EXTRAS), got);
		}
	}

	@Test
	public void messageWithoutTitleOrContentIsDropped() throws Exception {
		foreground();
		try (ImServer server = new ImServer(0)) {
			login(server.port());
			waitFor(() -> server.isLoggedIn("u1"));
			// This message has no title, so it must be dropped; the listener holding only MSG's
			// extras shows that, since messages arrive in order.
			server.push("u1", "{\"content\":\"c\",\"extras\":{\"a\":1}}", 0);
			server.push("u1", MSG, 0);
			waitFor(() -> !got.isEmpty());
			assertEquals(List.of(EXTRAS), got);

			// Closing the page sends the next message down the background path.
			page.pause().stop().destroy();
			page = null;
			server.push("u1", "{\"title\":\"t\",\"extras\":{\"a\":2}}", 0);
			server.push("u1", "", -999); // handled after the message
			// Waiting for the logout means the message sent before it has already been handled, so
			// the empty notification count is final.
			waitFor(() -> !server.isLoggedIn("u1"));
			assertEquals(0, shadowOf(nm).size());
		}
	}

	@Test
	public void linkLossLogsInAgain() throws Exception {
		foreground();
		try (ImServer server = new ImServer(0)) {
			login(server.port());
			waitFor(() -> server.isLoggedIn("u1"));
			// Cutting the link must make the client log in again by itself, giving a second login
			// on the same server.
			server.drop("u1");
			waitFor(() -> server.logins("u1") == 2 && server.isLoggedIn("u1"));
			server.push("u1", MSG, 0);
			waitFor(() -> !got.isEmpty());
			assertEquals(List.of(EXTRAS), got);
		}
	}

	@Test
	public void failedLoginAfterALinkLossTriesTheNextServerOnce() throws Exception {
		foreground();
		try (ImServer server = new ImServer(0); ImServer next = new ImServer(0)) {
			login(server.port(), next.port());
			waitFor(() -> server.isLoggedIn("u1"));
			server.refuseLogins();
			server.drop("u1");
			waitFor(() -> next.isLoggedIn("u1"));
			Thread.sleep(200);
			// The first server saw the original login plus one refused retry; the next server got
			// exactly one login, and the 200 ms pause shows no further attempts follow.
			assertEquals(2, server.logins("u1"));
			assertEquals(1, next.logins("u1"));
		}
	}
}
