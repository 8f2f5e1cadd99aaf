package com.android.server.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Android 4.x device's package service, which lives in system_server: this
 * machine has none. It keeps the device's state in a folder, the Java system property device.root
 * (by default target/device), so that one run of the tool sees what the last one did:
 * data/app/PACKAGE.apk and data/data/PACKAGE/ for each installed package, and the package/class
 * lines of data/system/home-activities (the device's launchers, which a run writes as its input)
 * and data/system/preferred-activities. It reads no manifest: a package's name is its file's name
 * less ".apk". Outcomes reach the observers through asInterface(observer.asBinder()) on a binder
 * thread of the tool's process, after the call has returned, as on a device; the thread is a daemon,
 * so the process ends when the tool's main returns, as under app_process.
 */
public class PackageManagerService extends IPackageManager.Stub {

	private static final String HOME_ACTIVITIES = "data/system/home-activities";
	private static final String PREFERRED_ACTIVITIES = "data/system/preferred-activities";

	/** A file of the stand-in device, by its path below the device's folder. */
	private static File deviceFile(String path)
	{
		return new File(System.getProperty("device.root", "target/device"), path);
	}

	private static List<String> readLines(String path) throws RemoteException
	{
		File file = deviceFile(path);
		try
		{
			return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
					: new ArrayList<String>();
		}
		catch (IOException e)
		{
			throw new RemoteException(e.toString());
		}
	}

	/** Writes the lines after the file's own when append is set, else in its place. */
	public static void writeLines(String path, List<String> lines, boolean append) throws RemoteException
	{
		File file = deviceFile(path);
		OpenOption[] options = append
				? new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.APPEND }
				: new OpenOption[0];
		try
		{
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8, options);
		}
		catch (IOException e)
		{
			throw new RemoteException(e.toString());
		}
	}

	/** A call to an observer, which the binder makes on one of its threads. */
	private interface ObserverCall
	{
		void call() throws RemoteException;
	}

	private static void callOnBinderThread(final ObserverCall observerCall)
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					observerCall.call();
				}
				catch (RemoteException e)
				{
					// A one-way call's failure never reaches the service.
				}
			}
		}, "Binder_1");
		thread.setDaemon(true);
		thread.start();
	}

	private static void deleteTree(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				deleteTree(child);
		}
		file.delete();
	}

	public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags)
			throws RemoteException
	{
		return queryIntentActivities(intent, resolvedType, flags, 0);
	}

	/** The launchers of home-activities for a HOME intent; nothing for any other. */
	public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags,
			int userId) throws RemoteException
	{
		List<ResolveInfo> infos = new ArrayList<ResolveInfo>();
		// Only HOME intents get answers, and resolvedType, flags and userId are ignored, unlike
		// Android, which resolves any intent against installed packages.
		if (!intent.hasCategory(Intent.CATEGORY_HOME))
			return infos;

		for (String line : readLines(HOME_ACTIVITIES))
		{
			ComponentName component = ComponentName.unflattenFromString(line.trim());
			if (component == null)
				continue;

			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = component.getPackageName();
			info.activityInfo.name = component.getClassName();
			infos.add(info);
		}
		return infos;
	}

	public void clearPackagePreferredActivities(String packageName) throws RemoteException
	{
		List<String> kept = new ArrayList<String>();
		for (String line : readLines(PREFERRED_ACTIVITIES))
		{
			// Any caller may clear here, unlike Android, which checks the caller's permission.
			if (!line.startsWith(packageName + "/"))
				kept.add(line);
		}
		writeLines(PREFERRED_ACTIVITIES, kept, false);
	}

	public void addPreferredActivity(IntentFilter filter, int match, ComponentName[] set,
			ComponentName activity) throws RemoteException
	{
		addPreferredActivity(filter, match, set, activity, 0);
	}

	public void addPreferredActivity(IntentFilter filter, int match, ComponentName[] set,
			ComponentName activity, int userId) throws RemoteException
	{
		// Records only the activity; filter, match, set and userId are ignored, unlike Android,
		// which keeps the filter and set and checks the caller's permission.
		writeLines(PREFERRED_ACTIVITIES, Collections.singletonList(activity.flattenToString()), true);
	}

	public void installPackage(Uri packageURI, IPackageInstallObserver observer, int flags,
			String installerPackageName) throws RemoteException
	{
		File apk = new File(packageURI.getPath());
		// The name comes from the file name and the caller goes unchecked, unlike Android, which
		// reads the name from the apk's manifest and requires INSTALL_PACKAGES.
		final String packageName = apk.getName().replaceFirst("\\.apk$", "");
		File installed = deviceFile("data/app/" + packageName + ".apk");
		int bothLocations = PackageManager.INSTALL_EXTERNAL | PackageManager.INSTALL_INTERNAL;

		int status;
		if (!apk.isFile())
			status = PackageManager.INSTALL_FAILED_INVALID_URI;
		else if ((flags & bothLocations) == bothLocations)
			status = PackageManager.INSTALL_FAILED_INVALID_INSTALL_LOCATION;
		else if (installed.exists() && (flags & PackageManager.INSTALL_REPLACE_EXISTING) == 0)
			status = PackageManager.INSTALL_FAILED_ALREADY_EXISTS;
		else
		{
			try
			{
				installed.getParentFile().mkdirs();
				Files.copy(apk.toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				throw new RemoteException(e.toString());
			}
			deviceFile("data/data/" + packageName).mkdirs();
			status = PackageManager.INSTALL_SUCCEEDED;
		}

		final IPackageInstallObserver target = IPackageInstallObserver.Stub.asInterface(observer.asBinder());
		final int result = status;
		callOnBinderThread(new ObserverCall()
		{
			public void call() throws RemoteException
			{
				target.packageInstalled(packageName, result);
			}
		});
	}

	public void deletePackage(final String packageName, IPackageDeleteObserver observer, int flags)
			throws RemoteException
	{
		int status = PackageManager.DELETE_FAILED_INTERNAL_ERROR;
		// Any caller may delete here, unlike Android, which requires DELETE_PACKAGES.
		if (deviceFile("data/app/" + packageName + ".apk").delete())
		{
			if ((flags & PackageManager.DELETE_KEEP_DATA) == 0)
				deleteTree(deviceFile("data/data/" + packageName));
			status = PackageManager.DELETE_SUCCEEDED;
		}

		final IPackageDeleteObserver target = IPackageDeleteObserver.Stub.asInterface(observer.asBinder());
		final int result = status;
		callOnBinderThread(new ObserverCall()
		{
			public void call() throws RemoteException
			{
				target.packageDeleted(packageName, result);
			}
		});
	}
}
