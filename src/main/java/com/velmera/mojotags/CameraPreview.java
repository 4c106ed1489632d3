package com.velmera.mojotags;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Camera preview (android.hardware.Camera) shown in a SurfaceView child, or a still image when
 * there is no camera. Frames are delivered one at a time: SetFrameHandler arms the next preview
 * frame, which is posted to the handler as what = message ID, obj = NV21 bytes, arg1 = width and
 * arg2 = height, negated when the camera is not focused.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback
{
	public static Camera.Size _sizPreview = null;								// current preview size
	public static int _iPrvwFmt = 0;											// current preview format (ImageFormat)
	public static int _iFocused = 0;											// 1 = focused

	private static final int FOCUS_RETRY_MS = 2000;								// auto focus is run again this often
	private static final String[] _astrFocusModes = {							// MojoSettings._iFocusMode, the focus array
		Camera.Parameters.FOCUS_MODE_AUTO,
		Camera.Parameters.FOCUS_MODE_MACRO,
		Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
	};

	public MainActivity _objParent = null;
	public View _vwReticle = null;
	public boolean _fSurfacePrepared = false;

	private final SurfaceView _vwSurface;
	private final ImageView _imgStill;
	private final Handler _objMainHandler = new Handler(Looper.getMainLooper());
	private Camera _objCamera = null;
	private int _iCameraID = -1;
	private boolean _fHasFlash = false;
	private boolean _fFlashOn = false;
	private boolean _fSurfaceReady = false;
	private boolean _fStartPending = false;
	private boolean _fPreviewing = false;
	private boolean _fAutoFocusCycle = false;
	private Handler _objFrameHandler = null;
	private int _iFrameMsgID = 0;

	private final Runnable _runAutoFocus = new Runnable()
	{
		@Override public void run()
		{
			if (_fPreviewing && _fAutoFocusCycle && _objCamera != null)
				try { _objCamera.autoFocus(CameraPreview.this); } catch (Throwable e) { ; }
		}
	};

	public CameraPreview(Context objCtx)
	{
		this(objCtx, null);
	}

	public CameraPreview(Context objCtx, AttributeSet attrs)
	{
		super(objCtx, attrs);
		_vwSurface = new SurfaceView(objCtx);
		_vwSurface.getHolder().addCallback(this);
		addView(_vwSurface);
		_imgStill = new ImageView(objCtx);
		_imgStill.setScaleType(ImageView.ScaleType.CENTER_CROP);
		_imgStill.setVisibility(View.GONE);
		addView(_imgStill);
	}

	/** Select the camera to open on the next StartPreview. */
	public void SetCameraID(int iCameraID, boolean fHasFlash)
	{
		StopPreview(true);
		_iCameraID = iCameraID;
		_fHasFlash = fHasFlash;
		_imgStill.setVisibility(View.GONE);
		_vwSurface.setVisibility(View.VISIBLE);
	}

	/** No camera: show a still image instead of the preview. */
	public void SetPreviewImage(int iResID)
	{
		StopPreview(true);
		_iCameraID = -1;
		_vwSurface.setVisibility(View.GONE);
		_imgStill.setImageResource(iResID);
		_imgStill.setVisibility(View.VISIBLE);
	}

	/**
	 * Start the preview and arm the first frame for the handler. While the surface is not ready
	 * the start is kept pending and true is returned; it happens once the surface is prepared.
	 * @return false when the camera could not be opened or started
	 */
	public boolean StartPreview(Handler objHndlr, int iMsgID, boolean fFlashOn)
	{
		_fFlashOn = fFlashOn;
		SetFrameHandler(objHndlr, iMsgID);
		if (_iCameraID < 0)
			return true;														// still image only; nothing to start
		if (_objCamera == null)
		{
			try { _objCamera = Camera.open(_iCameraID); }
			catch (Throwable e) { _objCamera = null; }
			if (_objCamera == null)
				return false;
		}
		if (_fPreviewing)
			return true;														// already running; the frame is armed
		if (!_fSurfacePrepared)
		{
			_fStartPending = true;
			return true;
		}
		return StartCamera();
	}

	/** Stop the preview; release frees the camera for other apps. */
	public void StopPreview(boolean fRelease)
	{
		_fStartPending = false;
		_fAutoFocusCycle = false;
		_objMainHandler.removeCallbacks(_runAutoFocus);
		synchronized (this)
		{
			_objFrameHandler = null;
		}
		if (_objCamera != null)
		{
			try
			{
				_objCamera.setPreviewCallback(null);
				if (_fPreviewing)
				{
					_objCamera.cancelAutoFocus();
					_objCamera.stopPreview();
				}
			}
			catch (Throwable e) { ; }
			_fPreviewing = false;
			if (fRelease)
			{
				_objCamera.release();
				_objCamera = null;
				_fSurfacePrepared = false;
			}
		}
	}

	/** Arm one frame for the handler (null disarms). May be called from any thread. */
	public void SetFrameHandler(Handler objHndlr, int iMsgID)
	{
		synchronized (this)
		{
			_objFrameHandler = objHndlr;
			_iFrameMsgID = iMsgID;
		}
		if (objHndlr != null)
			_objMainHandler.post(new Runnable()
			{
				@Override public void run()
				{
					if (_fPreviewing && _objCamera != null)
						_objCamera.setOneShotPreviewCallback(CameraPreview.this);
				}
			});
	}

	public void SetFlash(boolean fOn)
	{
		_fFlashOn = fOn;
		if (_objCamera != null && _fHasFlash)
		{
			try
			{
				Camera.Parameters objParams = _objCamera.getParameters();
				ApplyFlash(objParams);
				_objCamera.setParameters(objParams);
			}
			catch (Throwable e) { ; }
		}
	}

	/** Take a JPEG picture; the handler gets iMsgID with the JPEG bytes, or null on failure. */
	public void TakePicture(final Handler objHndlr, final int iMsgID)
	{
		if (_objCamera == null || !_fPreviewing)
		{
			Message.obtain(objHndlr, iMsgID, null).sendToTarget();
			return;
		}
		_fAutoFocusCycle = false;
		_objMainHandler.removeCallbacks(_runAutoFocus);
		try
		{
			_objCamera.takePicture(null, null, new Camera.PictureCallback()
			{
				@Override public void onPictureTaken(byte[] abJPEG, Camera objCamera)
				{
					Message.obtain(objHndlr, iMsgID, abJPEG).sendToTarget();
				}
			});
			_fPreviewing = false;												// the camera stops its preview for the picture
		}
		catch (Throwable e)
		{
			Message.obtain(objHndlr, iMsgID, null).sendToTarget();
		}
	}

	private boolean StartCamera()
	{
		_fStartPending = false;
		if (_objCamera == null)
			return false;
		try
		{
			Camera.Parameters objParams = _objCamera.getParameters();
			Camera.Size sizBest = ChoosePreviewSize(objParams.getSupportedPreviewSizes());
			if (sizBest != null)
				objParams.setPreviewSize(sizBest.width, sizBest.height);
			objParams.setPreviewFormat(ImageFormat.NV21);
			String strFocusMode = ApplyFocusMode(objParams);
			if (_fHasFlash)
				ApplyFlash(objParams);
			_objCamera.setParameters(objParams);

			objParams = _objCamera.getParameters();
			_sizPreview = objParams.getPreviewSize();
			_iPrvwFmt = objParams.getPreviewFormat();

			_objCamera.setPreviewDisplay(_vwSurface.getHolder());
			_objCamera.startPreview();
			_fPreviewing = true;

			if (Camera.Parameters.FOCUS_MODE_AUTO.equals(strFocusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(strFocusMode))
			{
				SetFocused(0);
				_fAutoFocusCycle = true;
				_objCamera.autoFocus(this);
			}
			else
			{
				SetFocused(1);													// continuous or fixed focus
				if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(strFocusMode))
					_objCamera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback()
					{
						@Override public void onAutoFocusMoving(boolean fStart, Camera objCamera)
						{
							SetFocused(fStart ? 0 : 1);
						}
					});
			}

			synchronized (this)
			{
				if (_objFrameHandler != null)
					_objCamera.setOneShotPreviewCallback(this);
			}
			return true;
		}
		catch (Throwable e)
		{
			_fPreviewing = false;
			return false;
		}
	}

	/** The supported size closest in area to the view, preferring the view's aspect. */
	private Camera.Size ChoosePreviewSize(List<Camera.Size> lstSizes)
	{
		if (lstSizes == null || lstSizes.isEmpty())
			return null;
		int iCX = Math.max(getWidth(), getHeight()), iCY = Math.min(getWidth(), getHeight());
		if (iCX <= 0 || iCY <= 0)
		{
			iCX = 1280;
			iCY = 720;
		}
		Camera.Size sizBest = null;
		double dblBest = Double.MAX_VALUE;
		for (Camera.Size siz : lstSizes)
		{
			double dblAspect = Math.abs((double)siz.width / siz.height - (double)iCX / iCY);
			double dblArea = Math.abs(Math.log((double)siz.width * siz.height / ((double)iCX * iCY)));
			double dblScore = dblArea + dblAspect;
			if (dblScore < dblBest)
			{
				dblBest = dblScore;
				sizBest = siz;
			}
		}
		return sizBest;
	}

	/** Set the focus mode from MojoSettings._iFocusMode, or the first supported fallback. */
	private String ApplyFocusMode(Camera.Parameters objParams)
	{
		int iMode = MojoSettings.GetInstance()._iFocusMode;
		String strWanted = _astrFocusModes[(iMode >= 0 && iMode < _astrFocusModes.length) ? iMode : _astrFocusModes.length - 1];
		List<String> lstModes = objParams.getSupportedFocusModes();
		if (lstModes == null || lstModes.isEmpty())
			return objParams.getFocusMode();
		if (!lstModes.contains(strWanted))
		{
			strWanted = lstModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ? Camera.Parameters.FOCUS_MODE_AUTO : lstModes.get(0);
		}
		objParams.setFocusMode(strWanted);
		return strWanted;
	}

	private void ApplyFlash(Camera.Parameters objParams)
	{
		List<String> lstModes = objParams.getSupportedFlashModes();
		String strMode = _fFlashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		if (lstModes != null && lstModes.contains(strMode))
			objParams.setFlashMode(strMode);
	}

	private void SetFocused(int iFocused)
	{
		_iFocused = iFocused;
		if (_vwReticle != null)
			_vwReticle.postInvalidate();
	}

	// ================================
	// Camera callbacks
	// ================================

	@Override public void onPreviewFrame(byte[] abData, Camera objCamera)
	{
		Handler objHndlr;
		int iMsgID;
		synchronized (this)
		{
			objHndlr = _objFrameHandler;
			iMsgID = _iFrameMsgID;
			_objFrameHandler = null;											// one frame per arming
		}
		if (objHndlr != null && abData != null && _sizPreview != null)
			Message.obtain(objHndlr, iMsgID, _sizPreview.width,
					(_iFocused == 1) ? _sizPreview.height : -_sizPreview.height, abData).sendToTarget();
	}

	@Override public void onAutoFocus(boolean fSuccess, Camera objCamera)
	{
		SetFocused(fSuccess ? 1 : 0);
		if (_fAutoFocusCycle)
		{
			_objMainHandler.removeCallbacks(_runAutoFocus);
			_objMainHandler.postDelayed(_runAutoFocus, FOCUS_RETRY_MS);
		}
	}

	// ================================
	// Surface and layout
	// ================================

	@Override public void surfaceCreated(SurfaceHolder objHolder)
	{
		_fSurfaceReady = true;
		PrepareSurface();
	}

	@Override public void surfaceChanged(SurfaceHolder objHolder, int iFormat, int iWidth, int iHeight)
	{
		_fSurfaceReady = true;
		PrepareSurface();
	}

	@Override public void surfaceDestroyed(SurfaceHolder objHolder)
	{
		_fSurfaceReady = false;
		boolean fWasPreviewing = _fPreviewing || _fStartPending;
		StopPreview(false);
		_fSurfacePrepared = false;
		_fStartPending = fWasPreviewing;										// restart once the surface is back
	}

	@Override protected void onLayout(boolean fChanged, int iLeft, int iTop, int iRight, int iBottom)
	{
		int iCX = iRight - iLeft, iCY = iBottom - iTop;
		_vwSurface.layout(0, 0, iCX, iCY);
		_imgStill.layout(0, 0, iCX, iCY);
		PrepareSurface();
	}

	@Override protected void onMeasure(int iWidthMS, int iHeightMS)
	{
		int iCX = resolveSize(getSuggestedMinimumWidth(), iWidthMS);
		int iCY = resolveSize(getSuggestedMinimumHeight(), iHeightMS);
		setMeasuredDimension(iCX, iCY);
		int iExactCX = MeasureSpec.makeMeasureSpec(iCX, MeasureSpec.EXACTLY);
		int iExactCY = MeasureSpec.makeMeasureSpec(iCY, MeasureSpec.EXACTLY);
		_vwSurface.measure(iExactCX, iExactCY);
		_imgStill.measure(iExactCX, iExactCY);
	}

	/** Once the surface exists, mark it prepared and run a pending start. */
	private void PrepareSurface()
	{
		if (_fSurfaceReady && !_fSurfacePrepared)
		{
			_fSurfacePrepared = true;
			if (_fStartPending && _objCamera != null && !_fPreviewing)
				StartCamera();
		}
	}
}
