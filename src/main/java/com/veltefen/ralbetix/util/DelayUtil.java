/*
 * Measures network delay to the host and port set in the static block. getDelayTime checks the
 * count and starts a DelayTask thread, which calls tcpInit, then sendTCP repeatedly, then
 * closeTcpsocket. These three share the static socket and streams, while average and failedTime
 * carry per-run figures between this class and the task. Results reach the caller only as Handler
 * messages whose what is READ_CARD_DELAY.
 */
package com.veltefen.ralbetix.util;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DelayUtil {
    /**
     * Message what value for every delay report, both errors and averages; arg1 carries the
     * number.
     */
    public static final int READ_CARD_DELAY = 40000004;
    /**
     * Average of the last finished run in milliseconds, reset to 0 by DelayTask at the start of
     * each run.
     */
    static long average = 0L;
    /**
     * Replies in the current run that arrived but did not match the expected two bytes; sendTCP
     * increments it and DelayTask resets it.
     */
    static int failedTime;
    static String ip;
    static int port;
    /**
     * Set by tcpInit and used by sendTCP and closeTcpsocket; a new tcpInit replaces the previous
     * socket.
     */
    private static Socket msocket;
    private static InputStream socketIn;
    private static OutputStream socketOut;
    private Handler mhan;

    static {
        DelayUtil.ip = "delay-test.example";
        DelayUtil.port = 9999;
    }

    static void closeTcpsocket() throws IOException {
        LogUtil.log("closeTcpsocket");
        if (DelayUtil.socketIn != null) {
            DelayUtil.socketIn.close();
        }
        if (DelayUtil.socketOut != null) {
            DelayUtil.socketOut.close();
        }
        if (DelayUtil.msocket != null) {
            DelayUtil.msocket.close();
        }
    }

    /**
     * Returns at once; the result arrives later on handler from the worker thread.
     */
    public static void getDelayTime(final Handler handler, final int count) {
        LogUtil.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~时延开始~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        // only 1 to 5 measurements are allowed
        if (count <= 0 || count > 5) {
            final Message message = new Message();
            message.what = READ_CARD_DELAY;
            // -13011 reports an out-of-range count, for example 0 or 6, and no thread is started.
            message.arg1 = -13011;
            handler.sendMessage(message);
            return;
        }
        (new Thread(new DelayTask(handler, count))).start();
    }

    /**
     * Returns the milliseconds from just before the request body is written until the whole
     * response is read, -20003 on a socket timeout, or -20004 on any other exception.
     */
    private static long sendHttpData() {
        final StringBuffer sb = new StringBuffer();
        HttpURLConnection httpURLConnection = null;
        PrintWriter printWriter = null;
        BufferedReader bufferedReader = null;
        try {
            try {
                final URL url = new URL("http://delay-test.example:9999/ralbetix-httptest/process/testInfo.do");
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("User-Agent", "directclient");
                httpURLConnection.setRequestProperty("Connection", "close");
                httpURLConnection.setConnectTimeout(3000);
                final long currentTimeMillis = System.currentTimeMillis();
                LogUtil.log("~~~~~~~~~~~~    Delay    stime      " + currentTimeMillis);
                printWriter = new PrintWriter(new OutputStreamWriter(httpURLConnection.getOutputStream()));
                printWriter.println("12345678900987654321");
                printWriter.close();
                bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                bufferedReader.close();
                // The timer started before getOutputStream, so the figure includes connecting,
                // sending the body, server time and reading the full response.
                final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                LogUtil.log(" ~~~~~~~~~~~~~   Delay    etime      " + elapsed);
                httpURLConnection.disconnect();
                try {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    printWriter.close();
                    bufferedReader.close();
                } catch (IOException ex3) {
                }
                return elapsed;
            } catch (SocketTimeoutException ex) {
                LogUtil.log("  ConnectTimeoutException   " + ex.toString());
                return -20003L;
            } catch (Exception ex2) {
                LogUtil.log("  Exception   " + ex2.toString());
                return -20004L;
            }
        } finally {
            // The finally block runs on every path, including the returns above, so the connection
            // is disconnected and the streams closed even after an exception.
            try {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                if (printWriter != null) {
                    printWriter.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ex4) {
            }
        }
    }

    /**
     * Sends data on the open connection and waits up to 5 seconds for a two-byte reply. Returns
     * elapsed milliseconds for the expected reply and 0 for any other reply, which it counts in
     * failedTime. Returns -20003 on a read timeout and -20004 on other exceptions, including a
     * call made before tcpInit has set the socket.
     */
    static long sendTCP(final byte[] data) {
        long elapsed = 0L;
        long currentTimeMillis = 0L;
        // A short read, such as 1 byte, leaves read at 1, so the check below fails and the reply
        // is counted as failed.
        final byte[] reply = new byte[2];
        try {
            currentTimeMillis = System.currentTimeMillis();
            LogUtil.log("  Delay sendTCP in  " + HexUtil.bytesToHex(data));
            sendcardtran(DelayUtil.socketOut, data);
            DelayUtil.msocket.setSoTimeout(5000);
            final int read = DelayUtil.socketIn.read(reply);
            // the server answers "OK"; any other reply counts as a failed measurement
            if ("4F4B".equals(HexUtil.bytesToHex(reply)) && read == 2) {
                elapsed = System.currentTimeMillis() - currentTimeMillis;
            } else {
                ++DelayUtil.failedTime;
            }
            LogUtil.log("  Delay sendTCP out  " + HexUtil.bytesToHex(reply) + "   length " + read + "  时间  " + elapsed);
            return elapsed;
        } catch (SocketTimeoutException ex) {
            LogUtil.log("  sendTCP SocketTimeoutException   " + ex.toString());
            return -20003L;
        } catch (Exception ex2) {
            LogUtil.log("  sendTCP Exception   " + ex2.toString());
            return -20004L;
        }
    }

    /**
     * Writes nothing if either the stream or the data is null.
     */
    private static void sendcardtran(final OutputStream outputStream, final byte[] data) throws IOException {
        if (data != null && outputStream != null) {
            outputStream.write(data, 0, data.length);
            outputStream.flush();
        }
    }

    /**
     * Opens the shared connection with a 3-second connect timeout and stores its streams. Returns
     * 0 on success, -20003 on timeout and -20004 on any other failure; DelayTask forwards a
     * negative result as the message arg1.
     */
    static int tcpInit(final String host, final int port, final Handler handler) {
        int result = -20003;
        try {
            (DelayUtil.msocket = new Socket()).connect(new InetSocketAddress(host, port), 3000);
            if (!DelayUtil.msocket.isConnected()) {
                DelayUtil.msocket.connect(new InetSocketAddress(host, port), 2000);
            }
            DelayUtil.msocket.setSoTimeout(5000);
            // Turns off Nagle's algorithm so the small probe goes out at once instead of waiting
            // to be batched, which would distort the timing.
            DelayUtil.msocket.setTcpNoDelay(true);
            DelayUtil.socketOut = DelayUtil.msocket.getOutputStream();
            DelayUtil.socketIn = DelayUtil.msocket.getInputStream();
            result = 0;
            return result;
        } catch (SocketTimeoutException ex) {
            LogUtil.log("  tcpInit SocketTimeoutException   " + ex.toString());
            return result;
        } catch (Exception ex2) {
            LogUtil.log("  tcpInit Exception   " + ex2.toString());
            return result = -20004;
        }
    }
}
