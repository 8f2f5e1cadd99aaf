/*
 * Static helpers for the command worker. createIntent builds a query Intent from an action,
 * categories, a data URI string and a MIME type. queryComponents asks a package manager binder for
 * the activities that match by default and turns them into component names. The two reflection
 * helpers look up a public method from the runtime classes of its arguments and call it, so
 * callers can reach framework methods whose signature differs between platform levels.
 */
package android.content.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import qrom.component.root.impl.VersionUtil;

public class PackageUtils {

	public static Intent createIntent(String action, String[] categorys, String scheme, String type)
	{
		Intent intent = new Intent(action);
		if(categorys != null && categorys.length > 0)
		{
			for(String category : categorys)
				intent.addCategory(category);
		}

		if(scheme != null)
			intent.setData(Uri.parse(scheme));

		if(type != null)
			intent.setType(type);

		return intent;
	}

	/**
	 * Returns null rather than an empty array when nothing matches. A RemoteException from the
	 * query is printed and also yields null, since the list is still empty at that point.
	 */
	public static ComponentName[] queryComponents(IPackageManager pm, Intent intent)
	{
		List<ComponentName> list = new ArrayList<ComponentName>();
		
		try
		{
			List<ResolveInfo> infos = null;

			// Before Jelly Bean queryIntentActivities takes three arguments; later versions add a
			// trailing user id, passed here as the owner, user 0.
			if(!VersionUtil.hasJellyBean())
			{
				infos = pm.queryIntentActivities(intent, intent.getType(),
						PackageManager.MATCH_DEFAULT_ONLY);
			}
			else
			{
				 infos = pm.queryIntentActivities(intent, intent.getType(),
						 PackageManager.MATCH_DEFAULT_ONLY, UserHandle.USER_OWNER);
			}

			 if(infos != null && infos.size() > 0)
			 {
			     for (ResolveInfo info : infos)
			     {
			     	// Entries without activity info, package name or class name are dropped, so
			     	// every returned component carries both names.
			     	if (info == null ||
			     			info.activityInfo == null ||
			     			TextUtils.isEmpty(info.activityInfo.packageName) ||
			     			TextUtils.isEmpty(info.activityInfo.name))
			     		continue;

			     	list.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			    	}
			 }
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}

		return (list.size() == 0 ? null : list.toArray(new ComponentName[0]));
	}

	/**
	 * Parameter types come from each argument's runtime class and must match the declared public
	 * method exactly, so a boxed Integer looks for an Integer parameter, not int. With null args a
	 * no-argument method is looked up and invoked.
	 */
	public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws Exception
	{
		Class<?> clz = Class.forName(className);

		Class[] types = null;
		if (args != null)
		{
			types = new Class[args.length];
			for (int i = 0, j = types.length; i < j; i++)
				types[i] = args[i].getClass();
		}

		// getMethod finds only public methods, inherited ones included. A NoSuchMethodException or
		// a failure inside the call propagates to the caller.
		Method method = clz.getMethod(methodName, types);

		return method.invoke(null, args);
	}

	/**
	 * Integer arguments are matched against primitive int parameters.
	 */
	public static Object invokeMethod(Object o, String methodName, Object[] args) throws Exception
	{
		Class<?> clz = o.getClass();

		Class[] types = null;
		if (args != null)
		{
			types = new Class[args.length];
			for (int i = 0, j = types.length; i < j; i++)
			{
				// Other wrappers such as Long stay boxed, so only int parameters get this mapping.
				if(Integer.class.isInstance(args[i]))
					types[i] = int.class;
				else
					types[i] = args[i].getClass();
			}
		}

		Method method = clz.getMethod(methodName, types);
		return method.invoke(o, args);
	}
}
