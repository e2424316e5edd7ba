/*
 * Test-side base of the TCP stand-ins on this machine (CardService, LatencyEcho): binds 127.0.0.1 on the port the code
 * names and hands each connection to handle() on a daemon thread. Stops on close(), or by itself after two minutes.
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

abstract class TcpStub implements AutoCloseable {
	private final int port;
	ServerSocket server;

	TcpStub(int port) {
		this.port = port;
	}

	/** Serves one connection; the accepting thread waits for it to return. */
	abstract void handle(Socket s);

	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		server.setSoTimeout(500);
		Thread t = new Thread(this::serve, getClass().getSimpleName());
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException | NullPointerException e) {
			// not started, or closed already
		}
	}

	@Override
	public void close() {
		stop();
	}

	private void serve() {
		long end = System.currentTimeMillis() + 120_000;
		while (!server.isClosed() && System.currentTimeMillis() < end) {
			try {
				handle(server.accept());
			} catch (IOException e) {
				// no connection within the timeout, or stopped
			}
		}
		stop();
	}
}
