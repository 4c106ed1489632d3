/*
 * Opens MainActivity through Device in each test and closes it afterwards. The tests check that
 * each menu entry starts its screen, that the start prunes the image folder, that the flash button
 * switches the torch, and that ads codes change the ads setting without a lookup or history entry.
 * The torch check reads HostCamera, which records the camera whose preview runs and adds the torch
 * to its supported flash modes.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.Menu;
import android.widget.PopupMenu;

import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The main screen's own controls: the menu (popup and long press), the torch, the ads codes. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	@After
	public void CloseMain()
	{
		Device.CloseMain();
	}

	@Test
	public void menuItemsOpenTheirScreens()
	{
		MainActivity objMain = Device.StartMain(null);
		// The two arrays pair by index: each menu id with the screen class it must start.
		int[] aiItems = { R.id.action_settings, R.id.action_profile, R.id.action_history, R.id.action_about, R.id.action_help };
		Class<?>[] aclsScreens = { SettingsActivity.class, ProfileActivity.class, HistoryList.class, AboutActivity.class, HelpActivity.class };

		for (int iIdx = 0; iIdx < aiItems.length; iIdx++)
		{
			// The menu button is clicked again each round and the newest popup is read, so each
			// item is tried on a popup of its own.
			objMain.findViewById(R.id.btnMenu).performClick();
			PopupMenu objPopup = ShadowPopupMenu.getLatestPopupMenu();
			assertTrue(objPopup.getMenu().performIdentifierAction(aiItems[iIdx], 0));
			// getNextStartedActivity takes the intent off Robolectric's queue, so each round sees
			// only the intent its own item started.
			assertEquals(aclsScreens[iIdx].getName(), shadowOf(objMain).getNextStartedActivity().getComponent().getClassName());
		}
		// The long press's context menu: the same items, handed to the same handler.
		Menu objContext = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		assertTrue(objMain.onContextItemSelected(objContext.findItem(R.id.action_about)));
		assertEquals(AboutActivity.class.getName(), shadowOf(objMain).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void imagePruneStopsAtTheCollectedUnderscoreNames() throws Exception
	{
		// 36 entries with the bundled three: 6 too many, but only two names hold "_".
		for (int iIdx = 0; iIdx < 31; iIdx++)
			new File(MainApplication._filImgPath, "Icon" + iIdx + ".png").createNewFile();
		// Worked count: 31 Icon files, these two and the bundled three make 36. The assertions
		// expect both underscore names deleted while Icon0 survives, even though four entries
		// remain over the limit.
		File filOld = new File(MainApplication._filImgPath, "item_1.png"), filNew = new File(MainApplication._filImgPath, "item_2.png");
		filOld.createNewFile();
		filNew.createNewFile();

		// The prune runs during the main screen's start, so the files are created first.
		Device.StartMain(null);
		assertFalse(filOld.exists());
		assertFalse(filNew.exists());
		assertTrue(new File(MainApplication._filImgPath, "Icon0.png").exists());
	}

	@Test
	public void flashButtonTogglesTheTorch()
	{
		MainActivity objMain = Device.StartMain(null);
		objMain.findViewById(R.id.btnFlashOnOff).performClick();
		// Reads the flash mode from the camera whose startPreview ran last, as HostCamera records
		// it.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, HostCamera._objPreviewing.getParameters().getFlashMode());
		objMain.findViewById(R.id.btnFlashOnOff).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, HostCamera._objPreviewing.getParameters().getFlashMode());
	}

	@Test
	public void adsCodesSwitchTheAdsSettingAndLookNothingUp() throws Exception
	{
		MainActivity objMain = Device.StartMain(null);
		MojoSettings objSettings = MojoSettings.GetInstance();
		MainActivityHandler objHandler = (MainActivityHandler)objMain.GetHandler();

		// Each ads code is a QR frame handed to the running preview, and RunUntil allows five
		// seconds for each switch.
		HostCamera.Show(Device.CodeFrame("_mojo_adson", BarcodeFormat.QR_CODE));
		assertTrue(Device.RunUntil(() -> objSettings._fAdsOn, 5000));
		HostCamera.Show(Device.CodeFrame("_mojo_adsoff", BarcodeFormat.QR_CODE));
		assertTrue(Device.RunUntil(() -> !objSettings._fAdsOn, 5000));
		List<String> lstAdsCodes = Arrays.asList("_mojo_adson", "_mojo_adsoff");
		// If no lookup ever ran, _taskLookup is null and null is checked, which the list never
		// holds.
		assertFalse(lstAdsCodes.contains(objHandler._taskLookup == null ? null : objHandler._taskLookup._strCode));
		// Neither ads code may appear among the history's codes.
		assertTrue(Collections.disjoint(lstAdsCodes, Device.HistoryCodes()));
	}
}
