/*
 * Stand-in for the MobileIMSDK Android client's configuration (not served by any registry):
 * the IM server's address, set by NotificationCall before each login.
 */
package net.openmob.mobileimsdk.android.conf;

public class ConfigEntity {
	/** IM服务器地址（IP或主机名） */
	public static String serverIP;
	/** IM服务器UDP端口 */
	public static int serverUDPPort;
}
