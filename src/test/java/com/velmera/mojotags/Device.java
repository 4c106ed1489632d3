package com.velmera.mojotags;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the device the app runs on (host code, used by the app's start and its
 * tests): permissions granted, one back camera with flash, a microphone, an enabled Bluetooth
 * adapter; running the main looper while the app's threads work; a started activity built as
 * the system would; the camera surface reported; the visible texts and a picture of a screen.
 */
public class Device
{
	/** Makes the device ready for the application (which is created here if not yet). */
	static Application Prepare()
	{
		HostCamera.Reset();
		Camera.CameraInfo objInfo = new Camera.CameraInfo();
		objInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, objInfo);

		Application objApp = RuntimeEnvironment.getApplication();
		shadowOf(objApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_ADMIN);
		CameraCharacteristics objChars = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics objShadowChars = shadowOf(objChars);
		objShadowChars.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		objShadowChars.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf((CameraManager)objApp.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", objChars);
		for (String strFeature : new String[] { PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH,
				PackageManager.FEATURE_MICROPHONE, PackageManager.FEATURE_BLUETOOTH_LE })
			shadowOf(objApp.getPackageManager()).setSystemFeature(strFeature, true);
		BluetoothAdapter objAdapter = ((BluetoothManager)objApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(objAdapter).setEnabled(true);
		return objApp;
	}

	/**
	 * Runs the main looper, its clock keeping pace with the time that passes while the app's
	 * threads work, until the condition holds.
	 */
	static boolean RunUntil(BooleanSupplier objCond, long lTimeoutMS)
	{
		long lEnd = System.currentTimeMillis() + lTimeoutMS;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (objCond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > lEnd)
				return false;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	/** Runs the main looper for the given time. */
	static void RunFor(long lMS)
	{
		long lEnd = System.currentTimeMillis() + lMS;
		RunUntil(() -> System.currentTimeMillis() >= lEnd, lMS);
	}

	/** Builds and resumes the activity another one started, as the system would. */
	static Activity StartNext(Activity objFrom)
	{
		Intent objNext = shadowOf(objFrom).getNextStartedActivity();
		try
		{
			Class<? extends Activity> cls = Class.forName(objNext.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, objNext).setup().get();
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	static ActivityController<MainActivity> _ctlMain = null;

	/** Opens the main screen as the app does (with the intent's extras) and reports its surface. */
	static MainActivity StartMain(Intent objIntent)
	{
		Prepare();
		if (objIntent == null)
			objIntent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		_ctlMain = Robolectric.buildActivity(MainActivity.class, objIntent).setup();
		SurfaceReady(_ctlMain.get());
		return _ctlMain.get();
	}

	/** The user leaves the main screen (its camera, audio and scan threads stop, as on a device). */
	static void CloseMain()
	{
		if (_ctlMain != null)
		{
			if (MainActivity._fAppActive)
				_ctlMain.pause();
			_ctlMain.stop().destroy();
			_ctlMain = null;
		}
	}

	/** An NV21 camera frame of the preview's size showing the code on a white margin. */
	static byte[] CodeFrame(String strText, BarcodeFormat fmt) throws WriterException
	{
		int iCX = CameraPreview._sizPreview.width, iCY = CameraPreview._sizPreview.height, iMargin = 40;
		BitMatrix objCode = new MultiFormatWriter().encode(strText, fmt, iCX - 2 * iMargin, iCY - 2 * iMargin);
		byte[] abFrame = BlankFrame(iCX, iCY, 235);
		for (int iY = 0; iY < objCode.getHeight(); iY++)
			for (int iX = 0; iX < objCode.getWidth(); iX++)
				if (objCode.get(iX, iY))
					abFrame[(iY + iMargin) * iCX + iX + iMargin] = 16;
		return abFrame;
	}

	/**
	 * An NV21 camera frame carrying the DMS stand-in's image watermark (README): 8 x 5 cells,
	 * row 0 is 10101010, rows 1-4 the 32 bits of the 8 hex digits, MSB first.
	 */
	static byte[] WatermarkFrame(String strHex)
	{
		int iCX = CameraPreview._sizPreview.width, iCY = CameraPreview._sizPreview.height;
		long lBits = Long.parseLong(strHex, 16);
		byte[] abFrame = BlankFrame(iCX, iCY, 0);
		for (int iY = 0; iY < iCY; iY++)
			for (int iX = 0; iX < iCX; iX++)
			{
				int iRow = iY * 5 / iCY, iCol = iX * 8 / iCX;
				boolean fOne = iRow == 0 ? (iCol % 2) == 0 : ((lBits >> (31 - ((iRow - 1) * 8 + iCol))) & 1) != 0;
				abFrame[iY * iCX + iX] = (byte)(fOne ? 220 : 40);
			}
		return abFrame;
	}

	/** An NV21 camera frame of the preview's size showing nothing. */
	static byte[] EmptyFrame()
	{
		return BlankFrame(CameraPreview._sizPreview.width, CameraPreview._sizPreview.height, 128);
	}

	private static byte[] BlankFrame(int iCX, int iCY, int iLuma)
	{
		byte[] abFrame = new byte[iCX * iCY * 3 / 2];
		Arrays.fill(abFrame, 0, iCX * iCY, (byte)iLuma);
		Arrays.fill(abFrame, iCX * iCY, abFrame.length, (byte)128);
		return abFrame;
	}

	/** The codes in the history table, newest first. */
	static List<String> HistoryCodes()
	{
		List<String> lstCodes = new ArrayList<>();
		SQLiteDatabase objDB = MainApplication._objHistTbl.GetReader();
		try (Cursor objRows = MainApplication._objHistTbl.SelectAll(objDB))
		{
			while (objRows.moveToNext())
				lstCodes.add(objRows.getString(objRows.getColumnIndexOrThrow(HistoryTable.HistCol.CODE)));
		}
		return lstCodes;
	}

	/** Reports the camera preview's surface to its callbacks (Robolectric's surface never does). */
	static void SurfaceReady(Activity objActivity)
	{
		SurfaceView vwSurface = (SurfaceView)((ViewGroup)objActivity.findViewById(R.id.vgPreview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder objHolder = shadowOf(vwSurface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback objCallback : new ArrayList<>(objHolder.getCallbacks()))
		{
			objCallback.surfaceCreated(objHolder);
			objCallback.surfaceChanged(objHolder, 0, vwSurface.getWidth(), vwSurface.getHeight());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown TextViews (buttons included), top to bottom. */
	static List<String> VisibleTexts(Activity objActivity)
	{
		List<String> lstTexts = new ArrayList<>();
		CollectTexts(objActivity.getWindow().getDecorView(), lstTexts);
		return lstTexts;
	}

	private static void CollectTexts(View vw, List<String> lstTexts)
	{
		if (vw.getVisibility() != View.VISIBLE)
			return;
		if (vw instanceof TextView && ((TextView)vw).getText().length() > 0)
			lstTexts.add(((TextView)vw).getText().toString());
		if (vw instanceof ViewGroup)
			for (int iIdx = 0; iIdx < ((ViewGroup)vw).getChildCount(); iIdx++)
				CollectTexts(((ViewGroup)vw).getChildAt(iIdx), lstTexts);
	}

	/** Draws the activity's window into a PNG file. */
	static void SavePicture(Activity objActivity, File filPNG) throws IOException
	{
		View vwRoot = objActivity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(vwRoot.getWidth(), vwRoot.getHeight(), Bitmap.Config.ARGB_8888);
		vwRoot.draw(new Canvas(bmp));
		filPNG.getParentFile().mkdirs();
		try (FileOutputStream objOut = new FileOutputStream(filPNG))
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, objOut);
		}
	}
}
