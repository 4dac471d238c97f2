/*
 * Reads an Android system property by name through the hidden SystemProperties.get method and
 * returns null if the reflection or the call fails.
 */
package com.ralnoro.iwawahome2.utils;

import java.lang.reflect.Method;

public final class SystemPropertyReader {
	private static Method getPropertyMethod = null;

	public static String getSystemProperty(String name)
	{
		String value = null;
		try
		{
			Class<?> c = Class.forName("android.os.SystemProperties");
			// The Method is looked up once and reused on later calls.
			if (getPropertyMethod == null) {
				getPropertyMethod = c.getMethod("get", String.class);
			}
			value = (String)getPropertyMethod.invoke(c, name);
		}
		catch (Exception e)
		{
		}
		return value;
	}
}
