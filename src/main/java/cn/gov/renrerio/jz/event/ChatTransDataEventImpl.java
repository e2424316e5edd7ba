/*
 * Takes data pushed by the server and server error responses, and passes both to a
 * NotificationCall. A type of -999 releases the connection and any other payload goes to
 * showIMInfo_black. Error 301 is sent to a display method that only logs, while other codes go to
 * one that logs and also logs in again. Nothing happens until setMainGUI supplies the target.
 */
package cn.gov.renrerio.jz.event;

import cn.gov.renrerio.jz.utils.NotificationCall;

import net.openmob.mobileimsdk.android.event.ChatTransDataEvent;

/**
 * 服务器端的消息数据（即通用的透传消息处理类）的实现类。<br>
 */
public class ChatTransDataEventImpl implements ChatTransDataEvent {
	private final static String TAG = ChatTransDataEventImpl.class
			.getSimpleName();

	/**
	 * 收到服务器转发过来的消息数据回调方法。
	 * 
	 * @param dataContent
	 *            消息内容
	 * @param typeu
	 *            消息类型，-999 表示要求释放连接
	 */
	@Override
	public void onTransBuffer(String from, String to, String dataContent,
			int typeu) {

		if (this.mainGUI != null) {
			// -999：释放连接，其它情况交给主GUI显示消息
			if (typeu == -999) {
				// release clears the data listener, releases the IM client manager and resets the
				// server index to the first entry.
				mainGUI.release();
			} else {
				mainGUI.showIMInfo_black(dataContent);
			}
		}
	}

	/**
	 * 问题数据事件回调方法。
	 * 
	 * @param errorCode
	 *            错误码，301 表示服务端会话已失效
	 * @param errorMsg
	 *            错误描述
	 */
	@Override
	public void onErrorResponse(int errorCode, String errorMsg) {
		if (this.mainGUI == null) {
			return;
		}
		if (errorCode == 301) {
			// showIMInfo_brightred only logs, so a 301 does not start a new login from here.
			mainGUI.showIMInfo_brightred("服务端会话已失效，自动登陆/重连将启动! (" + errorCode
					+ ")");
		} else {
			// showIMInfo_red logs in again whenever a login name, server list and listener are
			// stored, so every error other than 301 starts a new attempt.
			mainGUI.showIMInfo_red("Server反馈错误码：" + errorCode + ",errorMsg="
					+ errorMsg);
		}
	}
	
	// 主GUI
	private NotificationCall mainGUI = null;

	public ChatTransDataEventImpl setMainGUI(NotificationCall mainGUI) {
		this.mainGUI = mainGUI;
		return this;
	}
}
