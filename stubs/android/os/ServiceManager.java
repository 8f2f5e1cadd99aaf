package android.os;

/**
 * Stand-in for the Android 4.x device's service registry: android-all's own one needs a binder
 * driver and system_server, which this machine lacks. It holds no service yet and answers null.
 */
public class ServiceManager {

	public static IBinder getService(String name)
	{
		return null;
	}
}
