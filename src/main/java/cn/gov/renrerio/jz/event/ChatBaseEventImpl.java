/*
 * Receives connection-level callbacks from the IM SDK and passes them to a NotificationCall set
 * through setMainGUI. Link loss and login results are reported to it, and showIMInfo_red on that
 * object starts a new login. A one-shot Observer set through setLoginOkForLaunchObserver gets the
 * next login result and is then cleared. While that observer is pending, login failures are not
 * passed to the main GUI, so only the observer picks the next server. Both references start null,
 * and callbacks that arrive before they are set do nothing.
 */
package cn.gov.renrerio.jz.event;

import cn.gov.renrerio.jz.utils.NotificationCall;

import java.util.Observer;

import net.openmob.mobileimsdk.android.event.ChatBaseEvent;

/**
 * 基础事件监听者的实现类。<br>
 * 
 * 本类中主要处理以下事件的监听：<br>
 * 1) 通信框架本身连接IM服务器成功或连接失败的事件回调；<br>
 * 2) 与服务器的连接断开事件回调；<br>
 * 3) 登陆验证事件回调；
 */
public class ChatBaseEventImpl implements ChatBaseEvent {
	private static final String TAG = ChatBaseEventImpl.class.getSimpleName();

	/**
	 * 服务器连接断开后的回调事件。
	 * 
	 * @param dwErrorCode
	 *            连接断开的原因代码
	 */
	@Override
	public void onLinkCloseMessage(int dwErrorCode) {
		// Link-close events that arrive before setMainGUI are dropped; refreshMyid only logs
		// whether the SDK is still connected.
		if(this.mainGUI != null){
			mainGUI.refreshMyid();

	    	// 交给主GUI处理，其会重新发起登录
	    	this.mainGUI.showIMInfo_red("与IM服务器的连接已断开, 自动登陆/重连将启动! ("+dwErrorCode+")");
		}
	}
	
	/**
	 * 登录、连接服务器的结果回调通知。
	 *	
	 * @param dwErrorCode 0 表示登录成功，否则是出错代码
	 */
	@Override
	public void onLoginMessage(int dwErrorCode){
		//* 以下是登录验证MobileIMSDK Server的成功结果回调处理  
		if(dwErrorCode == 0)
		{
			if(this.mainGUI != null)
			{
				mainGUI.refreshMyid();
		    	this.mainGUI.showIMInfo_green("IM服务器登录/重连成功,dwErrorCode="+dwErrorCode);
			}
		}
		//* 以下是登录验证MobileIMSDK Server的失败结果回调处理	
		else
		{
			// 有观察者等待本次登录结果时，由它换下一个服务器重试，主GUI不再重复登录
			if(this.mainGUI != null && loginOkForLaunchObserver == null)
			{
				mainGUI.refreshMyid();
		    	this.mainGUI.showIMInfo_red("IM服务器登录/连接失败,code="+dwErrorCode);
			}
		}

		//* 以下代码是作为反馈机制配置使用

    	if(loginOkForLaunchObserver != null)
    	{
    		// The field is copied and cleared before update runs. On failure, the observer calls
    		// login, which registers a new observer here; clearing the field afterwards would
    		// throw that new observer away.
    		Observer observer = loginOkForLaunchObserver;
    		// ** 观察者只通知一次，之后释放引用
    		loginOkForLaunchObserver = null;

    		// 通知观察者：把登录结果传回给原先传进来的观察者对象
    		observer.update(null, dwErrorCode);
    	}
	}
	
	private Observer loginOkForLaunchObserver = null;
	/**
	 * Replaces any pending observer, and the one it replaces is never notified.
	 */
	public void setLoginOkForLaunchObserver(Observer loginOkForLaunchObserver)
	{
		this.loginOkForLaunchObserver = loginOkForLaunchObserver;
	}
	
	// 主GUI
	private NotificationCall mainGUI = null;
	/**
	 * Returns this so creation and setup can be chained.
	 */
	public ChatBaseEventImpl setMainGUI(NotificationCall mainGUI)
	{
		this.mainGUI = mainGUI;
		return this;
	}
}
