/*
 * Keeps a static count of started activities, raised in onActivityStarted and lowered in
 * onActivityStopped, so isBackground can tell from anywhere in the app whether no activity is
 * visible.
 */
package cn.gov.renrerio.jz;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.dcloud.application.DCloudApplication;

/**
 * 应用的Application：统计已启动（可见）的Activity数，用于判断应用是否在后台。
 */
public class JiazhengApplication extends DCloudApplication {
	// 已启动（onStart 之后、onStop 之前）的Activity数
	private static int startedCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				startedCount++;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedCount--;
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * 没有已启动的Activity时，应用在后台。
	 */
	public static boolean isBackground() {
		// For example, pressing home stops the last visible activity, the count reaches 0 and this
		// returns true. It is also true before onCreate registers the callbacks.
		return startedCount <= 0;
	}
}
