/*
 * Robolectric tests of two app helpers: DeletcApp must act only when the package "com.jiazheng" is
 * installed, and the application's background flag must follow the lifecycle of WXEntryActivity.
 */
package cn.gov.renrerio.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import cn.gov.renrerio.jz.utils.DeletcApp;
import cn.gov.renrerio.jz.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** DeletcApp and WXEntryActivity, as the DCloud pages call them. */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {

	@Test
	public void deletcAppUninstallsOnlyTheOldApp() {
		Application app = RuntimeEnvironment.getApplication();
		DeletcApp deletcApp = new DeletcApp();
		// With the package absent, the check is false and deleteApp starts nothing.
		assertFalse(deletcApp.isJiazhengExist(app));
		deletcApp.deleteApp(app);
		assertNull(shadowOf(app).getNextStartedActivity());

		PackageInfo old = new PackageInfo();
		old.packageName = "com.jiazheng";
		old.applicationInfo = new ApplicationInfo();
		old.applicationInfo.packageName = old.packageName;
		old.applicationInfo.nonLocalizedLabel = "家政信用平台";
		// Registers the package in the shadow package manager, so the same calls now see it as
		// installed.
		shadowOf(app.getPackageManager()).installPackage(old);
		assertTrue(deletcApp.isJiazhengExist(app));
		deletcApp.deleteApp(app);
		// deleteApp must start the system uninstall screen for exactly that package.
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.jiazheng", uninstall.getDataString());
	}

	@Test
	public void wxEntryActivityOpensAndCountsAsForeground() {
		// No activity has started yet, so the app counts as being in the background.
		assertTrue(JiazhengApplication.isBackground());
		ActivityController<WXEntryActivity> page = Robolectric.buildActivity(WXEntryActivity.class).setup();
		// setup() drives create, start and resume; the page must stay open rather than finish
		// itself.
		assertFalse(page.get().isFinishing());
		assertFalse(JiazhengApplication.isBackground());
		// Stopping and destroying the only activity must set the flag back.
		page.pause().stop().destroy();
		assertTrue(JiazhengApplication.isBackground());
	}
}
