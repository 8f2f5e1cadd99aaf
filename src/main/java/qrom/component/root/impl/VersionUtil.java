/*
 * Compares the running SDK level with Jelly Bean (API 16) and Jelly Bean MR1 (API 17); both checks
 * are inclusive, so an API 17 device passes both.
 */
package qrom.component.root.impl;

import android.os.Build;

/**
 * Tells which platform generation the device runs, so that callers pick the form of a hidden
 * package-manager call that it has.
 */
public class VersionUtil {

	public static boolean hasJellyBean()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasJellyBeanMr1()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
}
