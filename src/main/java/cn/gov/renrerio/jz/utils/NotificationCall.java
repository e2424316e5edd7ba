/*
 * Wraps the MobileIMSDK client. The constructor initializes the SDK, and login picks one server
 * from a JSON list and sends the login packet. Login results reach the Observer built in login. On
 * success it makes this instance the target of all three SDK listeners. On failure it moves
 * ipIndex on, wrapping to the start, and logs in again. Incoming messages become a system
 * notification while the app is in the background; otherwise their extras go to the
 * GetDataListener. The login name, server list, context and index are static, so all instances
 * share them.
 */
package cn.gov.renrerio.jz.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.gov.renrerio.jz.JiazhengApplication;
import cn.gov.renrerio.jz.R;
import cn.gov.renrerio.jz.interfaces.GetDataListener;

import io.dcloud.application.DCloudApplication;

import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.android.conf.ConfigEntity;
import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCall
{
	private static String loginName;
	private static Context context;
	private static String ipGroup;
	/**
	 * Selects which entry of the server list setServer applies. It wraps to 0 after the last
	 * entry, and release resets it.
	 */
	protected static int ipIndex = 0;
	protected static int totalIpCount = 0;
	/**
	 * Holds this instance for the anonymous Observer in login, where this refers to the observer.
	 */
	private NotificationCall call;

	public NotificationCall(Context context){
		// Writes the static context, so every instance uses the context of the instance built
		// last.
		this.context = context;

		/**
		 * 初始化MobileIMSDK，使之可用
		 */
		IMClientManager.getInstance(context).initMobileIMSDK();

		this.call = this;
	}
	private void doSendMessage(Context context, String friendId, String msg){
		// Sends only when both the message and the friend id are non-empty. The send runs as a
		// background task, and its result code, where 0 means sent, is only logged.
		if(msg.length() > 0 && friendId.length() > 0)
		{
			// 在后台线程中发出单条普通信息
			new LocalUDPDataSender.SendCommonDataAsync(context, msg, friendId){
				@Override
				protected void onPostExecute(Integer code)
				{
					if(code == 0)
					{
						Log.d("call","2数据已成功发出！");
					}
					else
					{
						Log.d("call","数据发送失败。错误码是：" + code + "！");
					}
				}
			}.execute();
		}
		else
		{
			Log.e("call", "msg.len=" + msg.length() + ",friendId.len=" + friendId.length());
		
		}
	}
	/**
	 * 设置服务器目标地址以及端口号
	 * @param ipGroup 格式：[{"ip":"192.168.1.109","port":7901},{"ip":"192.168.1.110","port":7900}]
	 */
	private  void setServer(String ipGroup) {
		this.ipGroup = ipGroup;
		try {
			// Malformed JSON is printed and leaves both the count and ConfigEntity unchanged,
			// though the raw string is already stored.
			JSONArray array = new JSONArray(this.ipGroup);
			this.totalIpCount = array.length();
			for (int i = 0; i < array.length(); i++) {
				 JSONObject jsonObject = array.getJSONObject(i);
				// Only the entry at ipIndex is applied. For example, with two entries and ipIndex
				// 1, the second ip and port are used; if ipIndex is past the end, no entry matches
				// and the earlier server settings stay.
				if (i == ipIndex) {
					ConfigEntity.serverIP = jsonObject.getString("ip");
					ConfigEntity.serverUDPPort = jsonObject.getInt("port");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void login(String userName, String ipGroup, GetDataListener listener){
		// The server must be chosen, and the observer registered, before the login packet is sent,
		// or the result could come back with no observer to receive it.
		setServer(ipGroup);
		loginName = userName;
		this.listener = listener;
		onLoginSucessObserver = new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				if(((Integer) arg).intValue() == 0)
				{
					IMClientManager.getInstance(context).getTransDataListener().setMainGUI(call);
					IMClientManager.getInstance(context).getBaseEventListener().setMainGUI(call);
					// Only after a successful login are the data, base and QoS listeners pointed
					// at this instance.
					IMClientManager.getInstance(context).getMessageQoSListener().setMainGUI(call);
				}else{
					// 登录失败时换下一个服务器地址重试
					ipIndex = (ipIndex+1)<totalIpCount ? ipIndex+1 : 0;
					// The retry reuses the static name and server list. Every failure result
					// starts another attempt, which cycles through the list; for example, with
					// three servers, a failure at index 2 retries index 0.
					login(loginName,NotificationCall.ipGroup,NotificationCall.this.listener);
				}
			}
		};
		IMClientManager.getInstance(context).getBaseEventListener().setLoginOkForLaunchObserver(onLoginSucessObserver);

		new LocalUDPDataSender.SendLoginDataAsync(context, loginName.trim(), "a")
		{
			@Override
			protected void fireAfterSendLogin(int code)
			{
				// This code only reports whether the login packet was sent; the actual login
				// result comes later through onLoginMessage and the observer.
				if(code == 0)
				{
					Log.d("call","数据发送数成功！");
				}
			}
		}.execute();
	}
	public void refreshMyid()
	{
		if (ClientCoreSDK.getInstance().isConnectedToServer()) {
			Log.d(NotificationCall.class.getSimpleName(), "通信正常");
		}else{
			Log.d(NotificationCall.class.getSimpleName(), "连接断开");
		}
	}
	/**
	 * Clears the listener, so later foreground messages are only logged, and resets the server
	 * choice to the first entry.
	 */
	public void release(){
		this.listener = null;
		IMClientManager.getInstance(this.context).release();
		ipIndex = 0;
	}
	private Observer onLoginSucessObserver = null;
	public void showIMInfo_black(String message)
	{
		// In the background, the full JSON is shown as a notification instead of going to the
		// listener.
		if (JiazhengApplication.isBackground()){
			showNotification(DCloudApplication.getInstance(),message);
		}else {
			String extras = "";
			try {
				JSONObject jsonObject = new JSONObject(message);
				// 缺少title或content时视为无效消息
				jsonObject.getString("title");
				jsonObject.getString("content");
				// The message is dropped if any of title, content or extras is missing.
				extras = jsonObject.getString("extras");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			Log.d(NotificationCall.class.getSimpleName(),extras);
			if (this.listener != null) {
				this.listener.onMessage(extras);
			}else{
				Log.d(NotificationCall.class.getSimpleName(),"监听失效"+(this.listener == null));
			}
		}
	}
	public void showIMInfo_blue(String info)
	{
		Log.d(NotificationCall.class.getSimpleName(), info);
	}
	private GetDataListener listener;
	public void showIMInfo_brightred(String info)
	{
		Log.d(NotificationCall.class.getSimpleName(), info);
	}
	public void showIMInfo_green(String info)
	{
		Log.d(NotificationCall.class.getSimpleName(), info);
	}
	public void showIMInfo_red(String info)
	{
		// ChatBaseEventImpl skips this call on a login failure while an observer is pending, so
		// the observer's retry and this one do not both run.
		if (this.loginName != null&&this.ipGroup != null&&this.listener != null){
			login(this.loginName,this.ipGroup,this.listener);
		}
		Log.d(NotificationCall.class.getSimpleName(), info);
	}

	public void showNotification(Context mContext, String data) {
		String title = "";
		String content = "";
		String extras = "";
		try {
			JSONObject jsonObject = new JSONObject(data);
			title = jsonObject.getString("title");
			content = jsonObject.getString("content");
			extras = jsonObject.getString("extras");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O on, a notification needs a channel. The channel is created under id "12",
		// the same id the builder uses, and creating it again with that id adds nothing new.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("12", "推送消息", NotificationManager.IMPORTANCE_HIGH);
			manager.createNotificationChannel(channel);
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext,"12");
		mBuilder.setContentTitle(title).setContentText(content).setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon)).setSmallIcon(R.drawable.icon).setWhen(System.currentTimeMillis()).setTicker("").setDefaults(Notification.DEFAULT_SOUND);
		Intent mIntent = new Intent();
		// Tapping the notification opens this package's entry activity, with the extras passed
		// under "pushSocket".
		mIntent.setClassName("cn.gov.renrerio.jz", "io.dcloud.PandoraEntry");
		mIntent.putExtra("pushSocket",extras);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// with the latest message's.
		PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(mPendingIntent);
		// The fixed id 10 means each new notification replaces the previous one instead of
		// stacking.
		manager.notify(10, mBuilder.build());
	}

}
