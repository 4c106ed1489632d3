/*
 * Robolectric tests of the launcher's first screen: the intro pager with its page dots and sign-up
 * button, the permission request sign-up makes, the hand-off to the profile screen, and that
 * leaving the screen stops its delayed work. Launch starts whatever activity the package manager's
 * launch intent names, so the first test also checks that the manifest points the launcher at
 * SplashActivity.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
	/** Starts the activity the launcher starts for this package. */
	static Activity Launch()
	{
		Context objCtx = RuntimeEnvironment.getApplication();
		Intent objLaunch = objCtx.getPackageManager().getLaunchIntentForPackage(objCtx.getPackageName());
		try
		{
			// The launch intent's component names the launcher activity; it is loaded by class
			// name and taken through its full start-up with setup.
			Class<? extends Activity> cls = Class.forName(objLaunch.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, objLaunch).setup().get();
		}
		catch (ClassNotFoundException e)
		{
			// A launcher class that cannot be loaded fails the test instead of surfacing as a
			// checked error.
			throw new AssertionError(e);
		}
	}

	@Test
	public void firstRunShowsIntroThenSignUpAsksPermissionsAndOpensProfile()
	{
		Activity objSplash = Launch();
		assertTrue(objSplash instanceof SplashActivity);

		ViewPager vpImages = (ViewPager)objSplash.findViewById(R.id.vpImages);
		LinearLayout llDots = (LinearLayout)objSplash.findViewById(R.id.llPageIndicator);
		Button btnSignUp = (Button)objSplash.findViewById(R.id.btnSignUp);
		// The first run shows five intro pages.
		assertEquals(5, vpImages.getAdapter().getCount());
		// A later run's adapter of two pages leaves this one's count as it is.
		MojoSettings.GetInstance().SetIntroPageVersion(3, "", false);
		new ImagePagerAdapter(objSplash, false);
		assertEquals(5, vpImages.getAdapter().getCount());
		// One dot per page, and the sign-up button stays hidden until the last page.
		assertEquals(5, llDots.getChildCount());
		assertEquals(View.VISIBLE, llDots.getVisibility());
		assertEquals(View.INVISIBLE, btnSignUp.getVisibility());

		// Index 4 is the last of the five pages.
		vpImages.setCurrentItem(4);
		assertEquals(View.VISIBLE, btnSignUp.getVisibility());

		btnSignUp.performClick();
		ShadowActivity objShadow = shadowOf(objSplash);
		ShadowActivity.PermissionsRequest objReq = objShadow.getLastRequestedPermission();
		// containsAll, so the request may ask for more than these three permissions.
		assertTrue(Arrays.asList(objReq.requestedPermissions).containsAll(Arrays.asList(
				Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)));

		// Grants every permission that was asked for, answering with the request's own code and
		// order.
		int[] aiGrants = new int[objReq.requestedPermissions.length];
		Arrays.fill(aiGrants, PackageManager.PERMISSION_GRANTED);
		objSplash.onRequestPermissionsResult(objReq.requestCode, objReq.requestedPermissions, aiGrants);

		Intent objNext = objShadow.getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), objNext.getComponent().getClassName());
		// The default is true, so a missing extra fails the check instead of passing on the
		// default.
		assertFalse(objNext.getBooleanExtra("FromMainActivity", true));
		assertTrue(objSplash.isFinishing());

		// Opened from the splash screen rather than from the main screen, the profile hides its
		// cancel button.
		Activity objProfile = Robolectric.buildActivity(ProfileActivity.class, objNext).setup().get();
		assertEquals(View.GONE, objProfile.findViewById(R.id.btnCancel).getVisibility());
	}

	/** Left with Back, the intro's pager timer and a later run's startup poll do nothing more. */
	@Test
	public void splashLeftWithBackStopsItsTimers()
	{
		// First run, so this activity shows the intro and its page timer.
		ActivityController<SplashActivity> ctlIntro = Robolectric.buildActivity(SplashActivity.class).setup();
		ViewPager vpImages = (ViewPager)ctlIntro.get().findViewById(R.id.vpImages);
		// Destroyed before any of its timers fire.
		ctlIntro.pause().stop().destroy();
		// With the first run cleared, the next SplashActivity takes the later-run path.
		MojoSettings.GetInstance()._fFirstRun = false;
		ActivityController<SplashActivity> ctlSplash = Robolectric.buildActivity(SplashActivity.class).setup();
		ctlSplash.pause().stop().destroy();

		// Advances the main looper's clock by 20 seconds and runs every message due by then; a
		// timer still posted would move the pager or start an activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(0, vpImages.getCurrentItem());
		assertNull(shadowOf(ctlSplash.get()).getNextStartedActivity());
	}
}
