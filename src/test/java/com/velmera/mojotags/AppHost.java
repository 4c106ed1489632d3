package com.velmera.mojotags;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

/**
 * The app's start in its host (host code, not a test: run by the README's start command with
 * JUnit's runner, the content server stand-in already listening). Robolectric is the device: it
 * creates the application named in the manifest, the launcher activity is built and resumed and
 * the main looper runs through the splash into the next screen, whose visible texts are printed
 * and whose picture is saved under target/. Each run is a new process; the device's storage
 * (the app's data folder) is kept in target/app-device from one run to the next.
 *  - run1FirstRun: a new install shows the intro; the user then signs up (Sign Up, Profile Save).
 *  - run2LaterRun: the splash (and the new intro pages the server sent, which the user
 *    continues from), then the main screen with its controls, once the start's INIT code has
 *    been looked up.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost
{
	private static final File DEVICE = new File("target/app-device");

	@Test
	public void run1FirstRun() throws Exception
	{
		DeleteTree(DEVICE.toPath());
		Application objApp = Device.Prepare();
		Activity objSplash = Launch();
		Device.RunUntil(() -> MainApplication._fInitDone, 15000);
		Device.RunFor(1000);
		Show("First run", objSplash, "target/app-first-run.png");

		// The user signs up: last intro page, Sign Up (permissions are granted), Profile's Save.
		ViewPager vpImages = (ViewPager)objSplash.findViewById(R.id.vpImages);
		vpImages.setCurrentItem(vpImages.getAdapter().getCount() - 1);
		objSplash.findViewById(R.id.btnSignUp).performClick();
		Activity objProfile = Device.StartNext(objSplash);
		ListView lvProfile = (ListView)objProfile.findViewById(R.id.lvProfile);
		ProfileActivityTest.RowView(lvProfile, 7, R.id.btnSubmit, Button.class).performClick();
		Device.RunFor(500);
		System.out.println("After Save: " + objProfile.getClass().getSimpleName() + " opened "
				+ Device.StartNext(objProfile).getClass().getSimpleName());
		Device.RunFor(500);
		CopyTree(new File(objApp.getApplicationInfo().dataDir).toPath(), DEVICE.toPath());
	}

	@Test
	public void run2LaterRun() throws Exception
	{
		// The device's storage as the first run left it, before the new process starts.
		CopyTree(DEVICE.toPath(), RuntimeEnvironment.getTempDirectory().createIfNotExists("com.velmera.mojotags-dataDir"));
		Device.Prepare();
		Activity objSplash = Launch();
		Button btnContinue = (Button)objSplash.findViewById(R.id.btnSignUp);
		Device.RunUntil(() -> objSplash.isFinishing() || btnContinue.getVisibility() == View.VISIBLE, 20000);
		Show("Later run, splash", objSplash, null);
		if (!objSplash.isFinishing())
		{																		// new intro pages: the user continues
			btnContinue.performClick();
			Device.RunFor(200);
		}
		Activity objNext = Device.StartNext(objSplash);
		if (objNext instanceof MainActivity)
		{
			Device.SurfaceReady(objNext);
			MainActivityHandler objHandler = (MainActivityHandler)((MainActivity)objNext).GetHandler();
			Device.RunUntil(() -> objHandler._taskLookup != null && objHandler._taskLookup.getStatus() == AsyncTask.Status.FINISHED, 10000);
		}
		Device.RunFor(500);
		Show("Later run", objNext, "target/app-later-run.png");
	}

	/** Builds and resumes the launcher activity of the package, as a device's launcher starts it. */
	private static Activity Launch() throws ClassNotFoundException
	{
		Application objApp = RuntimeEnvironment.getApplication();
		Intent objLaunch = objApp.getPackageManager().getLaunchIntentForPackage(objApp.getPackageName());
		Class<? extends Activity> cls = Class.forName(objLaunch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, objLaunch).setup().get();
	}

	private static void Show(String strRun, Activity objActivity, String strPNG) throws IOException
	{
		List<String> lstTexts = Device.VisibleTexts(objActivity);
		System.out.println(strRun + ": " + objActivity.getClass().getSimpleName() + " shows " + lstTexts);
		if (strPNG != null)
		{
			Device.SavePicture(objActivity, new File(strPNG));
			System.out.println(strRun + ": picture in " + strPNG);
		}
	}

	private static void CopyTree(Path pthFrom, Path pthTo) throws IOException
	{
		try (Stream<Path> stmPaths = Files.walk(pthFrom))
		{
			for (Path pth : (Iterable<Path>)stmPaths::iterator)
			{
				Path pthDest = pthTo.resolve(pthFrom.relativize(pth).toString());
				if (Files.isDirectory(pth))
					Files.createDirectories(pthDest);
				else
					Files.copy(pth, pthDest, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void DeleteTree(Path pth) throws IOException
	{
		if (!Files.exists(pth))
			return;
		try (Stream<Path> stmPaths = Files.walk(pth))
		{
			for (Path pthItem : (Iterable<Path>)stmPaths.sorted(java.util.Comparator.reverseOrder())::iterator)
				Files.delete(pthItem);
		}
	}
}
