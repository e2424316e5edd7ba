/*
 * Turns the messages posted by HttpPostThread into ResponseCallback calls, run on the thread whose
 * looper this handler belongs to.
 */
package com.veltefen.identitysdk.network2;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

public class MessageHandler extends Handler {

    ResponseCallback listener;

    public MessageHandler(ResponseCallback listener){
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == -1){
            listener.onFailure();
        }else {
            String result = (String)msg.obj;
            // An empty or null body counts as failure, so onSuccess from here always receives
            // non-empty text.
            if (TextUtils.isEmpty(result)){
                listener.onFailure();
            }else{
                listener.onSuccess(result);
            }
        }
    }
}
