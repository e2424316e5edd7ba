/*
 * Does the blocking name lookup on its own thread. On success it stores the numeric address in
 * serverIp, where ReadCardTask reads it; on any exception it leaves serverIp unchanged and both
 * sets and reports the no-server error.
 */
package com.veltefen.jni;

import com.veltefen.ralbetix.util.LogUtil;

import java.net.InetAddress;

/**
 * 解析读卡服务域名，得到 serverIp；解析不到时报 -13010
 */
final class ServerConnectThread extends Thread {
    private final EIDReadCardJNI eidreadcard;
    private final String host;

    ServerConnectThread(EIDReadCardJNI eidreadcard, String host) {
        this.eidreadcard = eidreadcard;
        this.host = host;
    }

    @Override
    public void run() {
        try {
            eidreadcard.serverIp = InetAddress.getByName(host).getHostAddress();
            LogUtil.log("     域名解析   " + host + "  " + eidreadcard.serverIp);
        } catch (Exception e) {
            LogUtil.log("     域名解析失败   " + e.toString());
            EIDReadCardJNI.setNoServerError(eidreadcard);
            EIDReadCardJNI.reportNoServer(eidreadcard);
        }
    }
}
