/*
 * Runs one delay measurement on a worker thread. It opens the shared TCP connection, sends a fixed
 * probe up to count times, averages the round-trip times and reports through the handler. Each
 * report is a READ_CARD_DELAY message whose arg1 is either a negative error code or the average in
 * milliseconds. It resets DelayUtil.average and DelayUtil.failedTime, which sendTCP then updates.
 */
package com.veltefen.ralbetix.util;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

final class DelayTask implements Runnable {
    private final int count;
    private final Handler handler;

    DelayTask(final Handler handler, final int count) {
        this.handler = handler;
        this.count = count;
    }

    @Override
    public final void run() {
        DelayUtil.average = 0L;
        final byte[] probe = HexUtil.hexToBytes("48454C4C574F5244");
        final int tcpInit = DelayUtil.tcpInit(DelayUtil.ip, DelayUtil.port, this.handler);
        if (tcpInit < 0) {
            final Message message = new Message();
            message.what = DelayUtil.READ_CARD_DELAY;
            message.arg1 = tcpInit;
            this.handler.sendMessage(message);
            return;
        }
        int successTime = 0;
        DelayUtil.failedTime = 0;
        // Running total of round-trip milliseconds across the loop.
        long n = 0L;
        while (successTime < this.count) {
            final long elapsed = DelayUtil.sendTCP(probe);
            if (elapsed >= 0L) {
                n += elapsed;
                ++successTime;
                continue;
            }
            // a negative result is an error code; report it and stop measuring
            final Message message2 = new Message();
            message2.what = DelayUtil.READ_CARD_DELAY;
            message2.arg1 = (int) elapsed;
            this.handler.sendMessage(message2);
            break;
        }
        // When the total is 0, for example when every reply failed, no average message is sent.
        // Example: count 3 with times 40, failed and 50 gives n 90, successTime 3, failedTime 1,
        // divisor 2 and average 45.
        if (n > 0L) {
            long divisor;
            // failed replies were counted with 0 ms, so leave them out of the average
            if (DelayUtil.failedTime != 0 && DelayUtil.failedTime <= this.count) {
                divisor = successTime - DelayUtil.failedTime;
            } else {
                divisor = successTime;
            }
            DelayUtil.average = n / divisor;
            final Message message3 = new Message();
            message3.what = DelayUtil.READ_CARD_DELAY;
            message3.arg1 = (int) DelayUtil.average;
            this.handler.sendMessage(message3);
            LogUtil.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~时延结束~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" + "总:" + n + "  -  " + "平均:" + DelayUtil.average);
        }
        // Reached whether the loop completed or stopped on an error; the early return after a
        // failed tcpInit skips it.
        try {
            DelayUtil.closeTcpsocket();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
