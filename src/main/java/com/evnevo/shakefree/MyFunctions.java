package com.evnevo.shakefree;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Helpers shared by the screens and services.
 */
public class MyFunctions {

	/**
	 * Is the named service of this package running?
	 * @param cnt
	 * @param serviceName class name of the service, without the package
	 * @return boolean
	 */
	public static boolean isServiceRunning(Context cnt, String serviceName) {
		ActivityManager manager = (ActivityManager) cnt.getSystemService(Context.ACTIVITY_SERVICE);
		String pckg = ShakeToAnswerActivity.class.getPackage().getName();
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(750)) {
			if (service.process.equals(pckg)
					&& service.service.getClassName().equals(pckg + "." + serviceName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns its argument as given: the hex strings handed to it stay encoded, and nothing here
	 * decodes them.
	 */
	public static String convert(String hex) {
		return hex;
	}
}
