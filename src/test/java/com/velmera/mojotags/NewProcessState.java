package com.velmera.mojotags;

import android.os.AsyncTask;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Robolectric keeps the app's classes loaded from one test to the next, where a device starts a
 * new process. Before each test's application is created, the earlier test's background tasks
 * are let finish, then the static state of the app's classes and of the stand-in singletons is
 * set back to what a new process has: fields cleared, final collections and maps emptied.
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
		AwaitBackgroundTasks();
		for (String strClass : CLASSES)
		{
			try
			{
				Class<?> cls = Class.forName(strClass, false, getClass().getClassLoader());
				for (Field fld : cls.getDeclaredFields())
				{
					int iMods = fld.getModifiers();
					if (!Modifier.isStatic(iMods))
						continue;
					fld.setAccessible(true);
					if (Modifier.isFinal(iMods))
					{
						Object obj = fld.get(null);
						if (obj instanceof Collection || obj instanceof Map)
							synchronized (obj)				// the app's own lock on it
							{
								if (obj instanceof Collection)
									((Collection<?>)obj).clear();
								else
									((Map<?, ?>)obj).clear();
							}
						continue;
					}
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

	/**
	 * Waits until no AsyncTask of an earlier test runs (their executor is shared by every test), so
	 * that none of them changes this test's state. The pool must stay idle over one poll: a task
	 * that hands on to the next one queued behind it leaves it idle for a moment.
	 */
	private static void AwaitBackgroundTasks()
	{
		ThreadPoolExecutor objPool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
		long lEnd = System.currentTimeMillis() + 60000;
		long lCompleted = -1;
		while (objPool.getActiveCount() > 0 || objPool.getCompletedTaskCount() != lCompleted)
		{
			lCompleted = objPool.getCompletedTaskCount();
			if (System.currentTimeMillis() > lEnd)
				throw new IllegalStateException("An earlier test's background tasks still run");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
		}
	}
}
