package cn.gov.renrerio.jz.event;

import cn.gov.renrerio.jz.utils.NotificationCall;

import net.openmob.mobileimsdk.android.event.MessageQoSEvent;

/**
 * 消息送达保证(QoS)事件监听者的实现类。<br>
 * 
 * 本类中主要处理以下事件的监听：<br>
 * 1) 发出的消息未能送达服务器（丢失）的事件回调；<br>
 * 2) 发出的消息已被服务器收到的事件回调。
 */
public class MessageQoSEventImpl implements MessageQoSEvent {
	/**
	 * 消息未送达的回调。
	 * 
	 * @param fingerPrint
	 *            消息指纹码（唯一ID）
	 */
	@Override
	public void onMessageLost(String fingerPrint) {
		if (this.mainGUI != null) {
			this.mainGUI.showIMInfo_brightred("消息未能送达服务器! fp=" + fingerPrint);
		}
	}

	/**
	 * 消息已被服务器收到的回调。
	 * 
	 * @param fingerPrint
	 *            消息指纹码（唯一ID）
	 */
	@Override
	public void onMessageReceived(String fingerPrint) {
		if (this.mainGUI != null) {
			this.mainGUI.showIMInfo_blue("消息已送达服务器, fp=" + fingerPrint);
		}
	}

	// 主GUI
	private NotificationCall mainGUI = null;

	public MessageQoSEventImpl setMainGUI(NotificationCall mainGUI) {
		this.mainGUI = mainGUI;
		return this;
	}
}
