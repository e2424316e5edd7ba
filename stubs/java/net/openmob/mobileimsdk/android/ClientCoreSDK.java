/*
 * Stand-in for the MobileIMSDK Android client core (not served by any registry): a small working UDP client.
 * Logs in to ConfigEntity's server, keeps the link alive with heartbeats, and delivers the login result,
 * received messages and link loss to the registered listeners on the main thread.
 *
 * Wire format (one JSON object per UDP datagram, UTF-8), client -> server:
 *   {"type":"login","seq":n,"user":u,"pwd":p}   {"type":"keepalive","user":u}   {"type":"logout","user":u}
 *   {"type":"data","fp":id,"from":u,"to":t,"content":c}
 * server -> client:
 *   {"type":"login","seq":n,"code":0}   {"type":"keepalive"}   {"type":"data","from":f,"to":u,"content":c,"typeu":n}
 * A login with no answer within ANSWER_TIMEOUT is reported as failed (CODE_NO_ANSWER); a link that answers
 * no heartbeat for LINK_TIMEOUT is reported closed (CODE_LINK_LOST).
 */
package net.openmob.mobileimsdk.android;

import android.content.Context;
import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.openmob.mobileimsdk.android.conf.ConfigEntity;
import net.openmob.mobileimsdk.android.event.ChatBaseEvent;
import net.openmob.mobileimsdk.android.event.ChatTransDataEvent;
import net.openmob.mobileimsdk.android.event.MessageQoSEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientCoreSDK {
	public static final int CODE_SEND_FAILED = 1;
	public static final int CODE_NO_ANSWER = 2;
	public static final int CODE_LINK_LOST = 3;

	private static final long ANSWER_TIMEOUT = 3000;
	private static final long KEEP_ALIVE_INTERVAL = 1000;
	private static final long LINK_TIMEOUT = 3000;

	private static ClientCoreSDK instance;

	private Handler mainHandler;
	private volatile ChatBaseEvent chatBaseEvent;
	private volatile ChatTransDataEvent chatTransDataEvent;

	private DatagramSocket socket;
	private ScheduledExecutorService timer;
	private SocketAddress server;
	private String user;
	private volatile boolean connected;
	private volatile boolean heard;
	private int missed;
	private int loginSeq;
	private boolean loginPending;
	private ScheduledFuture<?> keepAlive;

	public static synchronized ClientCoreSDK getInstance() {
		if (instance == null) {
			instance = new ClientCoreSDK();
		}
		return instance;
	}

	public synchronized void init(Context context) {
		mainHandler = new Handler(context.getMainLooper());
	}

	public void setChatBaseEvent(ChatBaseEvent chatBaseEvent) {
		this.chatBaseEvent = chatBaseEvent;
	}

	public void setChatTransDataEvent(ChatTransDataEvent chatTransDataEvent) {
		this.chatTransDataEvent = chatTransDataEvent;
	}

	/** Accepted and unused: this stand-in sends no delivery receipts. */
	public void setMessageQoSEvent(MessageQoSEvent messageQoSEvent) {
	}

	public boolean isConnectedToServer() {
		return connected;
	}

	/** Sends the login to ConfigEntity's server; returns 0 once the datagram is sent. */
	public synchronized int sendLogin(String loginName, String loginPsw) {
		open();
		try {
			server = new InetSocketAddress(ConfigEntity.serverIP, ConfigEntity.serverUDPPort);
		} catch (IllegalArgumentException e) {
			server = null;
		}
		user = loginName;
		connected = false;
		if (keepAlive != null) {
			keepAlive.cancel(false);
		}
		final int seq = ++loginSeq;
		loginPending = true;
		timer.schedule(() -> loginAnswered(seq, CODE_NO_ANSWER), ANSWER_TIMEOUT, TimeUnit.MILLISECONDS);
		return send(json("type", "login", "seq", seq, "user", loginName, "pwd", loginPsw));
	}

	/** Sends a message to another user; returns 0 once the datagram is sent. */
	public synchronized int sendCommonData(String dataContent, String toUserId) {
		open();
		return send(json("type", "data", "fp", UUID.randomUUID().toString(), "from", user, "to", toUserId,
				"content", dataContent));
	}

	/** Logs out (when logged in), closes the link and stops every timer. */
	public synchronized void release() {
		final DatagramSocket s = socket;
		final boolean logout = connected;
		final SocketAddress to = server;
		final JSONObject bye = json("type", "logout", "user", user);
		connected = false;
		loginPending = false;
		if (timer != null) {
			timer.shutdownNow();
		}
		timer = null;
		socket = null;
		keepAlive = null;
		if (s != null) {
			new Thread(() -> {
				if (logout) {
					sendTo(s, to, bye);
				}
				s.close();
			}).start();
		}
	}

	private void open() {
		if (timer != null) {
			return;
		}
		timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "im-timer"));
		try {
			final DatagramSocket s = new DatagramSocket();
			socket = s;
			daemon(() -> receive(s), "im-receiver").start();
		} catch (java.net.SocketException e) {
			socket = null;
		}
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private void receive(DatagramSocket s) {
		byte[] buf = new byte[65536];
		while (!s.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				heard = true;
				handle(new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)));
			} catch (java.io.IOException | JSONException e) {
				// closed socket ends the loop; an unreadable datagram is dropped
			}
		}
	}

	private void handle(final JSONObject m) {
		switch (m.optString("type")) {
			case "login":
				loginAnswered(m.optInt("seq"), m.optInt("code", CODE_NO_ANSWER));
				break;
			case "data":
				post(() -> {
					if (chatTransDataEvent != null) {
						chatTransDataEvent.onTransBuffer(m.optString("from"), m.optString("to"),
								m.optString("content"), m.optInt("typeu"));
					}
				});
				break;
			default:
				break; // keepalive: being heard is all it says
		}
	}

	private void loginAnswered(int seq, final int code) {
		synchronized (this) {
			if (seq != loginSeq || !loginPending) {
				return;
			}
			loginPending = false;
			if (code == 0) {
				connected = true;
				heard = true;
				missed = 0;
				keepAlive = timer.scheduleWithFixedDelay(this::keepAlive, KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL,
						TimeUnit.MILLISECONDS);
			}
		}
		post(() -> {
			if (chatBaseEvent != null) {
				chatBaseEvent.onLoginMessage(code);
			}
		});
	}

	private synchronized void keepAlive() {
		if (!connected) {
			return;
		}
		if (heard) {
			heard = false;
			missed = 0;
		} else if (++missed * KEEP_ALIVE_INTERVAL >= LINK_TIMEOUT) {
			connected = false;
			keepAlive.cancel(false);
			post(() -> {
				if (chatBaseEvent != null) {
					chatBaseEvent.onLinkCloseMessage(CODE_LINK_LOST);
				}
			});
			return;
		}
		send(json("type", "keepalive", "user", user));
	}

	private synchronized void post(Runnable r) {
		if (mainHandler != null) {
			mainHandler.post(r);
		}
	}

	private int send(JSONObject m) {
		return sendTo(socket, server, m);
	}

	private static int sendTo(DatagramSocket s, SocketAddress to, JSONObject m) {
		try {
			byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(b, b.length, to));
			return 0;
		} catch (Exception e) {
			return CODE_SEND_FAILED; // no socket, no or unresolved server, or a failed send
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
