/*
 * Looks up a system service binder by name through PackageUtils.invokeStaticMethod on
 * android.os.ServiceManager; any exception, including a ClassCastException when the result is not
 * an IBinder, is printed and yields null.
 */
package qrom.component.root.impl;

import android.content.pm.PackageUtils;
import android.os.IBinder;

/**
 * Reaches the platform's hidden android.os.ServiceManager by reflection, the way runKill reaches
 * ActivityManagerNative.
 */
public class ServiceManager {

	/**
	 * Returns null when the service is not there or can't be reached.
	 */
	public static IBinder getService(String name)
	{
		try
		{
			return (IBinder) PackageUtils.invokeStaticMethod("android.os.ServiceManager",
					"getService", new Object[] { name });
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
