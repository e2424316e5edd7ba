/*
 * Test-side stand-in for the latency echo that DelayUtil measures against (delay-test.example:9999, pointed at this
 * machine by stubs/hosts). TCP on 127.0.0.1:9999: each 8-byte probe gets the answer "OK", after delayMs; the first
 * wrongReplies probes get "NO" instead (a failed measurement), and any probe after the first answers probes gets no answer
 * (the client times out). Stops on close(), or by itself after two minutes.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class LatencyEcho extends TcpStub {
	public static final int PORT = 9999;

	public volatile int delayMs;
	public volatile int wrongReplies;
	public volatile int answers = Integer.MAX_VALUE;

	public LatencyEcho() {
		super(PORT);
	}

	@Override
	void handle(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] probe = new byte[8];
			while (!server.isClosed()) {
				in.readFully(probe);
				if (answers-- <= 0) {
					s.setSoTimeout(10_000); // outwaits the client's 5 s timeout, so the client ends the link
					continue;
				}
				Thread.sleep(delayMs);
				out.write((wrongReplies > 0 && wrongReplies-- > 0 ? "NO" : "OK").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (SocketTimeoutException e) {
			// the client went quiet
		} catch (IOException | InterruptedException e) {
			// the client closed the link
		}
	}
}
