/*
 * Stand-in for the MobileIMSDK Android client's delivery (QoS) listener (not served by any registry).
 * IMClientManager registers one with ClientCoreSDK; this stand-in sends no delivery receipts, so it has no members.
 */
package net.openmob.mobileimsdk.android.event;

public interface MessageQoSEvent {
}
