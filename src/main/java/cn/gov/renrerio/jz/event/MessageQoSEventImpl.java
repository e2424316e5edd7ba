/*
 * QoS event listener for the IM client that keeps one NotificationCall; setMainGUI replaces it and
 * returns this for chaining.
 */
package cn.gov.renrerio.jz.event;

import cn.gov.renrerio.jz.utils.NotificationCall;

import net.openmob.mobileimsdk.android.event.MessageQoSEvent;

/**
 * 消息送达保证(QoS)事件监听者的实现类。
 */
public class MessageQoSEventImpl implements MessageQoSEvent {
	// 主GUI
	private NotificationCall mainGUI = null;

	public MessageQoSEventImpl setMainGUI(NotificationCall mainGUI) {
		this.mainGUI = mainGUI;
		return this;
	}
}
