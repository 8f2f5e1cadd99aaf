package android.os;

import com.android.server.pm.PackageManagerService;

/**
 * Stand-in for the Android 4.x device's service registry: android-all's own one needs a binder
 * driver and system_server, which this machine lacks. It holds the stand-in package service
 * under "package" and answers null for any other name.
 */
public class ServiceManager {

	public static IBinder getService(String name)
	{
		// Only package resolves here; a device also registers activity.
		return "package".equals(name) ? new PackageManagerService() : null;
	}
}
