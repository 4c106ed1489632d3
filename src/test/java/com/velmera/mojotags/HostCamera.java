package com.velmera.mojotags;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's camera (host code, not the app's): Robolectric's camera with a torch, which shows
 * the preview frames the host holds up to it and takes the JPEG the host has set as its picture.
 * Registered for every app test and the app's start in robolectric.properties.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera
{
	static byte[] _abPicture = new byte[0];										// what the next picture shows
	static Camera _objPreviewing = null;										// camera whose preview runs

	@RealObject private Camera _objReal;

	/** Nothing in front of the camera, no preview. */
	static void Reset()
	{
		_abPicture = new byte[0];
		_objPreviewing = null;
	}

	/** Shows the running preview one NV21 frame. */
	static void Show(byte[] abNV21)
	{
		HostCamera objShadow = Shadow.extract(_objPreviewing);
		objShadow.invokePreviewCallback(abNV21);
	}

	@Implementation
	@Override
	protected Camera.Parameters getParameters()
	{
		Camera.Parameters objParams = super.getParameters();
		if (objParams.getSupportedFlashModes() == null || !objParams.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH))
		{
			ShadowCamera.ShadowParameters objShadow = Shadow.extract(objParams);
			objShadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		}
		return objParams;
	}

	@Implementation
	@Override
	protected void startPreview()
	{
		super.startPreview();
		_objPreviewing = _objReal;
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback objShutter, Camera.PictureCallback objRaw, Camera.PictureCallback objJPEG)
	{
		if (objShutter != null)
			objShutter.onShutter();
		if (objJPEG != null)
			objJPEG.onPictureTaken(_abPicture, _objReal);
	}
}
