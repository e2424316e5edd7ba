/*
 * Finds out whether a fixed package is installed under a fixed label and, if so, can open the
 * system uninstall screen for it. Both checks look up the label through
 * getApplicationNameByPackageName, which returns an empty string when the package is absent.
 */
package cn.gov.renrerio.jz.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class DeletcApp {

	public void deleteApp(Context context) {
		String packageName = "com.jiazheng";
		String appName = getApplicationNameByPackageName(context, packageName);
		// A missing package gives an empty label, which fails this comparison, so no uninstall
		// screen opens.
		if (appName.equals("家政信用平台")) {
			context.startActivity(getUninstallAppIntent(packageName));
		}
	}

	public boolean isJiazhengExist(Context context) {
		String packageName = "com.jiazheng";
		String appName = getApplicationNameByPackageName(context, packageName);
		if (appName.equals("家政信用平台")) {
			return true;
		}
		return false;
	}
	public String getApplicationNameByPackageName(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		String applicationName = "";
		try {
			// When the package is not installed, NameNotFoundException is caught and the empty
			// default is returned, so callers never get null.
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// 未安装时返回空名称
		}
		return applicationName;

	}

	public Intent getUninstallAppIntent(String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE);
		// The "package:" URI names the app that ACTION_DELETE asks the user to remove.
		intent.setData(Uri.parse("package:" + packageName));
		// NEW_TASK is needed because the context passed to deleteApp may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
