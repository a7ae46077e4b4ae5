/*
 * Answers questions about other packages through PackageManager and ActivityManager: whether a
 * package is present, whether it owns a running task, what its uid is, and whether a service with
 * a given uid runs. isServiceRunning takes a uid rather than a package name, so callers normally
 * get it from getUid first.
 */
package com.ralderia.misc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ralderia.app.util.LogUtil;

import java.util.List;

public class AppStatus {

	/**
	 * Returns false at once for a null or empty name. Because of the GET_UNINSTALLED_PACKAGES
	 * flag, a package that was removed but kept its data can still count as installed.
	 */
	public static boolean isInstalled(Context currentActivity, String pkgName) {
		boolean rc = false;
		boolean isPkgFound = false;
		if (pkgName == null || "".equals(pkgName)) {
			return false;
		}
		PackageManager pkgM = null;
		pkgM = currentActivity.getPackageManager();
		try {
			pkgM.getApplicationInfo(pkgName,
					PackageManager.GET_UNINSTALLED_PACKAGES); // 8192
			isPkgFound = true;
		} catch (PackageManager.NameNotFoundException nf) {
			isPkgFound = false;

		}
		rc = isPkgFound;
		return rc;
	}

	/**
	 * Checks at most 100 running tasks and matches only the package of each task's base activity.
	 */
	public static boolean isTaskRunning(Context currentActivity, String pkgName) {
		ActivityManager am = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);
		if (taskList.size() > 0) {
			for (ActivityManager.RunningTaskInfo ti : taskList) {
				if ((ti.baseActivity.getPackageName().equals(pkgName))) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Returns -1 when the package is unknown or any exception occurs, after logging the message.
	 */
	public static int getUid(Context currentActivity, String pkgName) {
		try {
			ApplicationInfo ai = currentActivity.getPackageManager().getApplicationInfo(pkgName, 0);
			if (ai != null) {
				return ai.uid;
			} else {
				return -1;
			}
		} catch (Exception e) {
			LogUtil.log("Exception","报错啦1！！！"+e.getMessage());
			return -1;
		}
	}

	/**
	 * Checks up to 200 running services and compares uids, so any service of the app that owns
	 * that uid counts as a match.
	 */
	public static boolean isServiceRunning(Context currentActivity, int id) {

		ActivityManager am = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> taskList = am.getRunningServices(200);

		if (taskList.size() > 0) {

			for (ActivityManager.RunningServiceInfo ti : taskList) {
				if ((id == ti.uid)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
}
