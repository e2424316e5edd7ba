/*
 * Stand-in for the DCloud HTML5+ runtime's Application class (not served by any registry):
 * a plain Application that makes itself reachable through getInstance().
 */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
	private static DCloudApplication instance;

	public static DCloudApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
