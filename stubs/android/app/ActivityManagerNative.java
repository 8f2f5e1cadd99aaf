package android.app;

import android.os.RemoteException;

import com.android.server.pm.PackageManagerService;

import java.util.Collections;

/**
 * Stand-in for the Android 4.x device's activity service: android-all's own one needs
 * system_server, which this machine lacks. getDefault answers this stand-in activity manager,
 * which offers forceStopPackage in its Android 4.2 form only and records each stop as a line of
 * data/system/stopped-packages in the stand-in device's folder (see PackageManagerService).
 */
public class ActivityManagerNative {

	public static ActivityManagerNative getDefault()
	{
		return new ActivityManagerNative();
	}

	public void forceStopPackage(String packageName, int userId) throws RemoteException
	{
		// Only appends the name to a file, unlike Android, which ends the package's processes.
		PackageManagerService.writeLines("data/system/stopped-packages",
				Collections.singletonList(packageName), true);
	}
}
