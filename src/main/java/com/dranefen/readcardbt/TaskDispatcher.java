/*
 * Runs submitted tasks off the caller's thread: execute queues a task and posts a message to a
 * Handler on a dedicated Looper thread. That handler takes one task, newest first by default, and
 * hands it to a fixed pool. After each hand-off the looper thread acquires a permit, so once
 * permits run out it stops dispatching until releaseWorker is called. shutdown tears everything
 * down and clears the singleton so the next getInstance starts over.
 */
package com.dranefen.readcardbt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * 通过 Looper 线程取出任务交给线程池执行，并用信号量限制同时执行的任务数
 */
public class TaskDispatcher {

    public enum Type {
        FIFO, LIFO
    }

    private static volatile TaskDispatcher instance = null;
    private ExecutorService executor;
    private volatile Semaphore workerPermits;
    private LinkedList<Runnable> taskQueue;
    private static int defaultPoolSize = 1;
    private Type queueType = Type.LIFO;
    private Handler handler;
    private Thread looperThread;
    /**
     * Released once the handler exists, so enqueue never posts to a null handler.
     */
    private volatile Semaphore handlerReady = new Semaphore(0);

    private TaskDispatcher(int poolSize, Type type) {
        init(poolSize, type);
    }

    public static TaskDispatcher getInstance() {
        if (instance == null) {
            synchronized (TaskDispatcher.class) {
                if (instance == null) {
                    instance = new TaskDispatcher(defaultPoolSize, Type.LIFO);
                }
            }
        }

        return instance;
    }

    private void init(int poolSize, Type type) {
        executor = Executors.newFixedThreadPool(poolSize);
        workerPermits = new Semaphore(poolSize);
        taskQueue = new LinkedList<>();
        queueType = (type == null) ? Type.LIFO : type;
        looperThread = new Thread() {
            public void run() {
                Looper.prepare();
                handler = new Handler() {
                    public void handleMessage(Message msg) {
                        // The task is handed over before a permit is taken, so with one permit a
                        // second task still reaches the pool before this thread blocks.
                        executor.execute(takeTask());
                        try {
                            workerPermits.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                handlerReady.release();
                Looper.loop();
            }
        };
        looperThread.start();
    }

    /**
     * Shares its monitor with takeTask; the message code is never read, and each message stands
     * for one queued task.
     */
    private synchronized void enqueue(Runnable task) {
        ReadCardLog.log("readCard：添加一个任务" + taskQueue.size());
        try {
            if (handler == null) {
                handlerReady.acquire();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        taskQueue.add(task);
        handler.sendEmptyMessage(0x110);

    }

    private synchronized Runnable takeTask() {
        ReadCardLog.log("readCard：取出一个任务" + taskQueue.size());
        // LIFO takes the most recently added task, FIFO the oldest.
        if (queueType == Type.LIFO)
            return taskQueue.removeLast();
        else if (queueType == Type.FIFO)
            return taskQueue.removeFirst();
        else
            return null;
    }

    public void execute(Runnable task) {
        enqueue(task);
    }

    /**
     * Drops pending messages and quits the looper; the interrupt wakes a looper thread blocked in
     * acquire.
     */
    public void shutdown() {
        instance = null;
        if (taskQueue != null) {
            ReadCardLog.log("readCard：任务数量：" + taskQueue.size());
            taskQueue.clear();
        }
        taskQueue = null;

        if (executor != null) {
            executor.shutdown();
        }
        executor = null;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }
        handler = null;

        if (looperThread != null) {
            looperThread.interrupt();
        }
        looperThread = null;
    }

    /**
     * Gives back the permit the handler took, letting a blocked looper thread dispatch the next
     * task.
     */
    public void releaseWorker() {
        workerPermits.release();
    }

}
