/*
 * Turns messages from the decode thread into content lookups. A decoded code or a captured image
 * starts an AsyncTaskLookup, which queries a ContentServer in the background and hands the
 * resulting items to MainActivity's payload list. Only the newest lookup keeps a progress dialog;
 * starting a new lookup takes the previous task's dialog and dismisses it. When a lookup ends, the
 * scan source that produced it is re-armed, either the frame handler or the audio capture.
 * Fade-mark codes are answered locally, and count-down messages update the fade-mark counter.
 */
package com.velmera.mojotags;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.velmera.utils.XmlTextReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class MainActivityHandler extends Handler {
	/**
	 * The most recently started lookup, kept so that a newer lookup can take over its progress
	 * dialog.
	 */
	public AsyncTaskLookup _taskLookup;
	/**
	 * Server number and key value, passed with BENC_3DES to each ContentServer the lookup task
	 * creates.
	 */
	public int _iSrvrNum = 0;
	public int _iEncKey = 0;
	public String _strCID;
	private MojoSettings _objSettings;
	private MainActivity _objParent;
	private static final String STR_ADS_ON = "_mojo_adson";
	private static final String STR_ADS_OFF = "_mojo_adsoff";
	/**
	 * Last bitmap decoded by ScaleImage, shared statically; it is set only when downscaling ran,
	 * and is null if the final decode failed.
	 */
	public static Bitmap _bmpLastImg = null;
	
	
	public MainActivityHandler(MainActivity objActivity) {
		_objParent = objActivity;
		_objSettings = MojoSettings.GetInstance();
		// The client ID is read once here, so later changes to the settings' client ID do not
		// reach lookups started by this handler.
		_strCID = _objSettings._strClientID;
	}
	/**
	 * For MSGID_DECODED, arg1 carries the source module, arg2 the code type, and obj the code
	 * string, or null when nothing was decoded.
	 */
	public void handleMessage(Message objMsg) {
		switch (objMsg.what) {
		case DecodeHandler.MSGID_DECODED:
			if (objMsg.obj == null) { // nothing found
				// re-enable decode
				switch (objMsg.arg1) {
				case ContentServer.cbCL_ModPCodeWmark:
				case ContentServer.cbCL_ModPCodeZXing:
					_objParent.ArmFrameHandler();
					break;
				case ContentServer.cbCL_ModPCodeAudio:
					_objParent._objAudioCap.fPaused = false;
					break;
				}
				break;
			}
			boolean fIsFadeMark = false;
			if (objMsg.arg1 != ContentServer.cbCL_ModPCodeUnk)
				_objParent.PlayDecodeBeep();
			String strCode = new String((String)objMsg.obj);
			// With type 1, the two ads toggle codes only change the setting. They are never added
			// to history or looked up; the camera goes on scanning.
			if (objMsg.arg2 == 1) {
				if (strCode.equalsIgnoreCase(STR_ADS_ON)) {
					_objSettings.SetIntroAds(true);
					_objParent.ArmFrameHandler();
					break;
				} else if (strCode.equalsIgnoreCase(STR_ADS_OFF)) {
					_objSettings.SetIntroAds(false);
					_objParent.ArmFrameHandler();
					break;
				}
			}
			// Every other decoded code is recorded in history before the lookup, whatever the
			// lookup returns.
			MainApplication._objHistTbl.AddHistoryItem(strCode, objMsg.arg2);
			int iProgressMsg;
			switch (objMsg.arg1) {
			case ContentServer.cbCL_ModPCodeUnk:
				iProgressMsg = R.string.hdr_getting_offers;
				break;
			case ContentServer.cbCL_ModPCodeAudio:
				iProgressMsg = R.string.hdr_detect_audio;
				break;
			case ContentServer.cbCL_ModPCodeDetect:
				iProgressMsg = R.string.hdr_detect_image;
				break;
			default:
				iProgressMsg = R.string.hdr_looking_up;
				break;
			}
			ProgressDialog dlgProgress;
			// A beacon code runs its lookup with no progress dialog.
			if (objMsg.arg2 == ContentServer.cbCL_BCTYP_BEACON)
				dlgProgress = null;
			else if (objMsg.arg1 == ContentServer.cbCL_ModPCodeWmark && 
					MainApplication.CodeIsFadeMarkWM(strCode)) {
				// A watermark fade mark is answered locally: the counter is hidden, one check-mark
				// item with the fade mark's message and payoff is shown at once, and scanning
				// resumes; the lookup below still runs but its result is dropped.
				FadeMarkInfo fmInfo = MainApplication.FadeMarkInfoByWatermark(strCode);
				if (fmInfo != null) {
					_objParent._tvFMCounter.setVisibility(View.GONE);
					dlgProgress = null;
					fIsFadeMark = true;
					
					ArrayList<HistoryItem> lstItems;
					HistoryItem objItem;
					
					lstItems = new ArrayList<HistoryItem>(1);
					objItem = new HistoryItem(0, objMsg.arg2, 1, objMsg.arg1, null, strCode, 
							fmInfo._strMessage, "", fmInfo._strPayoff, null, false);
					objItem._fIsFadeMark = true;
					objItem._filImage = new File(MainApplication._filImgPath,"CheckMark.png");
					lstItems.add(objItem);
					_objParent.UpdatePayloadList(lstItems);
					
					_objParent.ArmFrameHandler();
				} else
					dlgProgress = new ProgressDialog(_objParent, 0);
			} else if (objMsg.arg1 == ContentServer.cbCL_ModPCodeZXing &&
					MainApplication.CodeIsFadeMarkBC(strCode)) {
				// A bar-code fade mark shows no item yet; it resumes scanning and starts the
				// count-down with the fade mark's watermark.
				FadeMarkInfo fmInfo = MainApplication.FadeMarkInfoByBarCode(strCode);
				if (fmInfo != null) {
					dlgProgress = null;
					fIsFadeMark = true;
					_objParent.ArmFrameHandler();
					_objParent.StartFadeMarkCountDown(fmInfo._strWatermark);
				} else
					dlgProgress = new ProgressDialog(_objParent, 0);
			} else
				dlgProgress = new ProgressDialog(_objParent, 0);
			if (dlgProgress != null) {
				dlgProgress.setIndeterminate(true);
				dlgProgress.setCancelable(false);
				dlgProgress.setMessage(_objParent.getResources().getString(iProgressMsg));
				dlgProgress.show();
			}
			// Only the previous task's dialog is taken and dismissed; the task itself is not
			// cancelled, and its onPostExecute then finds no dialog to close.
			if (_taskLookup != null) {
				ProgressDialog objDlg;
				objDlg = _taskLookup._dlgProgress;
				_taskLookup._dlgProgress = null;
				if (objDlg != null && objDlg.isShowing()) {
					try { objDlg.dismiss(); }
					catch (Throwable e1) { }
				}
			}
			_taskLookup = new AsyncTaskLookup();
			_taskLookup._dlgProgress = dlgProgress;
			_taskLookup._strCode = strCode;
			_taskLookup._iSource = objMsg.arg1;
			_taskLookup._iType = objMsg.arg2;
			_taskLookup._fIsFadeMark = fIsFadeMark;
			// A null image argument makes doInBackground run a code lookup instead of image
			// detection.
			_taskLookup.execute((byte[])null);
			break;
		case DecodeHandler.MSGID_DO_DETECT:
			// A null capture reports an image capture error instead of starting detection.
			byte[] abImgData = (byte[])objMsg.obj;
			if (abImgData != null)
				DetectImage(abImgData);
			else
				_objParent.DetectImageFailed(R.string.image_capture_error);
			break;
		case DecodeHandler.MSGID_BTSVC_STRTD:
			MainApplication._objAppCtx.StartBLEScan();
			break;
		case DecodeHandler.MSGID_COUNT_DOWN:
			int iCounter = objMsg.arg1;
			// At 10 the text turns yellow and at 5 it turns red (ARGB values); other positive
			// counts only change the digits, so the colour set earlier stays.
			if (iCounter > 0) {
				_objParent._tvFMCounter.setText(String.valueOf(iCounter));
				if (iCounter == 5)
					_objParent._tvFMCounter.setTextColor(0xffff0000);
				else if (iCounter == 10)
					_objParent._tvFMCounter.setTextColor(0xffffff00);
			} else {
				// A count of zero or below means the count-down ran out: the counter is hidden and
				// a red-cross item reading Code not found replaces the payload list.
				_objParent._tvFMCounter.setVisibility(View.GONE);
				ArrayList<HistoryItem> lstItems;
				HistoryItem objItem;
				
				lstItems = new ArrayList<HistoryItem>(1);
				objItem = new HistoryItem(0, -54, 1, 1, null, "", 
						"Code not found", "", "", null, false);
				objItem._fIsFadeMark = true;
				objItem._filImage = new File(MainApplication._filImgPath,"RedX.png");
				lstItems.add(objItem);
				_objParent.UpdatePayloadList(lstItems);
			}
			break;
		}
	}
	/**
	 * Same hand-over as for a decoded code, but with no code string: the task gets the raw image
	 * with the detect source and image type, and the code comes back from the server.
	 */
	private void DetectImage(byte[] abData) {
		ProgressDialog dlgProgress;

		dlgProgress = new ProgressDialog(_objParent, 0);
		dlgProgress.setIndeterminate(true);
		dlgProgress.setCancelable(false);
		dlgProgress.setMessage(_objParent.getResources().getString(R.string.hdr_detect_image));
		dlgProgress.show();
		
		if (_taskLookup != null) {
			ProgressDialog objDlg;
			objDlg = _taskLookup._dlgProgress;
			_taskLookup._dlgProgress = null;
			if (objDlg != null && objDlg.isShowing()) {
				try { objDlg.dismiss(); }
				catch (Throwable e) { }
			}
		}
		_taskLookup = new AsyncTaskLookup();
		_taskLookup._dlgProgress = dlgProgress;
		_taskLookup._strCode = null;
		_taskLookup._iSource = ContentServer.cbCL_ModPCodeDetect;
		_taskLookup._iType = ContentServer.cbCL_BCTYP_IMAGE;
		_taskLookup.execute(abData);
	}
	/**
	 * Returns the input unchanged when its bounds can't be read or when both sides are at most 640
	 * pixels.
	 */
	private byte[] ScaleImage(byte[] abImgData) {
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		bmpOptions.inJustDecodeBounds = true;
		Bitmap bmpImg = BitmapFactory.decodeByteArray(abImgData, 0, abImgData.length, bmpOptions);
		int iImgCX = bmpOptions.outWidth;
		int iImgCY = bmpOptions.outHeight;
		if (iImgCX <= 0 || iImgCY <= 0)
			return abImgData;
		int iSampleSize;
		// Doubles the sample size until both halved sides fit within 640; for example, 2000x1500
		// becomes 1000x750 and then 500x375, giving a sample size of 4.
		for (iSampleSize = 1; iImgCX > 640 || iImgCY > 640; iSampleSize *= 2, iImgCX /= 2, iImgCY /= 2) ;
		if (iSampleSize <= 1)
			return abImgData;
	
		// keep halving the JPEG until it fits the size limit
		int iSizeLimit = 65536;
		do {
			bmpOptions.inJustDecodeBounds = false;
			bmpOptions.inSampleSize = iSampleSize;
			bmpImg = BitmapFactory.decodeByteArray(abImgData, 0, abImgData.length,
				bmpOptions);
			// If decoding or compressing fails, the bytes from the last good pass, or the original
			// bytes, are returned.
			if (bmpImg == null)
				break;
			ByteArrayOutputStream strmImg = new ByteArrayOutputStream(iSizeLimit);
			if (!bmpImg.compress(Bitmap.CompressFormat.JPEG, 60, strmImg))
				break;
			abImgData = strmImg.toByteArray();
			// Later passes decode the JPEG just produced at half size, so each pass halves the
			// sides again until the bytes fit within 64 KiB.
			iSampleSize = 2;
		} while (abImgData.length > iSizeLimit);
		_bmpLastImg = bmpImg;
		return abImgData;
	}
	/**
	 * Also serves as the XML element handler for the reply: BeginElement picks which field the
	 * text goes into, ElementData appends the text, and each closing links element adds one
	 * HistoryItem to _lstItems.
	 */
	protected class AsyncTaskLookup extends AsyncTask<byte[], Void, Integer> implements XmlTextReader.ElementHandler {
		public ProgressDialog _dlgProgress;
		public String _strCode;
		public int _iSource;
		public int _iType;
		public boolean _fIsFadeMark;
		private ContentServer _objCS;
		private ArrayList<HistoryItem> _lstItems;
		private int _iElemNum;
		private String _strItemURI;
		private String _strItemName;
		private String _strItemDesc;
		private String _strItemImgURI;
		private int _iContType;
		private boolean _fDirect;
		
		@Override
		protected Integer doInBackground(byte[]... abData) {
			_objCS = new ContentServer(_strCID, _iSrvrNum, ContentServer.BENC_3DES, _iEncKey);
			int iResult;
			
			// A non-null image means detection, so no demographics are sent and the image is
			// scaled first; otherwise demographics are attached to the code lookup when they have
			// changed.
			if (abData[0] != null) {
				_objCS._bLookupFunc = 34;
				_objCS._abDemogs = null;
				abData[0] = ScaleImage(abData[0]);
			} else {
				if (MainActivityHandler.this._objSettings._fDemogsChanged)
					_objCS._abDemogs = MainActivityHandler.this._objSettings._abDemogsData;
				if (_iSource == 8 || _iSource == 0)
					_objCS._bLookupFunc = 43;
				else
					_objCS._bLookupFunc = 34;
			}
			_objCS._bLookupFunc = 43;
			iResult = _objCS.CodeLookup(_strCode, (byte)_iSource, (byte)_iType, 
					MainActivityHandler.this._objParent.GetLocation(), abData[0]);
			// Fade-mark codes skip the retry and always report success. onPostExecute then returns
			// before touching the payload list.
			if (_fIsFadeMark)
				return new Integer(ContentServer.CSREQ_RET_SUCCESS);
			// retry the lookup once
			if (iResult == ContentServer.CSREQ_RET_RETRY) {
				iResult = _objCS.CodeLookup(_strCode, (byte)_iSource, (byte)_iType,
						MainActivityHandler.this._objParent.GetLocation(), abData[0]);
			}
			// A code not found is handled like a success here, but the check below turns it back
			// into not found when the reply has no name or no content.
			if (iResult == ContentServer.CSREQ_RET_CODENOTFOUND)
				iResult = ContentServer.CSREQ_RET_SUCCESS;
			if (iResult == ContentServer.CSREQ_RET_SUCCESS) {
				// For image detection the server supplies the code, which is only now recorded in
				// history as an image code.
				if (_strCode == null) {
					_strCode = _objCS._strCode;
					MainApplication._objHistTbl.AddHistoryItem(_strCode, ContentServer.cbCL_BCTYP_IMAGE);
				}
				// The reply may hold either XML or a bare URI in _strXML; text not starting with
				// '<' is moved to _strURI.
				if (_objCS._strXML != null && _objCS._strXML.length() > 0) {
					if (_objCS._strXML.charAt(0) != '<') {
						_objCS._strURI = _objCS._strXML;
						_objCS._strXML = null;
					}
				}
				// A name plus a URI gives one item, and XML gives one item per links element; with
				// no name, or with neither a URI nor XML, the result becomes not found.
				_lstItems = new ArrayList<HistoryItem>(1);
				if (_objCS._strURIName == null || 
						(_objCS._strURI == null && _objCS._strXML == null))
					iResult = ContentServer.CSREQ_RET_CODENOTFOUND;
				else if (_objCS._strXML != null)
 					XmlTextReader.ParseDocument(_objCS._strXML, this);
				else {
					HistoryItem objItem = new HistoryItem(0, _iType, 1, _iSource, null, _strCode, 
							_objCS._strURIName, "", _objCS._strURI, null, false);
					_lstItems.add(objItem);
				}
			}
			return new Integer(iResult);
		}
		@Override
		protected void onPostExecute(Integer iObjResult) {
			ProgressDialog objDlg;
			objDlg = _dlgProgress;
			_dlgProgress = null;
			if (objDlg != null && objDlg.isShowing()) {
				try { objDlg.dismiss(); }
				catch (Throwable e) { }
			}
			// Fade-mark lookups leave the list alone, since the scan source was already re-armed
			// when the code was handled.
			if (_fIsFadeMark)
				return;
			int iResult = iObjResult.intValue();
			if (iResult == ContentServer.CSREQ_RET_SUCCESS) {
				_objParent.UpdatePayloadList(_lstItems);
				// After detection the camera preview restarts in decode mode; after a code lookup
				// the demographics count as sent, so they are not attached again until they
				// change.
				if (_iSource == ContentServer.cbCL_ModPCodeDetect) {
					_objParent.StartPreview(_objParent._thdDecode.GetHandler(), DecodeHandler.MSGID_DO_DECODE);
				} else {
					MainActivityHandler.this._objSettings._fDemogsChanged = false;
					if (!MainActivityHandler.this._objSettings._fDemogsSnt)
						MainActivityHandler.this._objSettings.SetDemogsSent();
				}
			} else {
				switch (_iSource) {
				// A failed detection reports an error and returns without re-arming any source.
				case ContentServer.cbCL_ModPCodeDetect:
					_objParent.DetectImageFailed(R.string.image_detect_error);
					return;
				}
			}
			// Audio capture is unpaused, or for the other sources the frame handler is re-armed;
			// an unknown source needs neither.
			if (_iSource == ContentServer.cbCL_ModPCodeAudio)
				_objParent._objAudioCap.fPaused = false;
			else if (_iSource != ContentServer.cbCL_ModPCodeUnk)
				_objParent.ArmFrameHandler();
		}
		@Override
		public void BeginElement(int iLevel, String strElem, Attributes objAttrs) {
			// Text is collected only while the last opened element is a known field; any other
			// element sets -1, so its text is ignored.
			_iElemNum = -1;
			// Each links element starts a fresh item with empty fields and content type 0.
			if (strElem.equalsIgnoreCase("links")) {
				_iContType = 0;
				_fDirect = false;
				_strItemName = "";
				_strItemDesc = "";
				_strItemURI = "";
				_strItemImgURI = "";
			} else if (strElem.equalsIgnoreCase("contType"))
				_iElemNum = 0;
			else if (strElem.equalsIgnoreCase("FName"))
				_iElemNum = 1;
			else if (strElem.equalsIgnoreCase("Desc"))
				_iElemNum = 2;
			else if (strElem.equalsIgnoreCase("URL"))
				_iElemNum = 3;
			else if (strElem.equalsIgnoreCase("ContTypeUrl") || strElem.equalsIgnoreCase("ContentTypeUrl"))
				_iElemNum = 4;
			else if (strElem.equalsIgnoreCase("MainURL"))
				_iElemNum = 5;
			else if (strElem.equalsIgnoreCase("Direct"))
				_iElemNum = 6;
		}
		@Override
		public void EndElement(int iLevel, String strElem) {
			if (strElem.equalsIgnoreCase("links")) {
				// A link without its own name takes the reply's name, and an empty image URI
				// becomes null.
				if (_strItemName.isEmpty())
					_strItemName = _objCS._strURIName;
				if (_strItemImgURI.isEmpty())
					_strItemImgURI = null;
				HistoryItem objItem = new HistoryItem(0, _iType, _iContType, _iSource, null, _strCode, 
						_strItemName, _strItemDesc, _strItemURI, _strItemImgURI, false);
				objItem._fDirect = _fDirect;
				_lstItems.add(objItem);
			}
		}
		@Override
		public void ElementData(int iLevel, char[] acData, int iStart, int iLength) {
			if (_iElemNum < 0)
				return;
			String strItemData = new String(acData, iStart, iLength);
			switch (_iElemNum) {
			// The contType text may arrive in pieces, so earlier digits are shifted left by the
			// piece length: 1 then 23 gives 1*100+23=123. Non-numeric text sets the type to 1.
			case 0:
				if (_iContType != 0)
					_iContType *= (int)Math.pow(10, iLength);
				try {
					_iContType += Integer.parseInt(strItemData);
				} catch (Throwable e1) {
					_iContType = 1;
				}
				break;
			case 1:
				_strItemName += strItemData;
				break;
			case 2:
				_strItemDesc += strItemData;
				break;
			case 3:
				_strItemURI += strItemData;
				break;
			case 4:
				_strItemImgURI += strItemData;
				break;
			case 6:
				// Only the exact text 1 marks the link as direct.
				_fDirect = strItemData.equals("1");
				break;
			}
			return;
		}
	}
}
