package android.os;

/**
 * Stand-in for the Android 4.x device's system properties: this machine has no property service,
 * so they are read from Java system properties. The stand-in device is Android 4.2
 * (ro.build.version.sdk 17) unless -Dro.build.version.sdk=N says otherwise. Only the members that
 * android-all's Build calls.
 */
public class SystemProperties {

	public static String get(String key)
	{
		return get(key, "");
	}

	public static String get(String key, String def)
	{
		// An unset sdk reads as 17, where Android reads the device's build property.
		String value = System.getProperty(key, "ro.build.version.sdk".equals(key) ? "17" : def);
		return value.isEmpty() ? def : value;
	}

	public static int getInt(String key, int def)
	{
		try
		{
			return Integer.parseInt(get(key));
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}
}
