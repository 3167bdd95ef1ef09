package util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Calls methods by reflection (e.g. protected ones of library classes).
 */
public abstract class ReflectUtils
{
	/**
	 * Calls clazz's method name(paramTypes) on target with args.
	 *
	 * @param accessible true to call it even when it is not public
	 * @return the method's result, or null when the call failed (logged)
	 */
	public static Object invokeMethod(Class clazz, Object target, String name, Class[] paramTypes,
			Object[] args, boolean accessible)
	{
		// Every failure ends here, including an exception thrown by the called method itself, so a
		// null result cannot be told apart from a method that returned null.
		try
		{
			// a public override on the object's own class needs no access change
			Method pub = target == null ? null : publicMethod(target.getClass(), name, paramTypes);
			if (pub != null)
				return pub.invoke(target, args);
			// getDeclaredMethod searches only clazz itself, not its superclasses, but it also
			// finds non-public methods.
			Method m = clazz.getDeclaredMethod(name, paramTypes);
			if (accessible)
				m.setAccessible(true);
			return m.invoke(target, args);
		}
		catch (Exception e)
		{
			Log.w("ReflectUtils", "invoke " + name + " failed", e);
			return null;
		}
	}

	private static Method publicMethod(Class c, String name, Class[] paramTypes)
	{
		try
		{
			// getMethod finds only public methods, inherited ones included; none gives null.
			return c.getMethod(name, paramTypes);
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
	}
}
