package com.velmera.mojotags;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbemex.dms.DMSIBase;
import com.talbemex.dms.DMSIImageSource;
import com.talbemex.dms.DMSIListener;
import com.talbemex.dms.DMSManager;
import com.talbemex.dms.DMSMessage;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

public class MainActivity extends Activity implements PopupMenu.OnMenuItemClickListener, LocationListener, BeaconDetectListener
{
	// Constants
	public static final float BEEP_VOLUME = 1.0f;								// volume of the decode confirmation alert
	public static final String EXTRA_STR_CODE		= "com.velmera.extra.code";
	public static final String EXTRA_STR_PAYOFF		= "com.velmera.extra.payoff";
	public static final int MIN_PAYOFF_ITEMS = 5;								// number of icons on main screen when not filled
	public static final int MAX_PAYOFF_ITEMS = 10;								// number of icons on second row when filled
	public static final int NOTIFICATION_ID = 48812;

	// Public vars
	public static boolean _fAppActive = false;									// foreground application watcher

	// Private Vars
	private MojoSettings _objSettings = null;									// set with current application settings
	private MainActivityHandler _objHandler = null;								// handler that receives thread messages
	public DecodeThread _thdDecode = null;										// decode thread reference for handler arming
	private MediaPlayer _objMediaPlayer = null;									// MediaPlayer for beep control
	private LocationManager _objLocationMgr = null;								// current location manager
	private String _strLocProvider = null;										// current location provider
	public Location _objCurrLocation = null;									// current GPS location when updated
	public CaptureAudio _objAudioCap = null;									// audio capture and analysis class instance reference
	private View _vwMenuAnchor = null;											// anchor for POPUP menu
	private Button _btnFlash = null;											// flash control button; hidden when no hardware
	private CameraPreview _objCamPreview = null;								// Tablet Camera surface preview reference
    private AudioFeedbackGL _vwAudioFeedback = null;							// audio volume level feedback view
	private RelativeLayout _rlPayload = null;									// container for bauble image
	private ImageView _ivPayload = null;										// big image view for current code
    private TextView _lblListening = null;										// Listening message label
	private TextView _tvItemDesc = null;										// content description of current item
	public TextView _tvFMCounter = null;										// FadeMark countdown label
	private LinearLayout _llPayload = null;										// LinearLayout container of payload icons
	private LinearLayout.LayoutParams _lpItems = null;							// standard params for all child layouts in above
	private boolean _fHaveFlash = false;										// flag for indicting camera has flash hardware
	private boolean _fFlashOn = false;											// actual state of camera flash. On/Off
	private boolean _fPreviewActive = false;									// when ON, preview frame delivery is started
	private HistoryItem _objCurrItem = null;									// currently selected HistoryItem
	private AlphaAnimation _animFadeOutImg = null;								// reusable animator for fading out images
	private final Object _syncPayload = new Object();							// sync lock for payload image list management

	// TalbeMex vars and constants
	public DMSManager _objWMReader = null;
	/**
	 * start and stop bracket the superclass calls with the media-file begin and end calls;
	 * fStarted is true only between them.
	 */
	public static class ImgSrc extends DMSIImageSource {
		private int iFrmRate = 18;
		public boolean fStarted = false;
		public void start() {
			DMSManager.getInstance().imageMediaFileBegin("Camera");
			super.start();
			fStarted = true;
		}
		public void stop() {
			fStarted = false;
			DMSManager.getInstance().imageMediaFileEnd("Camera");
			super.stop();
		}
		public boolean attachToDMS() {
			return super.attachToDMS();
		}
		public void detachFromDMS() {
			super.detachFromDMS();
		}
		public int getCurrentFrameRate() { return iFrmRate; }
		public void setCurrentFrameRate(int currentFrameRate) { iFrmRate = currentFrameRate; }
	}
	public ImgSrc _objImgSrc = null;
	private String _strLastWM = "";												// used to callback watermark watcher
	private long _lLastWMTime = 0;												// used to callback watermark watcher
	public long _lFadeMarkTick = 0;												// used to countdown FadeMark time limit
	public int _iFadeMarkSecs = 0;												// used to countdown FadeMark time limit
	public String _strFMWatermark = "";											// used to countdown FadeMark time limit

	/**
	 * Class used to watch for incoming callbacks from watermark watcher API
	 */
	private DMSIListener wmListener = new DMSIListener()
	{
		@Override public void onStatus(int status)								{ }
		@Override public void onError(int errorCode)							{ }
		@Override public void onWarning(int errorCode)							{ }

		@Override public void onAudioWatermarkDetected(DMSMessage message)		{ }
		@Override public void onImageWatermarkDetected(DMSMessage message)		{ }

		@Override public void onImageBarcodeDetected(DMSMessage message)		{ }
		@Override public void onImageQRCodeDetected(DMSMessage message)			{ }

	};

	/**
	 * Rewinds the beep after each play so it can be started again
	 */
	private final MediaPlayer.OnCompletionListener _objBeepListener = new MediaPlayer.OnCompletionListener()
	{
		@Override public void onCompletion(MediaPlayer objMediaPlayer)
		{
			// Rewinding lets the next start() replay the beep from the beginning.
			objMediaPlayer.seekTo(0);
		}
	};

	/**
	 * Start and stop the watermark read process.<br>
	 * These functions are called in the main activity's onPause() and onResume() methods.
	 */
	public void OnPauseDigi()
	{
		// The image source is stopped before the session is closed; nulling the reader lets
		// OnResumeDigi rebuild it.
		if (_objWMReader != null)
		{
			_objWMReader.stopImageSource();
			_objWMReader.closeSession();
			_objWMReader = null;
		}
	}
	public void OnResumeDigi()
	{
		// Any failure building the reader or loading its config leaves it null, and watermark
		// reading stays off.
		if (_objWMReader == null) try
		{
			_objImgSrc = new ImgSrc();
			_objWMReader = DMSManager.getInstance();
            String strCstmCfg = MainApplication._objRsrc.getString(R.string.DMSReadersConfig);
            if (!_objWMReader.loadReadersConfigFromJSONString(strCstmCfg))
				_objWMReader = null;
		}
		catch (Throwable e) { _objWMReader = null; }

		if (_objWMReader != null)
		{
			_objWMReader.setImagePayloadCacheMaxDepth(0);
			_objWMReader.setImageProfile(DMSIBase.DMS_PROFILES.HIGH);

			if (_objWMReader.openSession(MainActivity.this, wmListener, _objImgSrc, null))
			{
				List<String> readers = _objWMReader.getAvailableReaders();
				// Only the image watermark and barcode readers are enabled.
				for (String rdr : readers) if (rdr.equalsIgnoreCase("ImageWatermark") || rdr.equalsIgnoreCase("ImageBarcode"))
					_objWMReader.readerEnable(rdr, true);
				_objWMReader.startImageSource();
			}
			else
				_objWMReader = null;
		}
	}

	/** Main Activity entry point
	 *
	 */
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		_vwMenuAnchor = findViewById(R.id.vwMenuAnchor);
		_lblListening = (TextView)findViewById(R.id.lblListening);

        _vwAudioFeedback = (AudioFeedbackGL)findViewById(R.id.imgAudioFeedback);

		// Get camera preview control reference
		_objCamPreview = (CameraPreview)findViewById(R.id.vgPreview);

        _objLocationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        _objSettings = MojoSettings.GetInstance();

		// Save barcode number from launch intent if there was one
		Intent objIntent = getIntent();
        String strCode = objIntent.getStringExtra(EXTRA_STR_CODE);
        // Added under the same lock that OnBeaconInfoParsed holds while posting and clearing the
        // list.
        if (strCode != null && strCode.length() > 0) synchronized (MainApplication._lstInitCodes)
            {MainApplication._lstInitCodes.add(strCode);}

		// Delete excess images (keep 30)
        if (MainApplication._filImgPath.exists())
        {
            String[] astrFiles = MainApplication._filImgPath.list();
            if (astrFiles != null && astrFiles.length > 30)
            {
                // The excess is counted over every entry in the folder, but only names containing
                // "_" are collected as candidates, oldest first. With 33 entries the first 3
                // collected are deleted (at most as many as were collected).
                int iToDelete = astrFiles.length - 30;
                ArrayList<File> alFiles = new ArrayList<>(astrFiles.length);
                ArrayList<Long> alDates = new ArrayList<>(astrFiles.length);
                for (String strFile : astrFiles) if (strFile.contains("_"))
                {
                    File filImg = new File(MainApplication._filImgPath, strFile);
                    long lLastMod = filImg.lastModified();

                    // Insertion sort ascending by modification time (oldest first)
                    int iCtr = 0;
                    // Using ">=" puts a file with the same timestamp after those already placed,
                    // so ties keep listing order.
                    while (iCtr < alDates.size() && lLastMod >= alDates.get(iCtr).longValue())
                        iCtr++;

                    alFiles.add(iCtr, filImg);
                    alDates.add(iCtr, lLastMod);
                }

                if (iToDelete > alFiles.size()) iToDelete = alFiles.size();
                for (int iCtr = 0; iCtr < iToDelete; iCtr++)
                    alFiles.get(iCtr).delete();
            }
        }

		// The handler must exist before the decode thread, the snapshot button and the beacon
		// code, which all post to it.
		_objHandler = new MainActivityHandler(this);

        // Create and start decoder thread
        _thdDecode = new DecodeThread(this);
        _thdDecode.start();
        InitDecodeBeeper();

		// Finish initializing Preview Class and associate it with the app window
		if (_objCamPreview != null)
            if (Build.VERSION.SDK_INT < 21)
				InitializePreview();
            else
                InitializePreview2();

		// Setup POPUP Menu control
		Button btnMenu = (Button)findViewById(R.id.btnMenu);
        registerForContextMenu(btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View vw)
                {
                    PopupMenu popup = new PopupMenu(MainActivity.this, _vwMenuAnchor);
                    MenuInflater mnuinf = popup.getMenuInflater();
                    mnuinf.inflate(R.menu.main, popup.getMenu());
                    popup.setOnMenuItemClickListener(MainActivity.this);
                    popup.show();
                }
            });

		// Create initial item list. Make sure the correct number show at the moment.
		_llPayload = (LinearLayout)findViewById(R.id.llPayload);

        int iPayoffSize = MainApplication._iScreenCX * 100 / 325;	// icon size relative to screen width
        // Clearing the low four bits rounds down to a multiple of 16; on a 1080-pixel-wide screen
        // 1080*100/325 = 332, which becomes 320, giving 322x322 items with a 2-pixel right and
        // bottom margin.
        iPayoffSize &= 0xfffffff0;									// force to multiple of 16
        _lpItems = new LinearLayout.LayoutParams(iPayoffSize+2, iPayoffSize+2);									// reusable layout parameters for items
        _lpItems.setMargins(0, 0, 2, 2);									// reusable layout parameters for items

		for (int iIdx = 0; iIdx < MIN_PAYOFF_ITEMS; iIdx++)
		{
			// Blank items with empty codes fill the row to MIN_PAYOFF_ITEMS; UpdatePayloadList
			// removes them as real items arrive.
			HistoryItem hstItem = new HistoryItem(0, 0, 0, 0, null, "", "", "", "", "", false);
            ImageView imgItem = CreatePayoffItem(hstItem);
			imgItem.setBackgroundColor(HistoryItem._iUnselBGColor);
			_llPayload.addView(imgItem, iIdx);
		}

		// Get description field and Flash button references
		_tvItemDesc = (TextView)findViewById(R.id.tvItemDesc);
		_tvFMCounter = (TextView)findViewById(R.id.tvFadeMarkCounter);
		// _fHaveFlash is only set by the preview initialization above, so this must stay after it;
		// without a preview view it stays false and the button is hidden.
		_btnFlash = (Button)findViewById(R.id.btnFlashOnOff);
		Button btnSnapshot = (Button)findViewById(R.id.btnSnapshot);

		// Install flash button handler, or hide the button when there is no flash
		if (_fHaveFlash)
			_btnFlash.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        _fFlashOn = !_fFlashOn;
                        _objCamPreview.SetFlash(_fFlashOn);
                        _btnFlash.setBackgroundResource(_fFlashOn ? R.drawable.icon_flash_on : R.drawable.icon_flash_off);
                    }
                });
		else
			_btnFlash.setVisibility(View.INVISIBLE);

        // install snapshot button handler
        btnSnapshot.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                if (_fPreviewActive)
                {
                    _fPreviewActive = false;
					// Frame delivery is stopped before the picture is taken, and clearing
					// _fPreviewActive keeps ArmFrameHandler from re-arming and ignores further
					// taps until the preview restarts.
					_objCamPreview.SetFrameHandler(null, 0);
                    _objCamPreview.TakePicture(_objHandler, DecodeHandler.MSGID_DO_DETECT);
                }
            }
        });

        // Bauble link: setup bauble click handler
		_rlPayload = (RelativeLayout)findViewById(R.id.rlPayload);
		_ivPayload = (ImageView)findViewById(R.id.imgPayload);
        _ivPayload.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View vw)
                {
                    HistoryItem objItm = (HistoryItem)vw.getTag();
                    if (objItm != null) ViewPayoff(objItm);
                }
            });

		_objAudioCap = new CaptureAudio(this, _vwAudioFeedback);

		// Create animation for bauble fadeout
		CreatePayloadAnimator();

        // Beacon events are routed to this activity from here on.
        MainApplication._objBcnEvtSink = this;
	}

    /* Prevent orphaned progress dialog
    */
    @Override protected void onDestroy()
	{
        super.onDestroy();
        // The field is cleared before dismissing so the lookup task no longer reaches the dialog;
        // a dismiss after the window is gone is ignored.
        if (_objHandler._taskLookup != null)
        {
            ProgressDialog objDlg = _objHandler._taskLookup._dlgProgress;
            _objHandler._taskLookup._dlgProgress = null;
            if (objDlg != null && objDlg.isShowing()) try { objDlg.dismiss(); } catch (Throwable e) { ; }
        }

        _fAppActive = false;

        // The decode thread and the beep player end with the activity.
        Message.obtain(_thdDecode.GetHandler(), DecodeHandler.MSGID_QUIT).sendToTarget();
        if (_objMediaPlayer != null)
        {
            _objMediaPlayer.release();
            _objMediaPlayer = null;
        }
	}

	/** Start watermark reader, location updates, audio mode, preview and beacon scan
	 *
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		_vwAudioFeedback.onResume();
		OnResumeDigi();
		_fAppActive = true;

		try
		{
			// Pick a location provider
			Criteria objCriteria = new Criteria();
			objCriteria.setAltitudeRequired(false);
			objCriteria.setBearingRequired(false);
			objCriteria.setCostAllowed(false);
			objCriteria.setSpeedRequired(false);
			objCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
			objCriteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);

			_strLocProvider = _objLocationMgr.getBestProvider(objCriteria, true);
			if (_strLocProvider != null)
				_objLocationMgr.requestLocationUpdates(_strLocProvider, 15000, 0, this);
		}
		catch (SecurityException e) { ; }
		SetMode(MojoSettings.GetInstance()._fDoAudio);

        MainApplication._objAppCtx.StartBLEScan();
        // Flushes launch-intent codes and re-checks beacons detected while the activity was not in
        // the foreground.
        OnBeaconInfoParsed(true);
	}

    /** Stop watermark reader, beacon scan, location updates, CaptureAudio, and Preview
     *
     */
    @Override public void onPause()
    {
        super.onPause();
        _vwAudioFeedback.onPause();
        _fAppActive = false;
		OnPauseDigi();

        // When _iBeaconOpt is 2 the scan is left running after pause.
        if (MojoSettings.GetInstance()._iBeaconOpt != 2)
            MainApplication._objAppCtx.StopBLEScan();
		try {
			_objLocationMgr.removeUpdates(this);
		}catch(SecurityException e){;}
		if (_objAudioCap != null)
			_objAudioCap.StopRecording();
		if (_objCamPreview != null)
			_objCamPreview.StopPreview(true);
    }

	@Override
    public void onCreateContextMenu(ContextMenu mnu, View vw, ContextMenu.ContextMenuInfo mnuInfo)
    {
		super.onCreateContextMenu(mnu, vw, mnuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, mnu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem mnuItem)
	{
		return onMenuItemClick(mnuItem);
	}

	@Override
	public boolean onMenuItemClick(MenuItem mnuItem)
	{
		Intent objIntent;
		
	    switch (mnuItem.getItemId())
	    {
	        case R.id.action_settings: objIntent = new Intent(getBaseContext(), SettingsActivity.class);
	        							objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        							startActivityForResult(objIntent, 0);
	        							break;

	        case R.id.action_profile: objIntent = new Intent(getBaseContext(), ProfileActivity.class);
									objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
									objIntent.putExtra("FromMainActivity", true);
									startActivity(objIntent);
									break;

			case R.id.action_history: objIntent = new Intent(getBaseContext(), HistoryList.class);
									objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivityForResult(objIntent, 0);
									break;

	    	case R.id.action_about: objIntent = new Intent(getBaseContext(), AboutActivity.class);
	    							objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    							startActivityForResult(objIntent, 0);
	    							break;

	    	case R.id.action_help: objIntent = new Intent(getBaseContext(), HelpActivity.class);
									objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivityForResult(objIntent, 0);
									break;
	    }
	    
	    return true;
	}

	// ======================================
	// Utility methods
	// ======================================
	
	/** Called by either decode handler to renew camera preview request
	 * 	Frame delivery is stopped by decode handlers when successful.
	 */
	public void ArmFrameHandler()
	{
		// Re-arming is skipped while the preview is stopped, such as after a snapshot or a failed
		// start.
		if (_fPreviewActive)
			_objCamPreview.SetFrameHandler(_thdDecode.GetHandler(), DecodeHandler.MSGID_DO_DECODE);
	}

	/** Create new alpha animator for hiding barcode image
	 */
	public void CreatePayloadAnimator()
	{
		_animFadeOutImg = new AlphaAnimation(1.0f, 0.0f);
		// The start offset of 2000 ms plus this duration makes the whole visible time equal
		// _iBaubleLife seconds; with 10 that is 2 s solid and 8 s of fading.
		_animFadeOutImg.setDuration((_objSettings._iBaubleLife-2)*1000);	// fade out over the rest of the bauble life
		_animFadeOutImg.setStartOffset(2000);								// 2 seconds of solid visibility
		_animFadeOutImg.setAnimationListener(new Animation.AnimationListener() 
			{
				@Override
				public void onAnimationEnd(Animation arg0) { _rlPayload.setVisibility(View.GONE); }
	
				@Override public void onAnimationRepeat(Animation arg0)	{ }
	
				@Override
				public void onAnimationStart(Animation arg0) { _rlPayload.setVisibility(View.VISIBLE); }
			});
	}

	private ImageView CreatePayoffItem(HistoryItem hstItem)
	{
		ImageView imgItem = new ImageView(this);
		hstItem._imgContent = imgItem;	// this lets us update the list/thumb of the same payload
		imgItem.setLayoutParams(_lpItems);
		imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgItem.setTag(hstItem);
		imgItem.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View vw)
			{
				HistoryItem objItm = (HistoryItem)vw.getTag();
				if (objItm != null)
				{
					// A tap on the selected item opens its payoff; any other tap moves the
					// selection to it.
					if (objItm._fSelected)
						ViewPayoff(objItm);
					else
					{
						if (_objCurrItem != null && _objCurrItem._imgContent != null)
						{
							_objCurrItem._imgContent.setBackgroundColor(HistoryItem._iUnselBGColor);
							String strDesc = _objCurrItem._strName;
							if (strDesc != null && strDesc.length() > 0)
							{
								_objCurrItem.CreateBitmap(false);
								_objCurrItem._imgContent.setImageBitmap(_objCurrItem._bmpPayload);
							}
						}

						_objCurrItem = objItm;
						objItm._imgContent.setBackgroundColor(HistoryItem._iSelBGColor);
						_ivPayload.setTag(objItm);
						_rlPayload.clearAnimation();
						_rlPayload.setAlpha(1.0f);
						String strDesc = objItm._strName;
						if (strDesc != null && strDesc.length() > 0)
						{
							// For "products" the code is appended to the description.
							if (strDesc.equalsIgnoreCase("products"))
								strDesc += " - " + objItm._strCode;
							objItm.CreateBitmap(true);
							objItm._imgContent.setImageBitmap(objItm._bmpPayload);
							_tvItemDesc.setText(strDesc);
							_ivPayload.setImageBitmap(objItm._bmpPayload);
							// The shared animator is reset and its duration reapplied so a changed
							// bauble life takes effect on the next selection.
							_animFadeOutImg.reset();
							_animFadeOutImg.setDuration((_objSettings._iBaubleLife-2)*1000);
							_rlPayload.startAnimation(_animFadeOutImg);
						}
						else
							_rlPayload.setVisibility(View.GONE);
					}
				}
			}
		});

        return imgItem;
    }

	/** Pop up alert dialog informing of failure to detect anything and requesting decode resume
	 * 
	 * @param iMsgID	string resource containing message
	 */
	public void DetectImageFailed(int iMsgID)
	{
		ShowDialog(this, getString(R.string.Sorry), getString(iMsgID), new Runnable()
			{
				@Override public void run()
				{
					// Decoding resumes only when the user presses OK.
					StartPreview(_thdDecode.GetHandler(), DecodeHandler.MSGID_DO_DECODE);
				}
			});
	}

	/**
	 * Get the activity handler, generally to route messages from framework like camera
	 * @return activity main looper handler
	 */
	public Handler GetHandler() { return _objHandler; }

	/** Create stub SubtitleController objects needed by MediaPlayer.
	 * 
	 * @param objCtx		current context
	 * @param objMediaPlayer	MediaPlayer instance to protect
	 */
	public static void InhibitMediaPlayerErrorHack(Context objCtx, MediaPlayer objMediaPlayer)
	{
		// Every reflective step is wrapped so that, where these hidden classes or members are
		// absent, the beeper setup continues unaffected.
		try
		{
			Class<?> cMediaTimeProvider = Class.forName("android.media.MediaTimeProvider");
			Class<?> cSubtitleController = Class.forName("android.media.SubtitleController");
			Class<?> cSubtitleControllerAnchor = Class.forName("android.media.SubtitleController$Anchor");
			Class<?> cSubtitleControllerListener = Class.forName("android.media.SubtitleController$Listener");
 
			//Creates an instance of the SubtitleController
			Constructor<?> oConstructor = cSubtitleController.getConstructor(new Class[]{Context.class, cMediaTimeProvider, cSubtitleControllerListener});
			Object oSubtitleInstance = oConstructor.newInstance(objCtx, null, null);
 
			//Sets the mHandler variable on the SubtitleController to an empty Handler
			Field oFld = cSubtitleController.getDeclaredField("mHandler");
			oFld.setAccessible(true);
			try
			{
				oFld.set(oSubtitleInstance, new Handler());
				
				//Sets the SubtitleAnchor to null
				Method mSetSubtitleAnchor = objMediaPlayer.getClass().getMethod("setSubtitleAnchor",
				    new Class[] {cSubtitleController, cSubtitleControllerAnchor});
				
				mSetSubtitleAnchor.invoke(objMediaPlayer, oSubtitleInstance, (Object) null); 
				// A null parameter will need a cast so it'll work right
			}
			catch (IllegalAccessException e) { return; }
			finally { oFld.setAccessible(false); }
		}
		catch (Throwable e) { ; }
	}

	/**
	 * Initialize decode beep status indicator MediaPlayer
	 */
	private void InitDecodeBeeper()
	{
		if (_objMediaPlayer == null)
		{
			_objMediaPlayer = new MediaPlayer();
            // Must run before setDataSource and prepare.
            InhibitMediaPlayerErrorHack(this, _objMediaPlayer);
			_objMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_objMediaPlayer.setOnCompletionListener(_objBeepListener);
	
			AssetFileDescriptor afdBeep = getResources().openRawResourceFd(R.raw.decode);
			try {
				_objMediaPlayer.setDataSource(afdBeep.getFileDescriptor(), 
					afdBeep.getStartOffset(), afdBeep.getLength());
				afdBeep.close();
				_objMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				_objMediaPlayer.prepare();
			} catch (Throwable e) { _objMediaPlayer = null; }
		}
	}

	/**
	 * Initialize camera preview before Lollipop
	 */
	private void InitializePreview()
    {
		// If there is more than 1 rear facing camera use the first one
		int iNumCams = Camera.getNumberOfCameras();
		if (iNumCams > 0)
		{
			_objCamPreview._objParent = this;
			Camera.CameraInfo objCamInfo = new Camera.CameraInfo();
			int iIdx = 0;
			for (; iIdx < iNumCams; iIdx++)
			{
				Camera.getCameraInfo(iIdx, objCamInfo);
				if (objCamInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					break;
			}
			// The loop leaves iIdx equal to iNumCams only when no camera faces back.
			if (iIdx >= iNumCams) iIdx = iNumCams - 1;	// use last one if no rear facing camera
			_fHaveFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
			_objCamPreview.SetCameraID(iIdx, _fHaveFlash);
			_objCamPreview._vwReticle = findViewById(R.id.vwReticle);
		}
		else
			_objCamPreview.SetPreviewImage(R.drawable.howto_image_01);
    }

	/**
	 * Initialize camera preview for Lollipop and above
	 */
	@TargetApi(21)
	private void InitializePreview2()
    {
		// Search from the last camera down for a rear facing one
		CameraManager objCamMgr = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
		try
		{
			String[] astrCamIDs = objCamMgr.getCameraIdList();
			int iNumCams = astrCamIDs.length;
			if (iNumCams > 0)
			{
				_objCamPreview._objParent = this;
				CameraCharacteristics objCamInfo;
				int iIdx = iNumCams;
				// Walks downward, so the highest-index rear camera is chosen; the loop stops at
				// index 0 if none is found.
				while (iIdx > 0)
				{
					iIdx--;
					objCamInfo = objCamMgr.getCameraCharacteristics(astrCamIDs[iIdx]);
					Integer iVal = objCamInfo.get(CameraCharacteristics.LENS_FACING);
					if (iVal != null && iVal == CameraCharacteristics.LENS_FACING_BACK) break;
				}

				if (iIdx >= iNumCams) iIdx = iNumCams - 1;	// use last one if no rear facing camera
				_fHaveFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
				_objCamPreview.SetCameraID(iIdx, _fHaveFlash);
				_objCamPreview._vwReticle = findViewById(R.id.vwReticle);
			}
			else
				_objCamPreview.SetPreviewImage(R.drawable.howto_image_01);
		}
		catch (CameraAccessException e)
		{
			_objCamPreview.SetPreviewImage(R.drawable.howto_image_01);
		}
    }

	/** Determine if the passed code is not one we already have
	 *
	 * @param strCode	newly received code
	 * @return true when not found in existing list
	 */
	public boolean IsNewCode(String strCode)
	{
		synchronized (_syncPayload)
		{
			int iCnt = _llPayload.getChildCount();
			HistoryItem objItm;
			ImageView vwImg;
			// Placeholders carry an empty code, so an empty strCode counts as already present
			// while any placeholder remains.
			for (int iIdx = 0; iIdx < iCnt; iIdx++) if ((vwImg = (ImageView)_llPayload.getChildAt(iIdx)) != null &&
                    (objItm = (HistoryItem)vwImg.getTag()) != null && strCode.equals(objItm._strCode))
				return false;

			return true;
		}
	}

	/**
	 * Beep at the user to tell them a barcode has been scanned
	 */
	public void PlayDecodeBeep()
	{
		// Play decode beep tone if it is enabled
		if (_objSettings._fChime && _objMediaPlayer != null)
			_objMediaPlayer.start();
	}

	/**
	 * Start or stop audio capture, then restart the camera preview.
	 * @param fDoAudio	new capture status; true for start, false for end
	 */
	public void SetMode(boolean fDoAudio)
    {
        if (fDoAudio)
        {
            // Without record permission the label says so and nothing is recorded, but the
            // feedback view and label are still shown.
            int iPermStatus = ContextCompat.checkSelfPermission(MainApplication._objAppCtx, Manifest.permission.RECORD_AUDIO);
            if (iPermStatus != PackageManager.PERMISSION_GRANTED)
                _lblListening.setText(R.string.CantListen);
            else
            {
                _lblListening.setText(R.string.Listening);
                _objAudioCap.StartRecording();
            }
            _vwAudioFeedback.setVisibility(View.VISIBLE);
            _lblListening.setVisibility(View.VISIBLE);
        }
        else
        {
            _objAudioCap.StopRecording();
            _lblListening.setVisibility(View.GONE);
            _vwAudioFeedback.setVisibility(View.GONE);
        }

		// Kick off the preview again. This is required to setup video surface.
		if (_objCamPreview != null)
		{
			// Clearing the prepared flag and requesting layout forces the surface to be set up
			// again before the preview restarts.
			_objCamPreview._fSurfacePrepared = false;
			_objCamPreview.requestLayout();
			StartPreview(_thdDecode.GetHandler(), DecodeHandler.MSGID_DO_DECODE);
		}
    }

    /** Provides singular method for separate dialogs to be shown
	 *
	 * @param act	host activity
	 * @param title	dialog title
	 * @param message	dialog message
	 * @param after	runnable to execute on dismiss
	 */
	public static void ShowDialog(Activity act, String title, String message, final Runnable after)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        dialog.setTitle(title);
        // The dialog cannot be cancelled, so the follow-up runnable always runs through the OK
        // button.
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialog, int which)
                {
                    if (after != null)
                        after.run();
                }
            });
        dialog.show();
    }

	/** Save the watermark string and display an initial value of 15 seconds
	 *
	 * @param strWatermark	gapless payload
	 */
	public void StartFadeMarkCountDown(String strWatermark)
	{
		_lFadeMarkTick = System.currentTimeMillis();
		_iFadeMarkSecs = 15;
		_strFMWatermark = strWatermark;
		_tvFMCounter.setTextColor(0xff00ff00);
		_tvFMCounter.setText(String.valueOf(_iFadeMarkSecs));
		_tvFMCounter.setVisibility(View.VISIBLE);
	}

    /** Start the camera preview, checking to be sure it's actually started
     *
     * @param objHndlr	handler to receive each frame; set to null to disable
     * @param iMsgID	message ID to place on the frame
     */
    public void StartPreview(final Handler objHndlr, final int iMsgID)
    {
        // On failure the dialog retries with the same handler and message ID, repeating until the
        // preview starts.
        if (_objCamPreview.StartPreview(objHndlr, iMsgID, _fFlashOn))
            _fPreviewActive = true;
        else
            ShowDialog(this, getString(R.string.Error), getString(R.string.StartCameraFailed), new Runnable()
                {
                    @Override public void run()
                    {
                        StartPreview(objHndlr, iMsgID);
                    }
                });
    }

	/** Updates the payload list on the second line of the main activity
	 *
	 * @param lstItems list of newly un-cached items ready for display
	 */
	public void UpdatePayloadList(ArrayList<HistoryItem> lstItems)
	{
		synchronized (_syncPayload)
        {
            if (_objCurrItem != null)
            {
                _objCurrItem.CreateBitmap(false);                    // redraw previous item as unselected
                if (_objCurrItem._imgContent != null)
                {
                    _objCurrItem._imgContent.setBackgroundColor(HistoryItem._iUnselBGColor);
                    if (_objCurrItem._strName != null && _objCurrItem._strName.length() > 0)
                        _objCurrItem._imgContent.setImageBitmap(_objCurrItem._bmpPayload);
                }
            }

            // The list is walked from the end so index 0 is handled last; each icon is inserted at
            // position 0, so for items [A, B, C] the row reads A, B, C with A, the current item,
            // at the front.
            for (int iIdx = lstItems.size(); iIdx-- > 0; )
            {
                HistoryItem objItmNew = lstItems.get(iIdx);

                // Try to find current item in list to eliminate duplicate rows (important for FadeMark)
                ImageView imgItem;
                int iCnt = _llPayload.getChildCount();
                // A match needs the same code, source, content type, URI and image URI. The new
                // item then takes over the old bitmap, file and view, and the old view is removed
                // so it can be re-added at the front.
                while (iCnt-- > 0)
                {
                    imgItem = (ImageView) _llPayload.getChildAt(iCnt);
                    HistoryItem objItmOld = (HistoryItem) imgItem.getTag();
                    if (objItmNew._strCode.equals(objItmOld._strCode) &&
                            objItmNew._iSource == objItmOld._iSource &&
                            objItmNew._iContType == objItmOld._iContType &&
                            objItmNew._strURI.equals(objItmOld._strURI) &&
                            objItmNew._strImgURI.equals(objItmOld._strImgURI))
                    {															// same payload, keep old info
                        objItmNew._bmpPayload = objItmOld._bmpPayload;
                        objItmNew._filImage = objItmOld._filImage;
                        objItmNew._imgContent = objItmOld._imgContent;
                        _llPayload.removeViewAt(iCnt);
                        break;
                    }
                }

                // Only the current item (index 0) with a non-zero source is drawn as selected.
                objItmNew.CreateBitmap(iIdx == 0 && objItmNew._iSource != 0);

                // FadeMark items never get an icon in the row, but they still pass through the
                // history update, current-item and download steps below.
                if (!objItmNew._fIsFadeMark)
                {														// for non-FadeMark, add payload icon to list
                    if ((imgItem = objItmNew._imgContent) == null)
                    {
                        imgItem = CreatePayoffItem(objItmNew);
                        imgItem.setImageBitmap(objItmNew._bmpPayload);
                    }
                    else if (iIdx == 0)
                        imgItem.setImageBitmap(objItmNew._bmpPayload);

                    imgItem.setBackgroundColor(objItmNew._fSelected ? HistoryItem._iSelBGColor : HistoryItem._iUnselBGColor);

                    _llPayload.addView(objItmNew._imgContent, 0);
                    // The row never exceeds MAX_PAYOFF_ITEMS; between MIN and MAX a trailing
                    // placeholder (empty code) is dropped, so real items replace the five blank
                    // slots before the row grows. With five placeholders, the first real item
                    // makes six children and the last blank one is removed.
                    if (_llPayload.getChildCount() > MAX_PAYOFF_ITEMS)
                        _llPayload.removeViewAt(MAX_PAYOFF_ITEMS);
                    else if (_llPayload.getChildCount() > MIN_PAYOFF_ITEMS)
                    {
                        iCnt = _llPayload.getChildCount() - 1;
                        HistoryItem hiTmp = (HistoryItem)((ImageView)_llPayload.getChildAt(iCnt)).getTag();
                        if (hiTmp == null || hiTmp._strCode.length() < 1)
                            _llPayload.removeViewAt(iCnt);
                    }
                }

                if (iIdx == 0)
                {                                                              // current(last) item?
					MainApplication._objHistTbl.UpdateHistoryItem(objItmNew);
					if (objItmNew._iSource != 0)
                    {
						_objCurrItem = objItmNew;
						String strDesc = objItmNew._strName;

						if (strDesc.equalsIgnoreCase("products"))
							strDesc += " - " + objItmNew._strCode;
						_tvItemDesc.setText(strDesc);
						_ivPayload.setTag(objItmNew);
						_ivPayload.setImageBitmap(objItmNew._bmpPayload);
						_rlPayload.clearAnimation();
						_rlPayload.setAlpha(1.0f);
						_rlPayload.setVisibility(View.VISIBLE);

						// Start animation of bauble if local image exists
						if (objItmNew._filImage != null)
						{
							_animFadeOutImg.reset();
							_animFadeOutImg.setDuration((_objSettings._iBaubleLife - 2) * 1000);
							_rlPayload.startAnimation(_animFadeOutImg);
						}
					}
                }

				// Every item without a local file is downloaded, FadeMark or not.
				if (objItmNew._filImage == null)
				{
					// Need to download image for this payload.
					AsyncTaskDnldImg taskDnldImg = new AsyncTaskDnldImg();
					taskDnldImg.execute(objItmNew);
				}

                // The 1500 ms delay lets the bauble be seen before the viewer opens.
                if (iIdx == 0 && objItmNew._fDirect && objItmNew._iSource != 0)	// want to go directly to the payload?
                {
                    final HistoryItem objItem = objItmNew;
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override public void run()
                        {
                            ViewPayoff(objItem);
                        }
                    }, 1500);
                }
            }
        }
	}

	/** Open the payoff URI of an item in a viewer
	 * 
	 * @param objItem	item whose payload should be display
	 */
	private void ViewPayoff(HistoryItem objItem)
	{
		try { 
			String strURI = objItem._strURI;
			if (strURI != null && strURI.length() > 0)
			{
				if (!strURI.contains("://")) strURI = "http://" + strURI;
				Uri objURI = Uri.parse(strURI);
				if (objURI != null)
				{
					Intent objIntent = new Intent(Intent.ACTION_VIEW, objURI);
					startActivity(objIntent);
				}
			}
		}
		catch(Throwable e)
		{
			// After the error is dismissed, frame delivery is re-armed so decoding resumes.
			ShowDialog(this, getString(R.string.Error), getString(R.string.ViewPageFailed), new Runnable()
			{
				@Override public void run()	{ ArmFrameHandler(); }
			});
		}
	}

	/** Request last known location
	 * 
	 * @return	location or null for failure
	 */
	public Location GetLocation()
	{
        Location location = null;
		try
		{
            // The latest fix from onLocationChanged wins; otherwise the provider's last known
            // location, or null when there is no provider.
            location = _objCurrLocation != null ? _objCurrLocation
                    : (_strLocProvider != null ? _objLocationMgr.getLastKnownLocation(_strLocProvider) : null);
        }
		catch(SecurityException e) { ; }

        return location;
	}

	// ================================
	// LocationListener implementation
	// ================================

	/** Save advised location
	 *
	 * @param location	passed to us by location manager
	 */
	@Override public void onLocationChanged(Location location)
	{
		_objCurrLocation = location;
	}

	/** Provider disabled stub
	 *
	 * @param provider	provider name
	 */
	@Override public void onProviderDisabled(String provider)
	{
		;
	}

	/** Provider enabled stub
	 *
	 * @param provider	provider name
	 */
	@Override public void onProviderEnabled(String provider)
	{
		;
	}

	@Override public void onStatusChanged(String provider, int status, Bundle extras)
	{
		;
	}

    // ================================
    // BeaconDetectListener implementation
    // ================================

	/** Called by individual beacon objects when a beacon is first or has completed dead zone
	 *
	 * @param objBeaconItm	reference to beacon that was detected
	 */
	@Override public void OnBeaconDetected(BeaconItem objBeaconItm)
	{
        if (MainApplication._hmBeaconInfo != null && !objBeaconItm._fWasDisplayed)
        {
            String strCode = objBeaconItm._strMajorMinor.toUpperCase();
            long lLastSeen = MainApplication._objHistTbl.GetVisited(strCode);
			Calendar calLastSeen = new GregorianCalendar();
			calLastSeen.setTimeInMillis(lLastSeen);
            Calendar calNow = GregorianCalendar.getInstance();

            // Both tests must pass: at least 12 hours since the last visit and a different
            // calendar date. A visit at 08:00 and another at 21:00 the same day is 13 hours apart
            // but still suppressed.
            if ((calNow.getTimeInMillis() - lLastSeen)  >= 12 * 60 * 60 * 1000 &&	// not in last 12 hours
                    (calNow.get(Calendar.DATE) != calLastSeen.get(Calendar.DATE) ||		// AND different day
                     calNow.get(Calendar.MONTH) != calLastSeen.get(Calendar.MONTH) ||
                     calNow.get(Calendar.YEAR) != calLastSeen.get(Calendar.YEAR)))
            {
                if (_fAppActive)        // active; post success/new message
                {
                    // Marking it displayed keeps the re-check in OnBeaconInfoParsed from posting
                    // it again.
                    objBeaconItm._fWasDisplayed = true;
                    objBeaconItm._fWasNotified = true;
                    int iBCType = ContentServer.cbCL_BCTYP_BEACON;
                    Message objMsg = Message.obtain(_objHandler, DecodeHandler.MSGID_DECODED, ContentServer.cbCL_ModPCodeBeacon, iBCType, strCode);
                    if (objMsg != null)
                        objMsg.sendToTarget();
                }
                else if (!objBeaconItm._fWasNotified)   // background, haven't already sent a notification
                {
                    // The notified flag limits background alerts to one per beacon object.
                    objBeaconItm._fWasNotified = true;

                    // see if we have any info for it
                    BeaconInfo bcnInfo = MainApplication._hmBeaconInfo.get(strCode);
                    if (bcnInfo == null)
                        bcnInfo = MainApplication._hmBeaconInfo.get("0");

                    if (bcnInfo != null)
                    {       // Send beacon alert using info found
                        // A content type of -1 is what onPostExecute checks (below zero) to post a
                        // notification instead of updating the row.
                        HistoryItem hstItem = new HistoryItem(0,
                                ContentServer.cbCL_BCTYP_BEACON, HistoryItem.CONTTYPE_NOTIF, ContentServer.cbCL_ModPCodeBeacon, null,
                                strCode, "", bcnInfo._strMessage, "", bcnInfo._strIconURL, false);

                        AsyncTaskDnldImg taskDnld = new AsyncTaskDnldImg();
                        taskDnld.execute(hstItem);
                    }
					else
					{           // Send default beacon alert notification
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 0);
						Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
						String msg = getString(R.string.NotificationMsg);

						mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
						mBuilder.setSmallIcon(R.drawable.hdr_logo);
						mBuilder.setSound(soundUri);
						mBuilder.setContentTitle("MojoTags beacon nearby");
						mBuilder.setContentText(msg);
						mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
						mBuilder.setContentIntent(contentIntent);
						// All alerts share NOTIFICATION_ID, so a new one replaces any previous
						// one.
						mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					}
                }
            }
        }
	}

    /** Called when new beacon info is loaded by the parser (a beacon may have been detected already)
	 *
	 *  @param fCheckAll flag, when set, advises that currently detected beacons should be re-checked for notify
     */
    @Override public void OnBeaconInfoParsed(boolean fCheckAll)
    {
        // Each launch code is posted once and the list is then cleared.
        synchronized (MainApplication._lstInitCodes)
        {               // add any codes passed in with the launch intent
            for (String strCode : MainApplication._lstInitCodes)
            {
                int iBCType = 1;
                Message objMsg = Message.obtain(_objHandler, DecodeHandler.MSGID_DECODED, ContentServer.cbCL_ModPCodeUnk, iBCType, strCode);
                if (objMsg != null)
                    objMsg.sendToTarget();
            }
            MainApplication._lstInitCodes.clear();
        }

        // The beacon map is locked while its values are iterated.
        if (fCheckAll) synchronized (MainApplication._hmBeacons)
        {
            Collection<BeaconItem> lstBcnItms = MainApplication._hmBeacons.values();
            for (BeaconItem objBcnItm : lstBcnItms)
            {
                if (!objBcnItm._fWasDisplayed)
                    OnBeaconDetected(objBcnItm);
            }
        }
    }

    // ================================
	//	Main Thread Containter Classes
	// ================================

    /* Separate thread to download icon only for items that are loaded
     * While the network call occurs in its own thread, the completion
     * notification runs on the main GUI thread (allowing updates).
     */
	private class AsyncTaskDnldImg extends AsyncTask<HistoryItem, Void, Boolean>
	{
		HistoryItem _objItem;

		@Override protected Boolean doInBackground(HistoryItem... params)
		{
			_objItem = params[0];
            // With no image URI, onPostExecute still runs with false, so a beacon alert falls back
            // to the launcher icon.
            if (_objItem._strImgURI == null)
                return false;

			ImageDownload objDnld = new ImageDownload(_objItem);
            return objDnld.IssueRequest();
		}

		@Override protected void onPostExecute(final Boolean fSuccess)
		{
            if (_objItem._iContType < 0)
			{		// beacon notification
				NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.this, 0, new Intent(MainActivity.this, SplashActivity.class), 0);
				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.this);

				if (_objItem._filImage != null && _objItem._filImage.exists())
					mBuilder.setLargeIcon(BitmapFactory.decodeFile(_objItem._filImage.getPath()));
				else
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

				String strTitle;
				String strMessage;
				// The delimiter must come after the first character; "Sale|Today only" gives title
				// "Sale" and message "Today only", while a leading "|" leaves the whole text as
				// the message.
				int iDelimIdx = _objItem._strDesc.indexOf('|');
				if (iDelimIdx > 0)
				{
					strTitle = _objItem._strDesc.substring(0, iDelimIdx);
					strMessage = _objItem._strDesc.substring(iDelimIdx+1);
				}
				else
				{
					strTitle = "MojoTags beacon nearby";
					strMessage = _objItem._strDesc;
				}

				mBuilder.setSmallIcon(R.drawable.hdr_logo);
				mBuilder.setSound(soundUri);
				mBuilder.setContentTitle(strTitle);
				mBuilder.setContentText(strMessage);
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage));
				mBuilder.setContentIntent(contentIntent);
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			}
            else
            {		// normal notification
                if (fSuccess && _objItem._imgContent != null)
                {
                    // The row icon is refreshed only after a successful download; FadeMark items
                    // have none.
                    _objItem._imgContent.setImageBitmap(_objItem._bmpPayload);
                    _llPayload.invalidate();
                }

                // The bauble fade starts here only for the item still shown as current; an item
                // replaced meanwhile just gets its row icon.
                if (_objItem == _objCurrItem)
                {			// needs big bauble anim start
                    _ivPayload.setImageBitmap(_objItem._bmpPayload);
                    _animFadeOutImg.reset();
                    _animFadeOutImg.setDuration((_objSettings._iBaubleLife - 2) * 1000);
                    _rlPayload.startAnimation(_animFadeOutImg);
                }
            }
		}
	}
}
