/*
 * Shows frames to the main screen's camera through HostCamera and waits with Device.RunUntil until
 * the lookup each frame starts has finished, then reads what the screen shows. Each test starts
 * the main screen and first waits for the start's own INIT lookup, so later waits compare against
 * that task. The tests cover barcodes, an image watermark, a FadeMark countdown that both reaches
 * a check and runs out, snapshots taken from HostCamera's picture, and tapping a payoff to open
 * its link.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the camera reads on the main screen, through CameraPreview, the decode thread, the
 * content server stand-in and back to the screen: barcodes, the image watermark, FadeMark, the
 * snapshot, and opening a payoff.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest
{
	/**
	 * ContentServerTest supplies this rule, applied once around the whole class; every scan's
	 * lookup is answered by that server.
	 */
	@ClassRule
	public static final ExternalResource SERVER = ContentServerTest.ServerRule();
	private MainActivity _objMain;
	private MainActivityHandler _objHandler;

	@After
	public void CloseMain()
	{
		Device.CloseMain();
	}

	@Before
	public void OpenMain()
	{
		_objMain = Device.StartMain(null);
		// The handler is kept so waits can compare _taskLookup before and after a frame.
		_objHandler = (MainActivityHandler)_objMain.GetHandler();
		// The start's INIT code is looked up first.
		assertTrue(Device.RunUntil(() -> LookupDone(null) && Device.HistoryCodes().contains("TAGWELCOME"), 15000));
	}

	private boolean LookupDone(MainActivityHandler.AsyncTaskLookup taskPrev)
	{
		MainActivityHandler.AsyncTaskLookup task = _objHandler._taskLookup;
		// A task counts only if it is not the one passed in and has FINISHED; with null passed,
		// any finished task counts.
		return task != null && task != taskPrev && task.getStatus() == AsyncTask.Status.FINISHED;
	}

	/** Holds the frame up to the camera until the lookup it starts has finished. */
	private HistoryItem Scan(byte[] abFrame)
	{
		// Taken before the frame is shown, so the wait cannot end on the lookup already done.
		MainActivityHandler.AsyncTaskLookup taskPrev = _objHandler._taskLookup;
		// One call hands the frame to the preview callback; the wait below allows ten seconds for
		// decode and lookup.
		HostCamera.Show(abFrame);
		assertTrue(Device.RunUntil(() -> LookupDone(taskPrev), 10000));
		return Current();
	}

	/** The item shown in the bauble. */
	private HistoryItem Current()
	{
		// The bauble's image view carries the current item as its tag.
		return (HistoryItem)_objMain.findViewById(R.id.imgPayload).getTag();
	}

	private String Description()
	{
		return ((TextView)_objMain.findViewById(R.id.tvItemDesc)).getText().toString();
	}

	private static byte[] JPEG(String strQR) throws Exception
	{
		// Without text, a blank 300 by 300 RGB image is written; it holds no code, for the
		// snapshot's failure case.
		BufferedImage img = strQR != null ? MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(strQR, BarcodeFormat.QR_CODE, 300, 300))
				: new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream bosJPEG = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bosJPEG);
		return bosJPEG.toByteArray();
	}

	@Test
	public void barcodesAreLookedUpAndShown() throws Exception
	{
		HistoryItem objItem = Scan(Device.CodeFrame("0012345678905", BarcodeFormat.EAN_13));
		assertEquals("0012345678905", objItem._strCode);
		assertEquals("Recipes", Description());
		assertEquals(View.VISIBLE, _objMain.findViewById(R.id.rlPayload).getVisibility());
		LinearLayout llRow = (LinearLayout)_objMain.findViewById(R.id.llPayload);
		// The row's first child carries the same item as the bauble, and the second child is the
		// code's Video entry.
		assertEquals(objItem, llRow.getChildAt(0).getTag());
		assertEquals("Video", ((HistoryItem)llRow.getChildAt(1).getTag())._strName);
		assertEquals("0012345678905", Device.HistoryCodes().get(0));
		// The item's image file arrives after the lookup, so the test waits up to ten seconds for
		// a non-empty file.
		assertTrue(Device.RunUntil(() -> objItem._filImage != null && objItem._filImage.length() > 0, 10000));

		Scan(Device.CodeFrame("TAGDEMO-COUPON", BarcodeFormat.QR_CODE));
		assertEquals("Coupon", Description());

		// An unknown QR text is answered with the server's default item.
		Scan(Device.CodeFrame("NOT-IN-THE-DATA", BarcodeFormat.QR_CODE));
		assertEquals("Code not found", Description());
	}

	@Test
	public void imageWatermarkIsLookedUp()
	{
		HistoryItem objItem = Scan(Device.WatermarkFrame("0001002A"));
		assertEquals("0001002A", objItem._strCode);
		assertEquals("Demo Store", Description());
	}

	@Test
	public void fadeMarkWatermarkWithinTheCountdownChecksAndRunningOutFails() throws Exception
	{
		TextView tvCounter = (TextView)_objMain.findViewById(R.id.tvFadeMarkCounter);
		Scan(Device.CodeFrame("8906006332089", BarcodeFormat.EAN_13));
		assertEquals(View.VISIBLE, tvCounter.getVisibility());
		// After this code the FadeMark counter is visible and reads 15.
		assertEquals("15", tvCounter.getText().toString());

		// A watermark frame shown while the counter runs hides the counter, and the item is shown
		// with the check image.
		HostCamera.Show(Device.WatermarkFrame("40002411"));
		assertTrue(Device.RunUntil(() -> tvCounter.getVisibility() == View.GONE, 5000));
		assertEquals("Gemini Sunflower Oil", Description());
		assertEquals("CheckMark.png", Current()._filImage.getName());

		Scan(Device.CodeFrame("0312546621886", BarcodeFormat.EAN_13));
		assertEquals(View.VISIBLE, tvCounter.getVisibility());
		byte[] abNothing = Device.EmptyFrame();
		// An empty frame is shown on every poll until the counter is hidden; 20000 ms leaves room
		// for the countdown to run out.
		assertTrue(Device.RunUntil(() -> {
			HostCamera.Show(abNothing);
			return tvCounter.getVisibility() == View.GONE;
		}, 20000));
		// Running out ends in the default item shown with the red X image.
		assertEquals("Code not found", Description());
		assertEquals("RedX.png", Current()._filImage.getName());
	}

	@Test
	public void snapshotLooksUpThePictureOrSaysSorry() throws Exception
	{
		// HostCamera hands this JPEG to the picture callback when the snapshot button takes a
		// picture.
		HostCamera._abPicture = JPEG("TAGDEMO-COUPON");
		// Kept so the wait ignores the lookup already finished.
		MainActivityHandler.AsyncTaskLookup taskPrev = _objHandler._taskLookup;
		_objMain.findViewById(R.id.btnSnapshot).performClick();
		assertTrue(Device.RunUntil(() -> LookupDone(taskPrev), 10000));
		assertEquals("TAGDEMO-COUPON", Current()._strCode);
		assertEquals(100, Current()._iItemType);
		// The preview runs again: the camera reads the next code.
		assertEquals("2000000000015", Scan(Device.CodeFrame("2000000000015", BarcodeFormat.EAN_13))._strCode);

		// A blank picture holds no code, and the app answers with a dialog titled with the Sorry
		// string.
		HostCamera._abPicture = JPEG(null);
		_objMain.findViewById(R.id.btnSnapshot).performClick();
		String strSorry = _objMain.getString(R.string.Sorry);
		assertTrue(Device.RunUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& strSorry.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000));
		AlertDialog dlgSorry = ShadowAlertDialog.getLatestAlertDialog();
		// After the dialog is confirmed and the loopers run 200 ms, a watermark frame must be read
		// again.
		dlgSorry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.RunFor(200);
		assertEquals("0001002A", Scan(Device.WatermarkFrame("0001002A"))._strCode);
	}

	@Test
	public void tappingTheSelectedIconOrTheBaubleOpensThePayoff() throws Exception
	{
		HistoryItem objItem = Scan(Device.CodeFrame("2000000000015", BarcodeFormat.EAN_13));
		// _imgContent is the item's icon in the row; clicking it starts an ACTION_VIEW intent for
		// the item's link.
		objItem._imgContent.performClick();
		Intent objView = shadowOf(_objMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, objView.getAction());
		assertEquals(Uri.parse("http://www.tagservice.example/granola-bar"), objView.getData());

		// The bauble opens the same link as the icon.
		_objMain.findViewById(R.id.imgPayload).performClick();
		assertEquals(Uri.parse("http://www.tagservice.example/granola-bar"), shadowOf(_objMain).getNextStartedActivity().getData());
	}
}
