/*
 * Stand-in for the MobileIMSDK Android client's base event listener (not served by any registry).
 * Called on the main thread by ClientCoreSDK.
 */
package net.openmob.mobileimsdk.android.event;

public interface ChatBaseEvent {
	/** 登录结果：0 成功，否则出错代码 */
	void onLoginMessage(int dwErrorCode);

	/** 与服务器的连接断开 */
	void onLinkCloseMessage(int dwErrorCode);
}
