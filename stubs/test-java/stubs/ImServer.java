/*
 * Test-side stand-in for the IM server that the push client (NotificationCall over MobileIMSDK) logs in to.
 * UDP on 127.0.0.1, on the port the test picks (0: any free port, see port()). Speaks the wire format written at
 * the top of the client stand-in ClientCoreSDK: one JSON object per datagram. It accepts every login, answers the
 * heartbeats of logged-in users, pushes a message (typeu -999: release) to a logged-in user, drops a link
 * (its heartbeats go unanswered), and can leave logins unanswered.
 * Daemon thread; stops on close(), or by itself after two minutes.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImServer implements AutoCloseable {
	private final DatagramSocket socket;
	private final Map<String, SocketAddress> sessions = new ConcurrentHashMap<>();
	private final Map<String, Integer> logins = new ConcurrentHashMap<>();
	private volatile boolean refusing;

	public ImServer(int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		socket.setSoTimeout(1000);
		Thread t = new Thread(this::serve, "im-server");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public boolean isLoggedIn(String user) {
		return sessions.containsKey(user);
	}

	/** How many logins this user has made. */
	public int logins(String user) {
		return logins.getOrDefault(user, 0);
	}

	/** Pushes a message to a logged-in user; false when the user is not logged in. */
	public boolean push(String user, String content, int typeu) {
		SocketAddress to = sessions.get(user);
		return to != null && send(to, json("type", "data", "from", "0", "to", user, "content", content, "typeu", typeu));
	}

	/** Drops the user's link: its heartbeats go unanswered from now on. */
	public void drop(String user) {
		sessions.remove(user);
	}

	/** From now on logins are counted and go unanswered, as on a server that is down. */
	public void refuseLogins() {
		refusing = true;
	}

	@Override
	public void close() {
		socket.close();
	}

	private void serve() {
		byte[] buf = new byte[65536];
		long end = System.nanoTime() + 120_000_000_000L;
		while (!socket.isClosed() && System.nanoTime() < end) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				handle(p.getSocketAddress(), new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)));
			} catch (IOException | JSONException e) {
				// a receive timeout, the closed socket (ends the loop) or an unreadable datagram
			}
		}
		socket.close();
	}

	private void handle(SocketAddress from, JSONObject m) {
		String user = m.optString("user");
		switch (m.optString("type")) {
			case "login":
				logins.merge(user, 1, Integer::sum);
				if (refusing) {
					break;
				}
				sessions.put(user, from);
				send(from, json("type", "login", "seq", m.optInt("seq"), "code", 0));
				break;
			case "keepalive":
				if (from.equals(sessions.get(user))) {
					send(from, json("type", "keepalive"));
				}
				break;
			case "logout":
				sessions.remove(user, from);
				break;
			default:
				break;
		}
	}

	private boolean send(SocketAddress to, JSONObject m) {
		try {
			byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(b, b.length, to));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}
}
