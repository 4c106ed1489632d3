/*
 * Checks the About screen against the static fields the main screen leaves behind: the preview
 * size and format, and the last decoded bitmap. The test sets those fields first and then builds
 * the activity. It reads the version and preview texts and checks for a saved decode image. It
 * then toggles the info panel by touching the top-left corner and closes the screen with its
 * button.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest
{
	/**
	 * Sends a down event and, 50 ms later, an up event at the same point, so the view sees a
	 * single tap.
	 */
	private static void Touch(View vw, float fltX, float fltY)
	{
		long lNow = SystemClock.uptimeMillis();
		vw.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, fltX, fltY, 0));
		vw.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, fltX, fltY, 0));
	}

	@Test
	public void showsVersionPreviewAndTogglesTheLastImage()
	{
		// What the main screen's camera preview and last decode leave behind.
		Camera objCamera = Camera.open(0);
		// Camera.Size is an inner class and needs a Camera instance to be created, so a camera is
		// opened only for this and released right after.
		CameraPreview._sizPreview = objCamera.new Size(640, 480);
		CameraPreview._iPrvwFmt = ImageFormat.NV21;
		objCamera.release();
		// The About screen is expected to write this bitmap out as Images/Decode.jpg under its
		// external files folder, which the file-length check relies on.
		MainActivityHandler._bmpLastImg = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);

		AboutActivity objAbout = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView)objAbout.findViewById(R.id.txtVersion)).getText().toString());
		// Format 17 is the numeric value of ImageFormat.NV21, set above.
		assertEquals("Preview 640 x 480, format 17", ((TextView)objAbout.findViewById(R.id.txtVidRes)).getText().toString());
		assertTrue(new File(objAbout.getExternalFilesDir(null), "Images/Decode.jpg").length() > 0);

		View rlAbout = objAbout.findViewById(R.id.rlAbout);
		View llInfo = objAbout.findViewById(R.id.llInfo);
		Touch(rlAbout, 300, 300);												// outside the corner: no change
		assertEquals(View.VISIBLE, llInfo.getVisibility());
		// A tap near the top-left corner hides the info block, and the layout then carries a
		// background.
		Touch(rlAbout, 20, 20);
		assertEquals(View.GONE, llInfo.getVisibility());
		assertNotNull(rlAbout.getBackground());
		// A second corner tap brings the info block back.
		Touch(rlAbout, 20, 20);
		assertEquals(View.VISIBLE, llInfo.getVisibility());

		objAbout.findViewById(R.id.btnClose).performClick();
		assertTrue(objAbout.isFinishing());
	}
}
