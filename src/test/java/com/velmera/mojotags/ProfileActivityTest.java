/*
 * Fills in the profile screen as it opens after the splash screen, saves it, and checks that
 * MainActivity is started and that the values reach storage. RowView and StoredSettings are also
 * used by SettingsActivityTest. One finds a control inside a list row; the other builds a new
 * MojoSettings through its Context constructor, so values come from storage rather than the live
 * instance.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest
{
	/** The row view the list shows for an adapter position. */
	static <T> T RowView(ListView lv, int iPosition, int iViewID, Class<T> cls)
	{
		// getChildAt counts only rows on screen, so the adapter position is shifted by the first
		// visible one. A row scrolled out of view gives null, and the findViewById call then
		// fails.
		return cls.cast(lv.getChildAt(iPosition - lv.getFirstVisiblePosition()).findViewById(iViewID));
	}

	/** Settings as the next process start reads them from storage. */
	static MojoSettings StoredSettings() throws Exception
	{
		// Reached by reflection, this gives an instance apart from the one GetInstance returns.
		Constructor<MojoSettings> ctor = MojoSettings.class.getDeclaredConstructor(Context.class);
		ctor.setAccessible(true);
		return ctor.newInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void saveStoresTheProfileAndOpensMain() throws Exception
	{
		Intent objIntent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		objIntent.putExtra("FromMainActivity", false);						// as the splash screen opens it
		ProfileActivity objProfile = Robolectric.buildActivity(ProfileActivity.class, objIntent).setup().get();
		ListView lvProfile = (ListView)objProfile.findViewById(R.id.lvProfile);

		RowView(lvProfile, 1, R.id.edtData, EditText.class).setText("ann@example.com");
		RowView(lvProfile, 2, R.id.edtData, EditText.class).setText("10115");
		RowView(lvProfile, 3, R.id.edtData, EditText.class).setText("5550100");
		// Position 85 is checked below as birth year 1985; gender and language are checked as the
		// selected positions 1 and 2.
		RowView(lvProfile, 4, R.id.spnData, Spinner.class).setSelection(85);
		RowView(lvProfile, 5, R.id.spnData, Spinner.class).setSelection(1);
		RowView(lvProfile, 6, R.id.spnData, Spinner.class).setSelection(2);
		// Runs what the edits posted to the main looper before the save button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		// Row 7 holds the save button.
		RowView(lvProfile, 7, R.id.btnSubmit, Button.class).performClick();

		Intent objNext = shadowOf(objProfile).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), objNext.getComponent().getClassName());
		// Saving also finishes the profile screen.
		assertTrue(objProfile.isFinishing());

		MojoSettings objStored = StoredSettings();
		// The save clears the first-run flag in storage.
		assertFalse(objStored._fFirstRun);
		assertEquals("ann@example.com", objStored._strEMail);
		assertEquals("10115", objStored._strZipCode);
		assertEquals("5550100", objStored._strPhone);
		assertEquals(1985, objStored._iBirthYear);
		assertEquals(1, objStored._iGender);
		assertEquals(2, objStored._iLanguage);
	}
}
