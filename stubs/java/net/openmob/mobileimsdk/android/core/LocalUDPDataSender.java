/*
 * Stand-in for the MobileIMSDK Android client's senders (not served by any registry):
 * each sends one datagram through ClientCoreSDK off the main thread and hands the send code
 * (0 = sent) back on the main thread.
 */
package net.openmob.mobileimsdk.android.core;

import android.content.Context;
import android.os.AsyncTask;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

public class LocalUDPDataSender {

	/** 登录：发往 ConfigEntity 中的服务器；结果随后由 ChatBaseEvent.onLoginMessage 通知 */
	public static class SendLoginDataAsync extends AsyncTask<Object, Integer, Integer> {
		private final String loginName;
		private final String loginPsw;

		public SendLoginDataAsync(Context context, String loginName, String loginPsw) {
			this.loginName = loginName;
			this.loginPsw = loginPsw;
		}

		@Override
		protected Integer doInBackground(Object... params) {
			return ClientCoreSDK.getInstance().sendLogin(loginName, loginPsw);
		}

		@Override
		protected void onPostExecute(Integer code) {
			fireAfterSendLogin(code);
		}

		protected void fireAfterSendLogin(int code) {
		}
	}

	/** 普通消息：发给 toUserId */
	public static class SendCommonDataAsync extends AsyncTask<Object, Integer, Integer> {
		private final String dataContent;
		private final String toUserId;

		public SendCommonDataAsync(Context context, String dataContent, String toUserId) {
			this.dataContent = dataContent;
			this.toUserId = toUserId;
		}

		@Override
		protected Integer doInBackground(Object... params) {
			return ClientCoreSDK.getInstance().sendCommonData(dataContent, toUserId);
		}
	}
}
