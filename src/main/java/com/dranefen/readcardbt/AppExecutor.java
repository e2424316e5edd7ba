package com.dranefen.readcardbt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池，BtClient 在其中建立连接并持续读数据
 */
public class AppExecutor {
    /**
     * 每个连接占用一个线程直到断开，因此线程数不设上限
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();
}
