// Stand-in for the image reader SDK's manager (com.talbemex.dms): the members the app calls.
// Bar codes and QR codes are read by ZXing; image watermarks by the simple mark described below.
package com.talbemex.dms;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The reader manager, a singleton. Readers come from a JSON config,
 * {"readers":[{"name":"ImageBarcode"},{"name":"ImageWatermark"}]}; known readers are
 * "ImageBarcode" (1D bar codes, GS1 DataBar and QR codes, read by ZXing) and "ImageWatermark".
 * A session (openSession .. closeSession) attaches one image source; testImageBuffer runs the
 * enabled readers, in config order, on the luminance plane of a frame (the first width*height
 * bytes, as in NV21) while that source is started, and returns the first payload found.
 *
 * The "ImageWatermark" mark: the luminance plane is read as a grid of 8 columns by 5 rows of
 * equal cells (pixels past the last whole cell are ignored). A cell reads 1 when the mean
 * luminance of its central half is at least 160 and 0 when it is at most 96; any cell in between
 * means there is no mark. Row 0 must read 1 0 1 0 1 0 1 0. Rows 1 to 4 hold 32 bits, most
 * significant first, left to right and top to bottom; the payload value is those bits as 8
 * uppercase hex digits (for example 40002411).
 */
public class DMSManager extends DMSIBase
{
   public static final String READER_BARCODE = "ImageBarcode";
   public static final String READER_WATERMARK = "ImageWatermark";
   public static final int STATUS_MEDIA_BEGIN = 1;
   public static final int STATUS_MEDIA_END = 2;

   private static final int WM_COLS = 8, WM_ROWS = 5;
   private static final int WM_LEVEL_ONE = 160, WM_LEVEL_ZERO = 96;

   private static DMSManager _objThis = null;

   /** Reader name to enabled flag, in config order. */
   private final Map<String, Boolean> _mapReaders = new LinkedHashMap<String, Boolean>();
   private final ArrayDeque<String> _dqPayloadCache = new ArrayDeque<String>();
   private int _iCacheMaxDepth = 0;
   private DMS_PROFILES _eProfile = DMS_PROFILES.MEDIUM;
   private boolean _fSessionOpen = false;
   private DMSIListener _objListener = null;
   private DMSIImageSource _objImageSource = null;

   public static synchronized DMSManager getInstance()
   {
      if (_objThis == null)
         _objThis = new DMSManager();
      return _objThis;
   }

   /** Replaces the reader list; false (and no readers) for bad JSON or an unknown reader. */
   public synchronized boolean loadReadersConfigFromJSONString(String strJSON)
   {
      _mapReaders.clear();
      try
      {
         JSONArray jsaReaders = new JSONObject(strJSON).getJSONArray("readers");
         for (int iIdx = 0; iIdx < jsaReaders.length(); iIdx++)
         {
            String strName = jsaReaders.getJSONObject(iIdx).getString("name");
            if (!strName.equals(READER_BARCODE) && !strName.equals(READER_WATERMARK))
            {
               _mapReaders.clear();
               return false;
            }
            _mapReaders.put(strName, Boolean.FALSE);
         }
      }
      catch (JSONException e)
      {
         _mapReaders.clear();
         return false;
      }
      return !_mapReaders.isEmpty();
   }

   /** How many recent payload values are not reported again; 0 reports every read. */
   public synchronized void setImagePayloadCacheMaxDepth(int iDepth)
   {
      _iCacheMaxDepth = Math.max(0, iDepth);
      while (_dqPayloadCache.size() > _iCacheMaxDepth)
         _dqPayloadCache.removeLast();
   }

   public synchronized void setImageProfile(DMS_PROFILES eProfile)
   {
      _eProfile = eProfile;
   }

   /** Opens a session on the image source (no audio source here), closing any session left open. */
   public synchronized boolean openSession(Context objCtx, DMSIListener objListener,
                                           DMSIImageSource objImageSource, Object objAudioSource)
   {
      if (objImageSource == null)
         return false;
      if (_fSessionOpen)
         closeSession();
      _objListener = objListener;
      _fSessionOpen = true;
      for (Map.Entry<String, Boolean> entry : _mapReaders.entrySet())
         entry.setValue(Boolean.FALSE);
      _dqPayloadCache.clear();
      if (!objImageSource.attachToDMS())
      {
         _fSessionOpen = false;
         _objListener = null;
         return false;
      }
      return true;
   }

   public synchronized void closeSession()
   {
      if (_objImageSource != null)
         _objImageSource.detachFromDMS();
      _objImageSource = null;
      _objListener = null;
      _fSessionOpen = false;
   }

   synchronized boolean attachImageSource(DMSIImageSource objSource)
   {
      if (!_fSessionOpen || (_objImageSource != null && _objImageSource != objSource))
         return false;
      _objImageSource = objSource;
      return true;
   }

   synchronized void detachImageSource(DMSIImageSource objSource)
   {
      if (_objImageSource == objSource)
         _objImageSource = null;
   }

   public synchronized List<String> getAvailableReaders()
   {
      return new ArrayList<String>(_mapReaders.keySet());
   }

   public synchronized void readerEnable(String strReader, boolean fEnable)
   {
      if (_mapReaders.containsKey(strReader))
         _mapReaders.put(strReader, fEnable);
   }

   public void startImageSource()
   {
      DMSIImageSource objSource;
      synchronized (this) { objSource = _objImageSource; }
      if (objSource != null)
         objSource.start();
   }

   public void stopImageSource()
   {
      DMSIImageSource objSource;
      synchronized (this) { objSource = _objImageSource; }
      if (objSource != null)
         objSource.stop();
   }

   public void imageMediaFileBegin(String strMedia)
   {
      DMSIListener objListener;
      synchronized (this) { objListener = _objListener; }
      if (objListener != null)
         objListener.onStatus(STATUS_MEDIA_BEGIN);
   }

   public void imageMediaFileEnd(String strMedia)
   {
      DMSIListener objListener;
      synchronized (this) { objListener = _objListener; }
      if (objListener != null)
         objListener.onStatus(STATUS_MEDIA_END);
   }

   /**
    * Runs the enabled readers on one frame; returns the first payload found and reports it to the
    * listener, or null when nothing is found, a payload is still cached, or no started source is
    * attached.
    */
   public DMSPayload testImageBuffer(byte[] abFrame, int iWidth, int iHeight)
   {
      List<String> lstEnabled = new ArrayList<String>();
      DMS_PROFILES eProfile;
      DMSIListener objListener;
      synchronized (this)
      {
         if (_objImageSource == null || !_objImageSource.isRunning())
            return null;
         for (Map.Entry<String, Boolean> entry : _mapReaders.entrySet())
            if (entry.getValue())
               lstEnabled.add(entry.getKey());
         eProfile = _eProfile;
         objListener = _objListener;
      }
      if (abFrame == null || iWidth <= 0 || iHeight <= 0 || abFrame.length < iWidth * iHeight)
         return null;

      DMSPayload objPayload = null;
      for (String strReader : lstEnabled)
      {
         String strBlock = strReader.equals(READER_BARCODE)
               ? ReadBarcode(abFrame, iWidth, iHeight, eProfile)
               : ReadWatermark(abFrame, iWidth, iHeight);
         if (strBlock != null)
         {
            objPayload = new DMSPayload(strBlock);
            break;
         }
      }
      if (objPayload == null)
         return null;

      synchronized (this)
      {
         String strKey = objPayload.getProtocol() + ":" + objPayload.getValue();
         if (_dqPayloadCache.contains(strKey))
            return null;
         if (_iCacheMaxDepth > 0)
         {
            _dqPayloadCache.addFirst(strKey);
            if (_dqPayloadCache.size() > _iCacheMaxDepth)
               _dqPayloadCache.removeLast();
         }
      }
      if (objListener != null)
      {
         DMSMessage objMsg = new DMSMessage(objPayload);
         if (objPayload.isQRCode())
            objListener.onImageQRCodeDetected(objMsg);
         else if (objPayload.isBarCode())
            objListener.onImageBarcodeDetected(objMsg);
         else
            objListener.onImageWatermarkDetected(objMsg);
      }
      return objPayload;
   }

   private static String ReadBarcode(byte[] abFrame, int iWidth, int iHeight, DMS_PROFILES eProfile)
   {
      // UPC-A is left out: the EAN-13 reader reads it too, as 13 digits with a leading 0, the
      // form the app's codes are kept in (0312546621886, not 312546621886).
      Map<DecodeHintType, Object> mapHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
      mapHints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(
            BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.ITF,
            BarcodeFormat.UPC_E, BarcodeFormat.RSS_14,
            BarcodeFormat.RSS_EXPANDED, BarcodeFormat.QR_CODE));
      boolean fTryHarder = (eProfile == DMS_PROFILES.HIGH);
      if (fTryHarder)
         mapHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

      MultiFormatReader objReader = new MultiFormatReader();
      objReader.setHints(mapHints);
      Result objResult = Decode(objReader,
            new PlanarYUVLuminanceSource(abFrame, iWidth, iHeight, 0, 0, iWidth, iHeight, false));
      // Camera frames are landscape, so a bar code held upright in portrait lies across them;
      // trying harder also reads the plane turned a quarter.
      if (objResult == null && fTryHarder)
      {
         byte[] abTurned = new byte[iWidth * iHeight];
         for (int iY = 0; iY < iHeight; iY++)
            for (int iX = 0; iX < iWidth; iX++)
               abTurned[iX * iHeight + (iHeight - 1 - iY)] = abFrame[iY * iWidth + iX];
         objResult = Decode(objReader,
               new PlanarYUVLuminanceSource(abTurned, iHeight, iWidth, 0, 0, iHeight, iWidth, false));
      }
      if (objResult == null)
         return null;

      String strProtocol;
      switch (objResult.getBarcodeFormat())
      {
         case RSS_14:
            strProtocol = "GS1_DATABAR";
            break;
         case RSS_EXPANDED:
            strProtocol = "GS1_DATABAR_EXPANDED";
            break;
         default:
            strProtocol = objResult.getBarcodeFormat().name();
            break;
      }
      return strProtocol + ":" + objResult.getText();
   }

   private static Result Decode(MultiFormatReader objReader, LuminanceSource objSource)
   {
      try
      {
         return objReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(objSource)));
      }
      catch (ReaderException e)
      {
         return null;
      }
      finally
      {
         objReader.reset();
      }
   }

   private static String ReadWatermark(byte[] abFrame, int iWidth, int iHeight)
   {
      int iCellCX = iWidth / WM_COLS, iCellCY = iHeight / WM_ROWS;
      if (iCellCX < 2 || iCellCY < 2)
         return null;

      long lValue = 0;
      for (int iRow = 0; iRow < WM_ROWS; iRow++)
      {
         for (int iCol = 0; iCol < WM_COLS; iCol++)
         {
            int iX0 = iCol * iCellCX + iCellCX / 4, iX1 = iX0 + Math.max(1, iCellCX / 2);
            int iY0 = iRow * iCellCY + iCellCY / 4, iY1 = iY0 + Math.max(1, iCellCY / 2);
            long lSum = 0;
            for (int iY = iY0; iY < iY1; iY++)
               for (int iX = iX0; iX < iX1; iX++)
                  lSum += abFrame[iY * iWidth + iX] & 0xFF;
            long lMean = lSum / ((long)(iX1 - iX0) * (iY1 - iY0));
            int iBit;
            if (lMean >= WM_LEVEL_ONE)
               iBit = 1;
            else if (lMean <= WM_LEVEL_ZERO)
               iBit = 0;
            else
               return null;

            if (iRow == 0)
            {
               if (iBit != ((iCol & 1) == 0 ? 1 : 0))
                  return null;
            }
            else
               lValue = (lValue << 1) | iBit;
         }
      }
      return DMSPayload.PROTOCOL_WATERMARK + ":" + String.format("%08X", lValue);
   }
}
