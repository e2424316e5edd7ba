/*
 * Shows one image fetched over HTTP. initViews finds the ImageView and calls loadImage, which runs
 * a GET on a new background thread. The outcome is posted to a main-looper handler as message code
 * 1 (decoded bitmap), 2 (I/O failure) or 3 (non-200 status). The handler then sets the image or
 * shows a toast on the main thread, because the worker thread may not touch views.
 */
package com.veltefen.identitysdk.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltefen.identitysdk.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BluetoothImageFragment extends BaseFragment {

    ImageView imageView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_eid_des1;
    }

    @Override
    protected void initViews(View view) {
        imageView = view.findViewById(R.id.image);
        loadImage("https://images.sdkhost.example:19092/image/bluetooth.jpg");
    }

    public void loadImage(final String url) {
        // A new thread per call; nothing cancels it, so it may finish after the fragment is gone,
        // which the handler's context check covers.
        new Thread() {

            @Override
            public void run() {
                HttpURLConnection conn = null;
                // Only the connect step has a 10-second limit; a malformed URL throws
                // MalformedURLException, an IOException, and so ends as message 2.
                try {
                    //创建url对象
                    URL mURL = new URL(url);
                    //通过url对象，创建HttpURLConnection对象[相当于创建了一个httpget请求]
                    conn = (HttpURLConnection) mURL.openConnection();
                    //conn对象设置请求方式
                    conn.setRequestMethod("GET");
                    //设置请求超时时间
                    conn.setConnectTimeout(10000);
                    //去服务器请求数据(会自动执行http请求[相当于"client.execute(get)"]，并且返回响应数据)
                    int responsecode = conn.getResponseCode();
                    // Only status 200 counts as success; any other, such as 404 or 500, posts code
                    // 3 and the server-error toast.
                    if (responsecode == HttpURLConnection.HTTP_OK) {//成功请求到数据
                        //获取服务器返回的流数据(即图片对应的byte字节数组)
                        InputStream inputStream = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);//将图片byte字节数组转化为bitmap(即图片)
                        // The bitmap travels in obj with what set to 1; Message.obtain takes a
                        // message from the shared pool.
                        Message msg = Message.obtain();
                        msg.obj = bitmap;
                        msg.what = 1;
                        handler.sendMessage(msg);
                        // Closed after posting, since the decoded bitmap no longer needs the
                        // stream.
                        inputStream.close();
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                } finally {
                    // Runs on every path, so the connection is released on success, error status
                    // and exception alike.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whatever thread sends; as
     * an inner class it reads this fragment's imageView and getContext.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // The page may have been left before the answer came: no context, nothing to show.
            if (getContext() == null) {
                return;
            }
            // Codes other than 1, 2 and 3 are ignored.
            switch (msg.what) {
                case 1:
                    Bitmap btm = (Bitmap) msg.obj;
                    imageView.setImageBitmap(btm);
                    break;
                case 2:
                    Toast.makeText(getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(getContext(), "服务器发生错误", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
