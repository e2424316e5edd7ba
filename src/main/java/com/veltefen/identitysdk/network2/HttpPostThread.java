/*
 * Performs a JSON POST on a background thread and reports the outcome through an Android Handler:
 * the full response text as a message's obj on success, or an empty message with what -1 on any
 * exception. MessageHandler relies on that same -1 convention, so the two must change together.
 */
package com.veltefen.identitysdk.network2;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostThread extends Thread {

    Handler handler = null;
    String url = "";
    String body = null;

    public HttpPostThread(String url, String body, Handler handler){
        this.url = url;
        this.handler = handler;
        this.body = body;
    }

    public void post() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);// 需要对URL连接写入，默认为false
            conn.setRequestMethod("POST");
            //设置连接主机超时
            conn.setConnectTimeout(20000);
            //设置从主机读取数据的超时时间
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Content-Type",
                    "application/json;charset=UTF-8");
            // A null body makes the write below throw NullPointerException, which ends in the -1
            // failure message.
            OutputStream output = conn.getOutputStream();
            /**传送普通数据*/
            output.write(this.body.getBytes("UTF-8"));
            output.flush();
            output.close();
            conn.connect();
            // For HTTP error statuses getInputStream throws, so server errors also surface as what
            // -1 rather than as a response body.
            InputStream inputStream = conn.getInputStream();
            // Bytes are collected in 4096-byte chunks and decoded afterwards with the platform
            // default charset, not the UTF-8 used for the request.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len = -1;
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            /**返回服务器响应的数据*/
            String response = new String(bos.toByteArray());//响应数据在response中
            inputStream.close();
            bos.close();

            if(handler != null){
                // Message.obtain leaves what at 0, so success is told apart from the -1 failure by
                // what alone.
                Message message = Message.obtain();
                message.obj = response;
                handler.sendMessage(message);
            }

        } catch (Exception e) {

            if(handler != null){
                handler.sendEmptyMessage(-1);
            }

            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public void run() {

        post();
    }
}
