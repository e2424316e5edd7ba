/*
 * Lazily created singleton that sets up ClientCoreSDK once. initMobileIMSDK initializes the client
 * and registers three new listeners. release tears the client down and clears the flag, so the
 * next init builds fresh listeners. The getters return null before the first init.
 */
package cn.gov.renrerio.jz.utils;

import android.content.Context;

import cn.gov.renrerio.jz.event.ChatBaseEventImpl;
import cn.gov.renrerio.jz.event.ChatTransDataEventImpl;
import cn.gov.renrerio.jz.event.MessageQoSEventImpl;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

/**
 * MobileIMSDK的管理类。<br>
 * 
 * 负责初始化IM客户端，创建各事件监听者并交给IM客户端，以及释放IM客户端。
 */
public class IMClientManager
{
	private static IMClientManager instance = null;

	// MobileIMSDK是否已初始化
	private boolean init = false;

	// 基础事件监听者
	private ChatBaseEventImpl baseEventListener = null;
	// 数据接收监听者
	private ChatTransDataEventImpl transDataListener = null;
	// 消息送达保证(QoS)监听者
	private MessageQoSEventImpl messageQoSListener = null;

	private Context context = null;

	public static IMClientManager getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new IMClientManager(context);
		}
		return instance;
	}

	private IMClientManager(Context context)
	{
		// Only the application context is kept, so no activity is held; later getInstance calls
		// ignore their argument.
		this.context = context.getApplicationContext();
	}

	/**
	 * 初始化IM客户端并注册事件监听者（已初始化时不重复）。
	 */
	public void initMobileIMSDK()
	{
		if(!init)
		{
			ClientCoreSDK.getInstance().init(this.context);

			baseEventListener = new ChatBaseEventImpl();
			transDataListener = new ChatTransDataEventImpl();
			messageQoSListener = new MessageQoSEventImpl();
			ClientCoreSDK.getInstance().setChatBaseEvent(baseEventListener);
			ClientCoreSDK.getInstance().setChatTransDataEvent(transDataListener);
			ClientCoreSDK.getInstance().setMessageQoSEvent(messageQoSListener);

			// The flag is set last, so if ClientCoreSDK init throws, it stays false and a later
			// call tries again.
			init = true;
		}
	}

	/**
	 * 释放IM客户端（断开连接），之后需重新初始化才能使用。
	 */
	public void release()
	{
		ClientCoreSDK.getInstance().release();
		// The old listeners stay reachable through the getters until the next init replaces them.
		init = false;
	}

	public ChatTransDataEventImpl getTransDataListener()
	{
		return transDataListener;
	}

	public ChatBaseEventImpl getBaseEventListener()
	{
		return baseEventListener;
	}

	public MessageQoSEventImpl getMessageQoSListener()
	{
		return messageQoSListener;
	}
}
