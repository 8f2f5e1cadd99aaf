package android.content.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the Android 4.x device's hidden package-manager interface. No single framework
 * build has every form the tool calls (queryIntentActivities and addPreferredActivity with and
 * without a trailing user id), so this one holds exactly those members, in those forms.
 */
public interface IPackageManager extends IInterface {

	List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags)
			throws RemoteException;

	List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags,
			int userId) throws RemoteException;

	void clearPackagePreferredActivities(String packageName) throws RemoteException;

	void addPreferredActivity(IntentFilter filter, int match, ComponentName[] set,
			ComponentName activity) throws RemoteException;

	void addPreferredActivity(IntentFilter filter, int match, ComponentName[] set,
			ComponentName activity, int userId) throws RemoteException;

	void installPackage(Uri packageURI, IPackageInstallObserver observer, int flags,
			String installerPackageName) throws RemoteException;

	void deletePackage(String packageName, IPackageDeleteObserver observer, int flags)
			throws RemoteException;

	abstract class Stub extends Binder implements IPackageManager {

		private static final String DESCRIPTOR = "android.content.pm.IPackageManager";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IPackageManager asInterface(IBinder obj)
		{
			// A binder with no local interface gives null here, unlike Android's Stub, which wraps
			// it in a proxy.
			return obj == null ? null : (IPackageManager) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
