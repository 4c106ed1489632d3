package com.velmera.mojotags;

import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * App-wide state kept in static fields and set in onCreate. _hmBeacons is guarded by synchronizing
 * on the map itself.
 */
public class MainApplication extends Application {
    public static MainApplication _objAppCtx = null;

    public static DisplayMetrics _objDM = null;
    public static Resources _objRsrc = null;

    public static int _iScreenCX = 0;
    public static int _iScreenCY = 0;
    public static float _fltDensity = 0.0f;
    public static float _fltDPx = 0.0f, _fltDPy = 0.0f;

    public static HistoryTable _objHistTbl = null;

    public static File _filAppPath = null;
    public static File _filImgPath = null;

    public final static String FMT_INTRO_IMG_FILENAME = "IntroPage%d.png";
    public static int _iNewIntroImgs = 0;
    public static int _iIntrImgsDnld = 0;
    public static boolean _fInitDone = false;

    public static BeaconDetectListener _objBcnEvtSink = null;
    public static HashMap<String, BeaconInfo> _hmBeaconInfo = null;
    public static final HashMap<String, BeaconItem> _hmBeacons = new HashMap<String, BeaconItem>(8);
    public static HashMap<String, String> _hmBeaconUUIDs = null;
    private static HashMap<String, FadeMarkInfo> _hmFMBarCodes = null, _hmFMWatermark = null;

    public final static String strUUID1 = "19D5F76A-FD04-5AA3-B16E-E93277163AF6";
    public final static String strUUID2 = "1AE18C1C-6C7B-4AED-B166-4462634DA855";
    public final static String strUUID3 = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    public final static List<String> _lstInitCodes = new ArrayList<String>();

    /**
     * Offsets are relative to the element body, where offset 0 holds the type byte. The
     * manufacturer id is at 1-2, the prefix at 3-4, the UUID at 5-20, major at 21-22 and minor at
     * 23-24.
     */
    private final static int BCN_OFF_MFGID1 = 1, BCN_OFF_MFGID2 = 2, BCN_OFF_PFX1 = 3, BCN_OFF_PFX2 = 4;
    private final static byte BCN_PFXID1 = (byte)0xBE, BCN_PFXID2 = (byte)0xAC;
    private final static byte IBCN_MFGID1 = 0x4C, IBCN_MFGID2 = 0, IBCN_IND = 0x02;
    private final static byte RT_MFGSPEC = (byte)0xFF, RT_NAME = 0x09;
    private final static byte IBCN_MIN_LEN = 0x1A;
    private final static int IBCN_OFF_UUID = 0x05, IBCN_LEN_UUID = 0x10,
            IBCN_OFF_MAJOR = IBCN_OFF_UUID + IBCN_LEN_UUID, IBCN_LEN_MAJOR = 0x02,
            IBCN_OFF_MINOR = IBCN_OFF_MAJOR + IBCN_LEN_MAJOR, IBCN_LEN_MINOR = 0x02;
    public boolean _fBTAvail = true, _fBcnScanning = false;
    public BluetoothAdapter _objBTAdap = null;
    private MojoSettings _objSettings = null;
    private ScanCallback _objBLECallback = null;
    private List<ScanFilter> _aobjBLEFilter = null;
    private ScanSettings _objBLESettings = null;

    public void onCreate() {
        super.onCreate();

        _objAppCtx = this;
        _objRsrc = getResources();
        _objDM = _objRsrc.getDisplayMetrics();
        _iScreenCX = _objDM.widthPixels;
        _iScreenCY = _objDM.heightPixels;
        _fltDensity = _objDM.density;
        // _fltDPx always holds the shorter side in dp, whatever the orientation. Example:
        // 1080x1920 px at density 3.0 gives 360 x 640 dp in either orientation.
        if(_iScreenCX > _iScreenCY) { // Landscape orientation
            _fltDPx = _iScreenCY / _fltDensity;
            _fltDPy = _iScreenCX / _fltDensity;
        }
        else {
            _fltDPx = _iScreenCX / _fltDensity;
            _fltDPy = _iScreenCY / _fltDensity;
        }

        _filAppPath = getFilesDir();
        _filImgPath = new File(_filAppPath, "images");

        _objHistTbl = new HistoryTable(this);

        _objSettings = MojoSettings.Initialize(_objAppCtx);

        boolean fImageFolderExists = _filImgPath.exists();
        if(!fImageFolderExists) {
            fImageFolderExists = _filImgPath.mkdirs();
        }
        // The bundled images are copied only when the folder exists or could be created.
        if(fImageFolderExists) {
            SaveResourceToFile("AboutLogo.png", R.raw.about_logo);
            SaveResourceToFile("CheckMark.png", R.raw.check_mark);
            SaveResourceToFile("RedX.png", R.raw.red_x);
        }
        InitializeBeacons();

        AsyncTaskGetBeaconData taskGetBeaconData = new AsyncTaskGetBeaconData();
        taskGetBeaconData.execute();
    }

    /**
     * Both FadeMark checks return false until server content has been parsed.
     */
    public static boolean CodeIsFadeMarkBC(String strCode) // True if the code matches the FadeMark bar code (not the device watermark)
    {
        return (_hmFMBarCodes != null && _hmFMBarCodes.containsKey(strCode));
    }

    public static boolean CodeIsFadeMarkWM(String strCode) // True if the code matches a FadeMark device watermark value
    {
        return (_hmFMWatermark != null && _hmFMWatermark.containsKey(strCode));
    }

    public static FadeMarkInfo FadeMarkInfoByBarCode(String strCode) {
        return (_hmFMBarCodes != null) ? _hmFMBarCodes.get(strCode) : null;
    }

    public static FadeMarkInfo FadeMarkInfoByWatermark(String strCode) {
        return (_hmFMWatermark != null) ? _hmFMWatermark.get(strCode) : null;
    }

    public void InitializeBeacons() {
        if(_fBTAvail) {
            // Setup runs only until an adapter has been stored, and only when the beacon option is
            // not off.
            if((_objBTAdap == null) && (MojoSettings.GetInstance()._iBeaconOpt != 0)) { // If the beacon option is not off
                AsyncTaskBeaconSetup taskBeaconSetup = new AsyncTaskBeaconSetup();
                taskBeaconSetup.execute();
            }
        }
    }

    /**
     * Dropping an entry makes the next sighting of that major+minor count as new at once.
     */
    public static void RemoveBeaconMapItem(String strMajorMinor) {
        synchronized(_hmBeacons) {
            _hmBeacons.remove(strMajorMinor);
        }
    }

    private void SaveResourceToFile(String strFileName, int iRsrcID) {
        File filImage = new File(_filImgPath, strFileName);
        // An existing file is never overwritten, so a changed resource does not replace a copy
        // already on disk.
        if(!filImage.exists()) { // Only create this file if it doesn't already exist
            InputStream objIS = null;
            OutputStream objOS = null;
            try {
                objIS = getResources().openRawResource(iRsrcID);
                objOS = new FileOutputStream(filImage);
                // available() is taken as the whole resource size. Data is written only if one
                // read fills the buffer. Every error is swallowed and both streams are still
                // closed.
                byte[] abTemp = new byte[objIS.available()];
                if(objIS.read(abTemp) == abTemp.length)
                    objOS.write(abTemp);
            } catch(Throwable t) {}
            if(objIS != null) {
                try {
                    objIS.close();
                } catch(Throwable t1) {
                }
            }
            if(objOS != null) {
                try {
                    objOS.flush();
                } catch(Throwable t2) {
                }
                try {
                    objOS.close();
                } catch(Throwable t3) {
                }
            }
        }
    }

    public void StartBLEScan() {
        InitializeBeacons();
        // When the adapter is still null, StartBLEScan2 does nothing. The setup task then starts
        // the scan itself from onPostExecute.
        if(_fBTAvail && !_fBcnScanning && (MojoSettings.GetInstance()._iBeaconOpt != 0)) {
            _fBcnScanning = true;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                _fBcnScanning = false;
            } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                StartBLEScan1();
            } else { // Build.VERSION_CODES.LOLLIPOP
                StartBLEScan2();
            }
        }
    }

    public void StopBLEScan() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                StopBLEScan1();
            } else { // Build.VERSION_CODES.LOLLIPOP
                StopBLEScan2();
            }
        }
        // The flag is cleared on every version, including those where no scan was running.
        _fBcnScanning = false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void InitBLECallback1() {
        // Scanning starts as soon as this callback is registered. The callback is not kept in a
        // field.
        _objBTAdap.startLeScan(new BluetoothAdapter.LeScanCallback() {
            public void onLeScan(BluetoothDevice objDvc, int iRSSI, byte[] abScanRcd) {
                ParseScanResult(abScanRcd);
            }
        }
        );
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void InitBLECallback2() {
        _objBLECallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord objScanRcd = result.getScanRecord();
                if(objScanRcd != null) {
                    byte[] abScanRcd = objScanRcd.getBytes();
                    ParseScanResult(abScanRcd);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Not used - nothing to do
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        };

        // Manufacturer data filter with manufacturer id 0 and an all-zero mask:
        ScanFilter.Builder objFilterBldr = new ScanFilter.Builder();
        // Both buffers are all zeros, so the mask places no condition on the data bytes.
        ByteBuffer abData = ByteBuffer.allocate(24);
        ByteBuffer abMask = ByteBuffer.allocate(24);
        objFilterBldr.setManufacturerData(0, abData.array(), abMask.array());
        _aobjBLEFilter = new ArrayList<ScanFilter>();
        _aobjBLEFilter.add(objFilterBldr.build());

        ScanSettings.Builder objSettingsBldr = new ScanSettings.Builder();
        // A delay of 0 delivers each result through onScanResult, so onBatchScanResults is not
        // expected to be called.
        objSettingsBldr.setReportDelay(0L); // Just report each beacon packet individually when they're seen
        objSettingsBldr.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER); // Default is probably fine
        _objBLESettings = objSettingsBldr.build();
    }

    /**
     * Walks the advertising data as length-prefixed elements. The length byte counts the type byte
     * plus the data that follows. A zero length, or an element running past the buffer, ends the
     * walk.
     */
    private void ParseScanResult(byte[] abScanRcd) {
        if(_objBcnEvtSink != null) {
            StringBuilder sbUtil = new StringBuilder(64);

            // The loop runs only while iPos < iLastOff, so the type byte at iPos + 1 always exists
            // before it is read.
            for(int iPos = 0, iLastOff = abScanRcd.length - 1; iPos < iLastOff; ) { // Loop through each data element in the adv packet
                int iBodyOff = iPos + 1;
                int iRecLen = abScanRcd[iPos] & 0xFF;
                if(iRecLen == 0) { // A zero length ends the advertising data
                    break;
                }
                // The element body spans iPos + 1 through iPos + iRecLen, and that last index must
                // not pass iLastOff. Example: in a 30-byte record with iPos = 3, iRecLen may be at
                // most 29 - 3 = 26.
                if(iRecLen > iLastOff - iPos) { // The data element runs past the end of the packet
                    break;
                }
                // The type byte is compared as a signed byte. RT_MFGSPEC and the prefix constants
                // are cast to byte, so 0xFF and 0xBE still match. As int literals they never
                // would.
                switch(abScanRcd[iBodyOff]) {
                    case RT_MFGSPEC:
                        // The highest offset read is 24. A minimum length of 0x1A (26) keeps every
                        // read inside the element checked at the top of the loop.
                        if(iRecLen < IBCN_MIN_LEN) { // Too short to hold a beacon signal
                            break;
                        }
                        byte bMfgID1 = abScanRcd[iBodyOff + BCN_OFF_MFGID1], bMfgID2 = abScanRcd[iBodyOff + BCN_OFF_MFGID2],
                                bBcnPfx1 = abScanRcd[iBodyOff + BCN_OFF_PFX1], bBcnPfx2 = abScanRcd[iBodyOff + BCN_OFF_PFX2];

                        // Valid Apple iBeacon signal:   bMfgID1 == 0x4C, bMfgID2 == 0x00, bBcnPfx1 == 0x02, iRecLen >= 0x1A
                        // Valid FadeMark Beacon signal: bBcnPfx1 == 0xBE, bBcnPfx2 == 0xAC
                        if((iRecLen >= IBCN_MIN_LEN) && ((bMfgID1 == IBCN_MFGID1 && bMfgID2 == IBCN_MFGID2 && bBcnPfx1 == IBCN_IND) ||
                                (bBcnPfx1 == BCN_PFXID1 && bBcnPfx2 == BCN_PFXID2))) {
                            sbUtil.setLength(0);
                            for(int iOff1 = iBodyOff + IBCN_OFF_UUID, iIdx = 0; iIdx < IBCN_LEN_UUID; iIdx++)
                                sbUtil.append(String.format("%02X", abScanRcd[iOff1++] & 0xFF));
                            String strUUID = sbUtil.toString();

                            sbUtil.setLength(0);
                            for(int iOff2 = iBodyOff + IBCN_OFF_MAJOR, iIdx = 0; iIdx < IBCN_LEN_MAJOR; iIdx++)
                                sbUtil.append(String.format("%02X", abScanRcd[iOff2++] & 0xFF));
                            for(int iOff3 = iBodyOff + IBCN_OFF_MINOR, iIdx = 0; iIdx < IBCN_LEN_MINOR; iIdx++)
                                sbUtil.append(String.format("%02X", abScanRcd[iOff3++] & 0xFF));
                            // Major and minor become 8 uppercase hex digits. Example: bytes 00 01
                            // 00 2A give "0001002A". strUUID holds 32 uppercase hex digits with no
                            // dashes.
                            String strMajorMinor = sbUtil.toString();

                            Log.e("BLE", String.format("Beacon: %s %s", strMajorMinor, strUUID));

                            long lCurrTick = SystemClock.elapsedRealtime();
                            BeaconItem objBeaconItm;
                            boolean fNewBeacon;
                            // Beacons are keyed by major+minor only. A later sighting with another
                            // UUID reuses the entry and keeps the first UUID.
                            synchronized(_hmBeacons) {
                                objBeaconItm = _hmBeacons.get(strMajorMinor);
                                if(objBeaconItm == null) {
                                    objBeaconItm = new BeaconItem();
                                    objBeaconItm._strMajorMinor = strMajorMinor;
                                    objBeaconItm._strUUID = strUUID;
                                    fNewBeacon = true;
                                    _hmBeacons.put(strMajorMinor, objBeaconItm);
                                } else {
                                    // This is an existing beacon - so see if 30 minutes have passed since it was last seen:
                                    fNewBeacon = ((lCurrTick - objBeaconItm._lLastSeenTick) > 1800000); // This beacon was last seen more than 30min in the past
                                }
                            }
                            if(fNewBeacon) {
                                // The tick is refreshed only when the beacon is reported. A beacon
                                // seen nonstop is therefore reported again 30 minutes after the
                                // last report, not after the last sighting.
                                objBeaconItm._lLastSeenTick = lCurrTick;
                                _objBcnEvtSink.OnBeaconDetected(objBeaconItm);
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Steps over the length byte and the body. Example: iPos = 3 with iRecLen = 26
                // moves to 30.
                iPos = iBodyOff + iRecLen; // Position for the next data field
            }
        }
    }

    private class AsyncTaskBeaconSetup extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            BluetoothAdapter objAdap = null;
            final int BEACON_WAIT_TIME = 1000; // Sleep for 1 second each retry while waiting for Bluetooth
            final int BEACON_RETRIES = 3; // Number of times to wait for Bluetooth to be enabled before giving up
            final int BEACON_RESET = 10; // This many enable failures each time will result in calling Enable() on the adapter
            final int BEACON_SLEEP_TIME = BEACON_WAIT_TIME;

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                objAdap = BluetoothAdapter.getDefaultAdapter();
            } else {
                BluetoothManager objMgr = (BluetoothManager)_objAppCtx.getSystemService(Context.BLUETOOTH_SERVICE);
                if(objMgr != null) {
                    objAdap = objMgr.getAdapter();
                }
            }
            if(objAdap != null) {
                // With 3 retries, the adapter is checked at most three times with two 1-second
                // sleeps between checks. A third failed check returns false.
                int iBlueToothRetryCount = BEACON_RETRIES, iBlueToothResetCount = BEACON_RESET;
                while(!objAdap.isEnabled()) {
                    if(--iBlueToothRetryCount == 0) {
                        return false;
                    } // No radio so give up
                    try {
                        Thread.sleep(BEACON_SLEEP_TIME);
                    } catch(Throwable t) {
                    }
                    if(--iBlueToothResetCount == 0) { // Try enabling Blue Tooth once per second for 10 sec
                        objAdap.enable(); // Each time 10 sec goes by without the radio turning on, attempt to enable it
                        iBlueToothResetCount = BEACON_RESET;
                    }
                }

                // At this point we know the radio is on
                _objBTAdap = objAdap;
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    _fBTAvail = false; // No BLE this old - don't try to access methods that will just not exist and are not needed anyway
                    return false;
                }

                // Code only reached if BLE resources are confirmed available:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // Prepare the data scanning callback for old or new Android versions:
                    InitBLECallback1();
                } else { // Build.VERSION_CODES.LOLLIPOP
                    InitBLECallback2();
                    // Drop the custom settings so the scan is started with the default settings:
                    _objBLESettings = null;
                }
            } else {
                _fBTAvail = false;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean fSuccess) {
            // Scanning is started directly here, not through StartBLEScan, so _fBcnScanning is
            // left as it was.
            if(fSuccess && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    StartBLEScan1();
                } else { // Build.VERSION_CODES.LOLLIPOP
                    StartBLEScan2();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void StartBLEScan1() {
        // Scanning was already started when the callback was registered in InitBLECallback1
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void StartBLEScan2() {
        if(_objBTAdap != null) {
            BluetoothLeScanner objScanner = _objBTAdap.getBluetoothLeScanner();
            // The setup task clears the settings, so the single-argument startScan runs without
            // the filter.
            if(_objBLESettings != null) {
                objScanner.startScan(_aobjBLEFilter, _objBLESettings, _objBLECallback);
            } else {
                objScanner.startScan(_objBLECallback);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void StopBLEScan1() {
        // Nothing to do for the old scanning API
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void StopBLEScan2() {
        if(_objBTAdap != null) {
            BluetoothLeScanner objScanner = _objBTAdap.getBluetoothLeScanner();
            objScanner.stopScan(_objBLECallback);
        }
    }

    private class AsyncTaskGetBeaconData extends AsyncTask<Void, Void, Integer> {
        private MojoSettings _objSettings = null;
        private ContentServer _objCS = null;

        protected void BuildBeaconList() { // This method reads in all the UUID and specific beacon records
            String strCode, strDataPnt1, strDataPnt2;

            _objSettings = MojoSettings.GetInstance();
            _objCS = new ContentServer(MojoSettings.GetInstance()._strClientID, 0, ContentServer.BENC_3DES, 0);
            _objCS._bLookupFunc = ContentServer.cbCL_TypeBeaconData;

            // Build the beacon code list by contacting the content server:
            int iResult = _objCS.CodeLookup(null, (byte)0xFF, (byte)0, null, null);
            // A retry result gets exactly one more lookup. Only a success is treated as content to
            // parse.
            if(iResult == ContentServer.CSREQ_RET_RETRY) {
                iResult = _objCS.CodeLookup(null, (byte)0xFF, (byte)0, null, null);
            }

            HashMap<String, BeaconInfo> hmBeaconInfo = null;
            HashMap<String, String> hmBeaconUUIDs = null;

            if(iResult == ContentServer.CSREQ_RET_SUCCESS) {
                hmBeaconInfo = new HashMap<String, BeaconInfo>(128);
                hmBeaconUUIDs = new HashMap<String, String>(20);
                HashMap<String, FadeMarkInfo> hmFMByBarCode = new HashMap<String, FadeMarkInfo>(20),
                        hmFMByWatermark = new HashMap<String, FadeMarkInfo>(20);

                List<String> lstInitCodes = new ArrayList<String>();

                String[] astrIntroVer = new String[5];
                String[] astrIntroURL = new String[5];

                _objCS._csEncode = "UTF-8";
                _abData = _objCS._abData;
                _iLen = _objCS._iDataLength;
                _iOff = _objCS._iDataOffset;
                _iLimit = _abData.length;
                // The limit is clamped to the end of the current content so parsing never reads
                // past it into the rest of the buffer.
                if(_iLimit > (_iOff + _iLen)) {
                    _iLimit = _iOff + _iLen; // For now, set the limit on the data using only the length of the current content only (even if more than one record was returned)
                }
                // Records are triples of code, field 1 and field 2. A missing field in a triple
                // ends parsing.
                while(_iOff < _iLimit) { // Parse the data into items, stopping when the next string is null, which indicates we are out of data
                    strCode = GetNextString();
                    strDataPnt1 = GetNextString();
                    strDataPnt2 = GetNextString();
                    if((strCode == null) || (strDataPnt1 == null) || (strDataPnt2 == null)) {
                        break;
                    }
                    if(strCode.startsWith("INIT")) { // This entry holds a code used to initialize the app:
                        int iIsActive = 0;
                        try {
                            iIsActive = Integer.parseInt(strDataPnt2);
                        } catch(Throwable t) {
                        }
                        // A field 2 that is not a number counts as inactive. With ads on, inactive
                        // codes are kept too.
                        if((iIsActive != 0) || (_objSettings._fAdsOn)) { // If ads are being displayed, we want to get all INIT codes, active and inactive:
                            lstInitCodes.add(strDataPnt1); // In this case, strDataPnt1 holds the bar code to use when initializing the app
                        }
                        continue;
                    }
                    if(strCode.startsWith("PAGE")) {
                        int iPageNum = -1;
                        // Example: "PAGE3" is stored at index 2. Only PAGE1 through PAGE5 are
                        // kept, and a non-numeric suffix is ignored.
                        String strPageNum = strCode.substring(4);
                        try {
                            iPageNum = Integer.parseInt(strPageNum) - 1;
                        } catch(Throwable t) {
                        }
                        if((iPageNum >= 0) && (iPageNum < astrIntroVer.length)) { // The page values are 1-based in the server, 0-based in the arrays:
                            astrIntroURL[iPageNum] = strDataPnt1;
                            astrIntroVer[iPageNum] = strDataPnt2;
                        }
                        continue;
                    }
                    if(strCode.startsWith("UUID")) {
                        // The UUID, without dashes and in lowercase, is the key and field 2's name the
                        // value, as in the defaults below.
                        strDataPnt1 = strDataPnt1.replace("-", "");
                        strDataPnt1 = strDataPnt1.toLowerCase();
                        hmBeaconUUIDs.put(strDataPnt1, strDataPnt2);
                        continue;
                    }
                    if(strCode.startsWith("AUTH")) { // This entry needs to be added to the AUTH lookup lists:
                        FadeMarkInfo fmInfo = new FadeMarkInfo(strDataPnt1, strDataPnt2, "", "");
                        hmFMByBarCode.put(fmInfo._strBarCode, fmInfo);
                        hmFMByWatermark.put(fmInfo._strWatermark, fmInfo);
                    } else { // This entry must be a product (or POP) record, not an authentication item:
                        BeaconInfo bcnInfo = new BeaconInfo(strCode, strDataPnt1, strDataPnt2);
                        hmBeaconInfo.put(strCode, bcnInfo);
                    }
                }
                // All the server records have been parsed.
                if(hmFMByWatermark.size() < 1) { // If the server sent no AUTH entries, add default keys manually
                    FadeMarkInfo fmInfo = new FadeMarkInfo("8906006332089", "40002411", "", "");
                    BeaconInfo bcnInfo = new BeaconInfo("40002411", "", "Gemini Sunflower Oil");
                    hmFMByBarCode.put(fmInfo._strBarCode, fmInfo);
                    hmFMByWatermark.put(fmInfo._strWatermark, fmInfo);
                    hmBeaconInfo.put("40002411", bcnInfo);

                    fmInfo = new FadeMarkInfo("0312546621886", "4000BD1F", "", "");
                    bcnInfo = new BeaconInfo("4000BD1F", "", "Jazz Hands");
                    hmFMByBarCode.put(fmInfo._strBarCode, fmInfo);
                    hmFMByWatermark.put(fmInfo._strWatermark, fmInfo);
                    hmBeaconInfo.put("4000BD1F", bcnInfo);
                }
                // A product record whose code equals a watermark is folded into that FadeMarkInfo
                // and removed from hmBeaconInfo. It then gets no icon download below and is not
                // published as beacon info.
                for(FadeMarkInfo fmItm : hmFMByWatermark.values()) { // Set the payoff URL in each FadeMarkInfo item from the corresponding BeaconInfo item:
                    BeaconInfo bcnInfo = hmBeaconInfo.get(fmItm._strWatermark);
                    if(bcnInfo != null) {
                        fmItm._strMessage = bcnInfo._strMessage;
                        fmItm._strPayoff = bcnInfo._strIconURL;
                        hmBeaconInfo.remove(fmItm._strWatermark);
                    }
                }
                // The maps are built locally and assigned only once complete, never filled in
                // place.
                _hmFMBarCodes = hmFMByBarCode;
                _hmFMWatermark = hmFMByWatermark;

                // Check the version number of each intro page:
                int iCnt = astrIntroVer.length;
                for(int iIdx = 0; iIdx < iCnt; iIdx++) {
                    // Intro pages are taken in order. The first missing page gets an empty
                    // version, and every page after it is skipped even if the server sent it.
                    if(astrIntroVer[iIdx] == null) { // If this page was not set in the content, then do not try to set the version, and do not try to load it
                        _objSettings.SetIntroPageVersion((iIdx + 1), "", false);
                        break; // And do not continue looping if there is no next intro page.
                    }
                    // With ads on, every present page is downloaded again whatever its stored
                    // version.
                    if((_objSettings._fAdsOn) || (_objSettings._astrIntro[iIdx].compareTo(astrIntroVer[iIdx]) != 0)) { // The version does not match - download the intro page image:
                        // The count is raised before each task starts. The task whose completion
                        // count reaches it marks init done.
                        _iNewIntroImgs++;
                        AsyncTaskDownloadIntroPage taskDnld = new AsyncTaskDownloadIntroPage();
                        taskDnld._iPageNum = iIdx + 1;
                        taskDnld._strImageURL = astrIntroURL[iIdx];
                        taskDnld._strImageVer = astrIntroVer[iIdx];
                        taskDnld.execute();
                    }
                }
                if(lstInitCodes.size() > 0) {
                    synchronized(_lstInitCodes) { // Add the INIT codes from the server and notify the listener:
                        _lstInitCodes.addAll(lstInitCodes);
                        if(_objBcnEvtSink != null)
                            _objBcnEvtSink.OnBeaconInfoParsed(false);
                    }
                }
            } else { // No server content was available - use hard-coded default content:
                // Without server content, a single entry under code "0" and three known UUIDs,
                // stored without dashes and in lowercase, are used instead.
                hmBeaconInfo = new HashMap<String, BeaconInfo>(1);
                hmBeaconUUIDs = new HashMap<String, String>(3);
                strCode = "0";
                BeaconInfo bcnInfo = new BeaconInfo(strCode, null, getString(R.string.NotificationMsg));
                hmBeaconUUIDs.put(strUUID1.replace("-", "").toLowerCase(), "GemTot");
                hmBeaconUUIDs.put(strUUID2.replace("-", "").toLowerCase(), "Stick N Find");
                hmBeaconUUIDs.put(strUUID3.replace("-", "").toLowerCase(), "Kontakt.io");
                hmBeaconInfo.put(strCode, bcnInfo);
            }
            // With no downloads pending, init is done here. Otherwise the last intro download sets
            // it.
            if(_iNewIntroImgs == 0) { // No new intro images to download: just set the init flag
                _fInitDone = true;
            }
            // Now verify that the icons exist for all the items we got
            File filIcon;
            // Icons are fetched only when missing on disk, and the result is ignored, so a failed
            // fetch is tried again on a later run.
            for(BeaconInfo itm : hmBeaconInfo.values()) {
                if(itm._strIconURL != null) {
                    filIcon = HistoryItem.GetFileForImage(itm._strIconURL, itm._strCode, -1);
                    if(!filIcon.exists()) {
                        ImageDownload.DownloadImage(itm._strIconURL, filIcon, true); // Just make the call: we don't have to care about success here
                    }
                }
            }
            // Both maps stay null until this point. Readers must handle null before the first run
            // finishes.
            _hmBeaconInfo = hmBeaconInfo;
            _hmBeaconUUIDs = hmBeaconUUIDs;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            BuildBeaconList();
            return 0;
        }

        private byte[] _abData = null;
        private int _iIdx = 0, _iLen = 0, _iOff = 0, _iLimit = 0;

        /**
         * Reads one zero-terminated field. _iLen includes the terminator, so length - 1 bytes are
         * decoded. Example: 'A','B',0 at _iOff 10 gives "AB" and moves _iOff to 13. A lone zero
         * byte yields "", not null, so empty fields do not stop parsing.
         */
        private String GetNextString() { // Extract null-terminated UTF-8 string starting at _abData[_iOff]:
            String strRtn = null;

            if(_iOff >= _iLimit) { // Data exhausted or invalid
                strRtn = null;
            } else {
                _iIdx = _iOff; // _iIdx will point just past the current string
                while(_iIdx < _iLimit)
                    if(_abData[_iIdx++] == 0) {
                        break;
                    }
                _iLen = _iIdx - _iOff;
                strRtn = _objCS.BytesToString(_abData, _iOff, _iLen - 1);
                _iOff = _iIdx; // Set offset value for the next string to use when this string is consumed
            }
            return strRtn;
        }
    }

    private class AsyncTaskDownloadIntroPage extends AsyncTask<Void, Void, Integer> {
        public int _iPageNum = 0;
        public String _strImageURL = null;
        public String _strImageVer = null;

        @Override
        protected Integer doInBackground(Void... params) {
            // Example: page 3 is saved as "IntroPage3.png".
            File filIntroImage = new File(_filImgPath, String.format(FMT_INTRO_IMG_FILENAME, _iPageNum));

            return ImageDownload.DownloadImage(_strImageURL, filIntroImage, false);
        }

        @Override
        protected void onPostExecute(Integer iResult) {
            boolean fLastImage;

            // Runs on the main thread, so the completion count is advanced by one thread only.
            if(++_iIntrImgsDnld == _iNewIntroImgs) {
                fLastImage = true;
            } else {
                fLastImage = false;
            }
            // The version is recorded only on a result of 200. A failed page keeps its old version
            // and is fetched again next time. Init is still marked done when the last task
            // finishes.
            if(iResult == HttpURLConnection.HTTP_OK) {
                _objSettings.SetIntroPageVersion(_iPageNum, _strImageVer, fLastImage);
            }
            _fInitDone = fLastImage;
        }
    }
}
