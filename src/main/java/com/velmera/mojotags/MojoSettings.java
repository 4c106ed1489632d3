package com.velmera.mojotags;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.velmera.utils.RegIntentSvc;

import java.util.Locale;
import java.util.UUID;

/**
 * The MojoSettings class provides persistent storage for user settings and
 * demographics and is a singleton; use the {@link #Initialize Initialize} method
 * to create and initialize an instance on app startup and use the {@link #GetInstance GetInstance}
 * method to get a reference to the initialized instance from anywhere in the
 * application.
 */

public class MojoSettings {
    private static final String STR_SETTINGS_FILE = "settings";
    private static final String STR_FIRST_RUN = "FirstRun";  //Boolean
    private static final String STR_LANGUAGE = "Language";  //Int
    private static final String STR_VER_CODE = "VersionCode";   //Int
    private static final String STR_CLIENT_ID = "ClientID"; //String
    private static final String STR_DVC_TOKEN = "DeviceToken";  //String
    private static final String STR_EMAIL = "EMail";  //String
    private static final String STR_ZIP_CODE = "ZipCode";  //String
    private static final String STR_PHONE = "Phone";   //String
    private static final String STR_GENDER = "Gender";  //Int
    private static final String STR_BIRTH_YEAR = "BirthYear";  //Int
    private static final String STR_FOCUS_MODE = "FocusMode";  //Int
    private static final String STR_BEACON_OPT = "Beacons";  //Int
    private static final String STR_BAUBLE_LIFE = "BaubleLife";  //Int
    private static final String STR_AUDIO = "Audio";  //Bool
    private static final String STR_DEMOGS_SNT = "DemogsSnt";  //Boolean
    private static final String STR_BCNDB_TS = "BeaconDBTS";  //Long
    private static final String STR_NEW_INTRO = "NewIntro";  //Boolean
    private static final String STR_CHIME = "Chime";  //Boolean
    private static final String STR_ADS_ON = "AdsOn";  //Boolean
    private static final String STR_INTROx = "Intro";  //Intro# (String)
    public static final int MAX_INTRO_PAGES = 5;
    public static final long LNG_GMN_PROJECT_NUM = 104578657853L;
    private static MojoSettings _objThis = null;
    private final SharedPreferences _objPrefs;
    private Context _objCtx;
    public String[] _astrGenders;
    public String[] _astrLanguages;
    public String[] _astrIntro;
    public String _strAppVersion;
    public int _iAppVersion, _iTokenVersion;
    public String _strClientID;
    public String _strDvcToken;
    public InstanceID _objInstID;
    public String _strEMail;
    public String _strZipCode;
    public String _strPhone;
    public int _iGender;
    public int _iBirthYear;
    public int _iFocusMode;
    public int _iBeaconOpt;
    public int _iLanguage;
    public int _iBaubleLife;
    public boolean _fFirstRun;
    public boolean _fDoAudio;
    public boolean _fChime;
    public boolean _fDemogsChanged;
    public boolean _fDemogsSnt;
    public boolean _fShowAllAds;
    public boolean _fAdsOn;
    public byte[] _abDemogsData;
    public long _lBeaconDBTS;
    public String _strTwCreds;
    public String _strFBCreds;
    public String _strUserAgent;
    public boolean _fNewIntro;

    /**
     * Creates the singleton instance of the MojoSettings class if needed and returns it
     * @param objAppCtx Application context
     * @return MojoSettings
     */
    static public MojoSettings Initialize(Context objAppCtx) {
        // The first call creates the instance; later calls return it unchanged and ignore the
        // context passed in.
        if (_objThis == null)
            _objThis = new MojoSettings(objAppCtx);
        return _objThis;
    }

    /**
     * Returns the singleton instance of the MojoSettings class; used by classes which
     * have already been initialized by the app.
     * @return MojoSettings
     */
    static public MojoSettings GetInstance() {
        // Returns null until Initialize has been called.
        return _objThis;
    }

    /**
     * Constructor
     * @param objAppCtx Application context
     */
    private MojoSettings(Context objAppCtx) {
        int iIdx;
        String strFmt, strVal;
        PackageInfo objPkgInfo;
        Intent objIntent;
        TelephonyManager telMgr;

        _objCtx = objAppCtx;
        try {
            // If the package info lookup fails, the version falls back to "0.0" and -1 so the
            // constructor still completes.
            objPkgInfo = _objCtx.getPackageManager().getPackageInfo(_objCtx.getPackageName(), 0);
            _iAppVersion = objPkgInfo.versionCode;
            _strAppVersion = objPkgInfo.versionName;
        } catch (Throwable ex) {
            _strAppVersion = "0.0";
            _iAppVersion = -1;
        }
        _astrGenders = _objCtx.getResources().getStringArray(R.array.genders);
        _astrLanguages = _objCtx.getResources().getStringArray(R.array.language_names);
        _astrIntro = new String[MAX_INTRO_PAGES];
        _objPrefs = _objCtx.getSharedPreferences(STR_SETTINGS_FILE, Context.MODE_PRIVATE);
        _strClientID = _objPrefs.getString(STR_CLIENT_ID, "");
        _strEMail = _objPrefs.getString(STR_EMAIL, "");
        _strZipCode = _objPrefs.getString(STR_ZIP_CODE, "");
        _strPhone = _objPrefs.getString(STR_PHONE, "");
        _iBirthYear = _objPrefs.getInt(STR_GENDER, 0);
        _iGender = _objPrefs.getInt(STR_BIRTH_YEAR, 0);
        _iLanguage = _objPrefs.getInt(STR_LANGUAGE, 0);
        _iFocusMode = _objPrefs.getInt(STR_FOCUS_MODE, 2);
        _iBeaconOpt = _objPrefs.getInt(STR_BEACON_OPT, 2);
        _iBaubleLife = _objPrefs.getInt(STR_BAUBLE_LIFE, 7);
        _fFirstRun = _objPrefs.getBoolean(STR_FIRST_RUN, true);
        _fNewIntro = _objPrefs.getBoolean(STR_NEW_INTRO, false);
        _fDoAudio = _objPrefs.getBoolean(STR_AUDIO, true);
        _fChime = _objPrefs.getBoolean(STR_CHIME, true);
        _fDemogsSnt = _objPrefs.getBoolean(STR_DEMOGS_SNT, false);
        _fAdsOn = _objPrefs.getBoolean(STR_ADS_ON, false);
        _fShowAllAds = true;
        _lBeaconDBTS = _objPrefs.getLong(STR_BCNDB_TS, 0);
        _strDvcToken = _objPrefs.getString(STR_DVC_TOKEN, null);
        // The default of -2 never equals a real versionCode or the -1 fallback, so a missing saved
        // version always forces a token refresh.
        _iTokenVersion = _objPrefs.getInt(STR_VER_CODE, -2);
        // Reads keys Intro1..Intro5. A missing or empty value becomes "0", so every slot holds a
        // non-empty string after construction.
        for (iIdx = 0; iIdx < MAX_INTRO_PAGES; iIdx += 1) {
            strFmt = String.format("%s%d", STR_INTROx, iIdx + 1);
            strVal = _objPrefs.getString(strFmt, "0");
            if (strVal.length() < 1)
                strVal = "0";
            _astrIntro[iIdx] = strVal;
        }
        // A client ID is created only once: the phone line number if one can be read, otherwise an
        // upper-case random UUID. It is saved at once so later runs reuse it.
        if (_strClientID.isEmpty()) {
            try {
                telMgr = (TelephonyManager) _objCtx.getSystemService(_objCtx.TELEPHONY_SERVICE);
                if (telMgr != null)
                    _strClientID = telMgr.getLine1Number();
            } catch (Throwable ex) {
            }
            if (_strClientID == null || _strClientID.isEmpty())
                _strClientID = UUID.randomUUID().toString().toUpperCase(Locale.US);
            synchronized (_objPrefs) {
                SharedPreferences.Editor objEditor = _objPrefs.edit();
                objEditor.putString(STR_CLIENT_ID, _strClientID);
                objEditor.apply();
            }
        }
        // The token is dropped and re-requested when none is stored or when it was saved under a
        // different app version.
        if (_strDvcToken == null || _strDvcToken.isEmpty() || _iAppVersion != _iTokenVersion) {
            _strDvcToken = null;
            if (CheckGCMServices()) {
                objIntent = new Intent(_objCtx, RegIntentSvc.class);
                _objCtx.startService(objIntent);
            }
        }
        _strUserAgent = System.getProperty("http.agent");
        // Cleared before the first build so BuildDemogsData treats it as a baseline and leaves the
        // changed flag false.
        _abDemogsData = null;
        BuildDemogsData();
    }

    /**
     * Adds a string to demographics data as a code byte, a length
     * (two bytes when iMaxLen exceeds 256) and the null-terminated string bytes
     * @param abData Byte array containing data
     * @param iIdx Demographics data index
     * @param bCode Service parameter code
     * @param iMaxLen Maximum acceptable string length
     * @param strValue String value to add
     * @return New demographics data index value
     */
    private int AddDemogsString(byte[] abData, int iIdx, byte bCode, int iMaxLen, String strValue) {
        int iLen;
        byte[] abStrData;

        // A null string adds nothing, and neither does a string of one character or less; the
        // index is returned unchanged.
        if (strValue != null && strValue.length() > 1) {
            abStrData = strValue.getBytes();
            iLen = abStrData.length;
            if (iLen > iMaxLen)
                iLen = iMaxLen;
            abData[iIdx++] = bCode;
            // The length counts the string bytes plus the null terminator. When a second length
            // byte is used, the low byte comes first. For example, 300 bytes gives 301 = 0x12D,
            // written as 0x2D then 0x01.
            abData[iIdx++] = (byte) (iLen + 1);
            if (iMaxLen > 256)
                abData[iIdx++] = (byte) ((iLen + 1) >> 8);
            if (iLen > 0)
                System.arraycopy(abStrData, 0, abData, iIdx, iLen);
            iIdx += iLen;
            abData[iIdx++] = 0;
        }
        return iIdx;
    }

    /**
     * Builds demographics data packet and sets the changed flag when it
     * differs from the previous packet.
     */
    public void BuildDemogsData() {
        int iIdx, iIdxA;
        byte[] abData;

        // Worst case: 2 header bytes, 23 for zip, 53 for email, 2 for gender, 3 for birth year, 2
        // for language, 23 for phone and 516 for the token (two length bytes) gives 624. This fits
        // in 1024.
        abData = new byte[1024];
        iIdx = 0;
        abData[iIdx++] = 0;
        abData[iIdx++] = 1;
        iIdx = AddDemogsString(abData, iIdx, (byte) 3, 20, _strZipCode);
        iIdx = AddDemogsString(abData, iIdx, (byte) 4, 50, _strEMail);
        abData[iIdx++] = 5;
        // Gender and language are truncated to one byte. Birth year is written as two bytes, low
        // byte first.
        abData[iIdx++] = (byte) _iGender;
        abData[iIdx++] = 6;
        abData[iIdx++] = (byte) _iBirthYear;
        abData[iIdx++] = (byte) (_iBirthYear >> 8);
        abData[iIdx++] = 7;
        abData[iIdx++] = (byte) _iLanguage;
        iIdx = AddDemogsString(abData, iIdx, (byte) 10, 20, _strPhone);
        iIdx = AddDemogsString(abData, iIdx, (byte) 13, 512, _strDvcToken);
        // This method only ever sets the changed flag to true, except on the first build. An
        // identical packet returns early and leaves the flag and the stored packet as they were.
        if (_abDemogsData == null)
            _fDemogsChanged = false;
        else {
            if (_abDemogsData.length == iIdx) {
                for (iIdxA = 0; iIdxA < iIdx; iIdxA += 1) {
                    if (abData[iIdxA] != _abDemogsData[iIdxA]) {
                        _fDemogsChanged = true;
                        break;
                    }
                }
                if (iIdxA >= iIdx)
                    return;
            } else
                _fDemogsChanged = true;
        }
        _abDemogsData = new byte[iIdx];
        System.arraycopy(abData, 0, _abDemogsData, 0, iIdx);
    }

    /**
     * Checks for availability of Google Cloud Messaging
     * @return True if GCM is available
     */
    private boolean CheckGCMServices() {
        GoogleApiAvailability api;
        int iResult;

        api = GoogleApiAvailability.getInstance();
        iResult = api.isGooglePlayServicesAvailable(_objCtx);
        // An InstanceID is obtained on success and also on a user-resolvable error. Any other
        // result leaves it as it was.
        if (iResult != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(iResult))
                _objInstID = InstanceID.getInstance(_objCtx);
            else
                _strDvcToken = null;
        } else
            _objInstID = InstanceID.getInstance(_objCtx);
        return (_objInstID != null);
    }

    /**
     * Creates and saves a GCM device registration ID for this device
     */
    public void GetGCMRegID() {
        SharedPreferences.Editor objEditor;

        // Does nothing when no InstanceID was obtained by CheckGCMServices.
        if (_objInstID != null) {
            try {
                // InstanceID.getToken performs network I/O and blocks until it returns.
                _strDvcToken = _objInstID.getToken(Long.toString(LNG_GMN_PROJECT_NUM),
                        "GCM", null);
                synchronized (_objPrefs) {
                    objEditor = _objPrefs.edit();
                    objEditor.putString(STR_DVC_TOKEN, _strDvcToken);
                    // The app version is saved with the token so the constructor can tell when a
                    // new version needs a new token.
                    objEditor.putInt(STR_VER_CODE, _iAppVersion);
                    objEditor.apply();
                    // Rebuilding the packet picks up the new token, which adds a code 13 entry.
                    BuildDemogsData();
                }
            } catch (Throwable ex) {
                // On failure, the previously saved token and version in preferences are left
                // untouched.
                _strDvcToken = null;
            }
        }
    }

    /**
     * Saves user settings on demand
     */
    public void SaveSettings() {
        SharedPreferences.Editor objEditor;

        // Edits and the packet rebuild run under the same lock as the other preference writers.
        synchronized (_objPrefs) {
            objEditor = _objPrefs.edit();
            objEditor.putString(STR_EMAIL, _strEMail);
            objEditor.putString(STR_ZIP_CODE, _strZipCode);
            objEditor.putString(STR_PHONE, _strPhone);
            objEditor.putInt(STR_GENDER, _iBirthYear);
            objEditor.putInt(STR_BIRTH_YEAR, _iGender);
            objEditor.putInt(STR_LANGUAGE, _iLanguage);
            objEditor.putInt(STR_FOCUS_MODE, _iFocusMode);
            objEditor.putInt(STR_BEACON_OPT, _iBeaconOpt);
            objEditor.putInt(STR_BAUBLE_LIFE, _iBaubleLife);
            objEditor.putBoolean(STR_FIRST_RUN, _fFirstRun);
            objEditor.putBoolean(STR_AUDIO, _fDoAudio);
            objEditor.putBoolean(STR_CHIME, _fChime);
            objEditor.apply();
            // Rebuilding after saving lets the changed flag reflect edits to zip, email, gender,
            // birth year, language or phone.
            BuildDemogsData();
        }
    }

    /**
     * Sets and saves the flag indicating that demographics data has been sent.
     */
    public void SetDemogsSent() {
        SharedPreferences.Editor objEditor;

        synchronized (_objPrefs) {
            _fDemogsSnt = true;
            objEditor = _objPrefs.edit();
            objEditor.putBoolean(STR_DEMOGS_SNT, _fDemogsSnt);
            objEditor.apply();
        }
    }

    /**
     * Clears new intro screen flag
     */
    public void ClearNewIntro() {
        SharedPreferences.Editor objEditor;

        synchronized (_objPrefs) {
            objEditor = _objPrefs.edit();
            _fNewIntro = false;
            objEditor.putBoolean(STR_NEW_INTRO, false);
            objEditor.apply();
        }
    }

    /**
     * Returns the number of introductory pages defined in settings.
     * @return Number of intro pages
     */
    public int GetNumIntroPages() {
        int iIdx, iMax;

        // Counts leading non-empty entries. The constructor fills empty slots with "0", so a short
        // count arises only when an empty string is stored through SetIntroPageVersion.
        iMax = MAX_INTRO_PAGES;
        for (iIdx = 0; iIdx < iMax; iIdx += 1) {
            if (_astrIntro[iIdx].length() < 1)
                break;
        }
        return iIdx;
    }

    /**
     * Sets a page version ID for an introductory page
     * @param iPageNum Page number (1-5)
     * @param strVer New page ID value
     * @param fSetNewIntro True to set new intro flag
     */
    public void SetIntroPageVersion(int iPageNum, String strVer, boolean fSetNewIntro) {
        SharedPreferences.Editor objEditor;

        // Page numbers outside 1..MAX_INTRO_PAGES are ignored silently. The key matches the
        // constructor's Intro1..Intro5 naming.
        if (iPageNum > 0 && iPageNum <= MAX_INTRO_PAGES) {
            synchronized (_objPrefs) {
                _astrIntro[iPageNum - 1] = strVer;
                objEditor = _objPrefs.edit();
                objEditor.putString(String.format("%s%d", STR_INTROx, iPageNum), strVer);
                if (fSetNewIntro) {
                    _fNewIntro = true;
                    objEditor.putBoolean(STR_NEW_INTRO, true);
                }
                objEditor.apply();
            }
        }
    }

    /**
     * Turns intro page ads on or off
     * @param fAdsOn True to turn ads on
     */
    public void SetIntroAds(boolean fAdsOn) {
        SharedPreferences.Editor objEditor;

        // Preferences are written only when the value actually changes.
        if (_fAdsOn != fAdsOn) {
            synchronized (_objPrefs) {
                _fAdsOn = fAdsOn;
                objEditor = _objPrefs.edit();
                objEditor.putBoolean(STR_ADS_ON, _fAdsOn);
                objEditor.apply();
            }
        }
    }
}
