package com.velmera.mojotags;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps the app's classes loaded from one test to the next, where a device starts a
 * new process. Before each test's application is created, the static state of the app's classes
 * and of the stand-in singletons is set back to what a new process has (static finals excepted).
 */
public class NewProcessState implements TestEnvironmentLifecyclePlugin
{
	private static final String[] CLASSES = {
		"com.velmera.mojotags.MojoSettings", "com.velmera.mojotags.MainApplication",
		"com.velmera.mojotags.SplashActivity", "com.velmera.mojotags.ImagePagerAdapter",
		"com.velmera.mojotags.ProfileActivity", "com.velmera.mojotags.SettingsActivity",
		"com.velmera.mojotags.MainActivity", "com.velmera.mojotags.MainActivityHandler",
		"com.velmera.mojotags.CameraPreview", "com.talbemex.dms.DMSManager",
		"com.google.android.gms.iid.InstanceID", "com.facebook.FacebookSdk"
	};

	@Override
	public void onSetupApplicationState()
	{
		for (String strClass : CLASSES)
		{
			try
			{
				Class<?> cls = Class.forName(strClass, false, getClass().getClassLoader());
				for (Field fld : cls.getDeclaredFields())
				{
					int iMods = fld.getModifiers();
					if (!Modifier.isStatic(iMods) || Modifier.isFinal(iMods))
						continue;
					fld.setAccessible(true);
					Class<?> clsType = fld.getType();
					if (!clsType.isPrimitive())
						fld.set(null, null);
					else if (clsType == boolean.class)
						fld.setBoolean(null, false);
					else if (clsType == long.class)
						fld.setLong(null, 0L);
					else if (clsType == float.class)
						fld.setFloat(null, 0f);
					else if (clsType == int.class)
						fld.setInt(null, 0);
				}
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("Cannot reset " + strClass, e);
			}
		}
	}
}
