/*
 * Opens the settings screen and changes each row. The tests check that saving stores the edits
 * except a bauble life under four, and that cancelling leaves the live and the stored MojoSettings
 * unchanged. RowView and StoredSettings come from ProfileActivityTest: row positions count from
 * the list's first visible row, and stored values are read by a freshly built MojoSettings.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	private SettingsActivity _objSettingsAct;
	private ListView _lvSettings;

	private <T> T Row(int iPosition, int iViewID, Class<T> cls)
	{
		return ProfileActivityTest.RowView(_lvSettings, iPosition, iViewID, cls);
	}

	private static void Tap(ToggleSwitch swOption)
	{
		// The switch is tapped with touch events: a down and an up 50 ms apart at point (5, 5)
		// inside the view.
		long lNow = SystemClock.uptimeMillis();
		swOption.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 5, 5, 0));
		swOption.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Opens Settings (as the main menu does) and changes every row; bauble life 12, then 3. */
	private void OpenAndEdit()
	{
		_objSettingsAct = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		_lvSettings = (ListView)_objSettingsAct.findViewById(R.id.lvSettings);
		// Rows 1 and 2 are switches tapped once each; the save test expects both chime and audio
		// off, from the on state that cancel keeps.
		Tap(Row(1, R.id.swOption, ToggleSwitch.class));
		Tap(Row(2, R.id.swOption, ToggleSwitch.class));
		Row(3, R.id.spnData, Spinner.class).setSelection(0);
		Row(4, R.id.spnData, Spinner.class).setSelection(1);
		// Worked case: 12 is typed, then replaced by 3. The save test expects 12 stored, so the 3
		// under four is dropped and the last value accepted stays.
		EditText edtBauble = Row(5, R.id.edtData, EditText.class);
		edtBauble.setText("12");
		edtBauble.setText("3");
		// Lets the edits' posted work run before a button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void saveStoresTheSettingsIgnoringABaubleLifeUnderFour() throws Exception
	{
		OpenAndEdit();
		// Row 6 holds the save button.
		Row(6, R.id.btnSubmit, Button.class).performClick();
		assertTrue(_objSettingsAct.isFinishing());

		MojoSettings objStored = ProfileActivityTest.StoredSettings();
		assertFalse(objStored._fChime);
		assertFalse(objStored._fDoAudio);
		assertEquals(0, objStored._iFocusMode);
		assertEquals(1, objStored._iBeaconOpt);
		// 12 is stored, not the later 3.
		assertEquals(12, objStored._iBaubleLife);
	}

	@Test
	public void cancelDropsTheEdits() throws Exception
	{
		OpenAndEdit();
		((Button)_objSettingsAct.findViewById(R.id.btnCancel)).performClick();
		// Cancel finishes the screen just as save does.
		assertTrue(_objSettingsAct.isFinishing());

		MojoSettings objLive = MojoSettings.GetInstance();
		MojoSettings objStored = ProfileActivityTest.StoredSettings();
		// Both the GetInstance object and one freshly read from storage must hold the values from
		// before the edits: chime and audio on, focus mode 2, beacon option 2, bauble life 7.
		for (MojoSettings objSettings : new MojoSettings[] { objLive, objStored })
		{
			assertTrue(objSettings._fChime);
			assertTrue(objSettings._fDoAudio);
			assertEquals(2, objSettings._iFocusMode);
			assertEquals(2, objSettings._iBeaconOpt);
			assertEquals(7, objSettings._iBaubleLife);
		}

		// Opened again, the screen starts from the stored settings, not the dropped edits.
		SettingsActivity objAgain = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView lvAgain = (ListView)objAgain.findViewById(R.id.lvSettings);
		// Row 5 shows the stored 7 and row 3's spinner sits at 2, not the dropped 3 and 0.
		assertEquals("7", ProfileActivityTest.RowView(lvAgain, 5, R.id.edtData, EditText.class).getText().toString());
		assertEquals(2, ProfileActivityTest.RowView(lvAgain, 3, R.id.spnData, Spinner.class).getSelectedItemPosition());
	}
}
