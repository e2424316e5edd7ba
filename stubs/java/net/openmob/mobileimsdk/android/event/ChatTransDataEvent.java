/*
 * Stand-in for the MobileIMSDK Android client's data listener (not served by any registry).
 * Called on the main thread by ClientCoreSDK.
 */
package net.openmob.mobileimsdk.android.event;

public interface ChatTransDataEvent {
	/** 收到服务器发来的消息，typeu 为消息类型（-999 要求释放连接） */
	void onTransBuffer(String from, String to, String dataContent, int typeu);

	/** 服务器反馈的错误（301：会话已失效） */
	void onErrorResponse(int errorCode, String errorMsg);
}
