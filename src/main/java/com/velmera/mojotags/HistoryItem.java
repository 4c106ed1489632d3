/*
 * Models one history entry with its code, texts, visit date, content type and payload image. A
 * static block loads two background colors and six type icons from MainApplication._objAppCtx,
 * which must be set before the class is first used. The constructor normalizes its inputs.
 * GetFileForImage maps an entry to a file under MainApplication._filImgPath, CreateBitmap loads
 * that file or falls back to a type icon, and compare orders entries by visit date.
 */
package com.velmera.mojotags;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import java.io.File;
import java.util.Date;

public class HistoryItem {

    public static final Bitmap[]    _abmpTypes = new Bitmap[6];

    public static final int         CONTTYPE_NOTIF = -1;
    public static final int         CONTTYPE_NONE = 0;
    public static final int         CONTTYPE_WEB = 1;
    /**
     * Content types from 27 upward get file names that include the code. Lower non-negative types
     * share one file per type, and negative types get "_notif" names.
     */
    public static final int         CONTTYPE_CUSTOM_1ST = 27;

    public static final int         _iSelBGColor;
    public static final int         _iUnselBGColor;

    public int                      _iRcdID;
    public int      	            _iItemType;
    public int      	            _iContType;
    public int      	            _iSource;
    public Date     	            _dtVisited;
    public String                   _strCode;
    public String                   _strName;
    public String                   _strDesc;
    public String                   _strURI;
    public String                   _strImgURI;
    public boolean                  _fDirect;
    public boolean                  _fSelected;
    public boolean                  _fIsFavorite;
    public boolean                  _fIsFadeMark;

    public File						_filImage;
    public Bitmap					_bmpPayload;
    public ImageView				_imgContent;

    static {
        Context objCtx = MainApplication._objAppCtx;
        Resources objRsrc = objCtx.getResources();
        _iSelBGColor = ContextCompat.getColor(objCtx, R.color.carousel_bg_selected);
        _iUnselBGColor = ContextCompat.getColor(objCtx, R.color.carousel_bg_unselected);

        _abmpTypes[0] = BitmapFactory.decodeResource(objRsrc, R.drawable.stdpayoff_web);
        _abmpTypes[1] = BitmapFactory.decodeResource(objRsrc, R.drawable.btn_1d);
        _abmpTypes[2] = BitmapFactory.decodeResource(objRsrc, R.drawable.btn_2d);
        _abmpTypes[3] = BitmapFactory.decodeResource(objRsrc, R.drawable.btn_audio);
        _abmpTypes[4] = BitmapFactory.decodeResource(objRsrc, R.drawable.btn_beacon);
        _abmpTypes[5] = BitmapFactory.decodeResource(objRsrc, R.drawable.btn_wmark);
    }

    public HistoryItem(int iRcdID, int iType, int iContType, int iSource, Date dtVisited, String strCode,
                       String strName, String strDesc, String strURI, String strImgURI, boolean fFavorite) {
        _iRcdID = iRcdID;
        // Only the low byte is kept, and CreateBitmap reads it as a signed byte. For example,
        // iType 0x1CA is stored as 202, which matches case -54.
        _iItemType = (iType & 0x00FF);
        _iContType = iContType;
        _iSource = iSource;
        // A null date becomes the current time, and the null strings that follow become "".
        if (dtVisited == null) {
            _dtVisited = new Date();
        } else {
            _dtVisited = dtVisited;
        }
        _strCode = strCode;
        if (strName == null) {
            _strName = "";
        } else {
            _strName = strName;
        }
        if (strDesc == null) {
            _strDesc = "";
        } else {
            _strDesc = strDesc;
        }
        if (strURI == null) {
            _strURI = "";
        } else {
            _strURI = strURI;
        }
        // A default image URI is built only for non-negative content types that have no image URI.
        // Negative types keep the value given.
        if ((_iContType >= CONTTYPE_NONE) && ((strImgURI == null) || (strImgURI.isEmpty()))) {
            _strImgURI = String.format("http://www.vendor-site.example/Gra/cstmbbl_%d.png", iContType);
        } else {
            _strImgURI = strImgURI;
        }
        _fDirect = false;
        _fSelected = false;
        _fIsFavorite = fFavorite;
        _fIsFadeMark = false;
        
        _filImage = null;
        _bmpPayload = null;
        _imgContent = null;
    }

    public int compare(HistoryItem objHI1, HistoryItem objHI2) {
        int iResult = 0;

        // Null entries sort first, and equal dates give 0.
        if (objHI1 == null) {
            if (objHI2 != null) {
                iResult = -1;
            }
        } else if (objHI2 == null) {
            iResult = 1;
        } else if (objHI1._dtVisited.after(objHI2._dtVisited)) {
            iResult = 1;
        } else if (objHI1._dtVisited.before(objHI2._dtVisited)) {
            iResult = -1;
        }

        return iResult;
    } // public int compare(HistoryItem objHI1, HistoryItem objHI2) {

    public void CreateBitmap(boolean fSelected) {
        int iTypeIdx;

        _fSelected = fSelected;

        // The file is decoded first on every call. When no file is set, a bitmap already present
        // is kept.
        if (_filImage != null) {
            _bmpPayload = BitmapFactory.decodeFile(_filImage.getPath());
        }

        if (_bmpPayload == null) {
            // pick a default icon by item type
            switch ((byte)_iItemType) {
                case 1:
                case 2:
                case 3:
                    iTypeIdx = 2;
                    break;
                case 110:
                    iTypeIdx = 4;
                    break;
                case -55:
                case -54:
                case 100:
                    iTypeIdx = 5;
                    break;
                case -53:
                    iTypeIdx = 3;
                    break;
                default:
                    iTypeIdx = 1;
                    break;
            }
            _bmpPayload = _abmpTypes[iTypeIdx];
        }
    } // public void CreateBitmap(boolean fSelected) {

    public static File GetFileForImage(String strImgURI, String strCode, int iContType) {
        File	filImage;
        String	strEnd, strFileName;
        int		iIdx;

        // Both strings must be non-null. With no '.' in the URI the extension is empty, so the
        // name ends in a bare dot.
        iIdx = strImgURI.lastIndexOf('.');
        if (iIdx < 0) {
            strEnd = "";
        } else {
            strEnd = strImgURI.substring(iIdx + 1);
        }

        // The code is trimmed after its last '/' and then after its last '='; for example,
        // "a/b?id=X7" becomes "X7". Without a '/', no '=' trimming happens.
        iIdx = strCode.lastIndexOf('/');
        if (iIdx >= 0) {
            strCode = strCode.substring(iIdx + 1);
            iIdx = strCode.lastIndexOf('=');
            if (iIdx >= 0) {
                strCode = strCode.substring(iIdx + 1);
            }
        }

        // Examples with code "X7" and extension "png": type -1 gives "X7_notif.png", type 5 gives
        // "005.png", and type 30 gives "X7_030.png".
        if (iContType < CONTTYPE_NONE) {
            strFileName = String.format("%s_notif.%s", strCode, strEnd);
        } else if (iContType < CONTTYPE_CUSTOM_1ST) {
            strFileName = String.format("%03d.%s", iContType, strEnd);
        } else{
            strFileName = String.format("%s_%03d.%s", strCode, iContType, strEnd);
        }
        filImage = new File(MainApplication._filImgPath, strFileName);
        return filImage;
    }

    public void GetFileForImage() {
        // Only the path is stored; the file is neither created nor checked.
        _filImage = GetFileForImage(_strImgURI, _strCode, _iContType);
    } // 	public void GetFileForImage() {
}
