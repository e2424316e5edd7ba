/*
 * Stand-in for the MobileIMSDK Android client's delivery (QoS) listener (not served by any registry).
 * Called on the main thread by ClientCoreSDK for messages sent with LocalUDPDataSender.SendCommonDataAsync.
 */
package net.openmob.mobileimsdk.android.event;

public interface MessageQoSEvent {
	/** 服务器未在应答时限内确认收到该消息 */
	void onMessageLost(String fingerPrint);

	/** 服务器已确认收到该消息 */
	void onMessageReceived(String fingerPrint);
}
