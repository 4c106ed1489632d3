/*
 * Runs on the decode thread's looper and turns camera frames into decoded-code messages for the
 * activity's handler. A MSGID_DO_DECODE message carries the frame in obj and its width and height
 * in arg1 and arg2. DecodeImage first advances the activity's fade-mark countdown, then tries the
 * activity's watermark reader, then the built-in barcode decoder. The two Handle methods drop
 * repeats of the last code within a time window and post MSGID_DECODED. When a frame yields no
 * posted message, ArmFrameHandler is called.
 */
package com.velmera.mojotags;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbemex.dms.DMSPayload;
import com.velmera.barcode.BarCodeDecoder;

public class DecodeHandler extends Handler {

    public static final int MSGID_DO_DECODE = 0x1000;
    public static final int MSGID_DECODED = 0x1001;
    public static final int MSGID_DO_DETECT = 0x1010;
    public static final int MSGID_BTSVC_STRTD = 0x1020;
    public static final int MSGID_COUNT_DOWN = 0x1030;
    public static final int MSGID_QUIT = 0x1100;
    /**
     * Repeat-suppression windows in milliseconds: 5 s for barcodes and 3 s for watermarks.
     */
    public static final long SAME_CODE_DELAY = 5000L;
    public static final long SAME_WM_DELAY = 3000L;

    private final MainActivity		_objActivity;
    private final BarCodeDecoder	_objBCReader;
    private boolean				    _fRunning;
    private boolean				    _fRequireFocus;
    private long                    _lLastCodeTime;
    private long                    _lLastWMTime;
    private String                  _strLastCode;
    private String                  _strLastWM;

    DecodeHandler(MainActivity objActivity) {
        _objActivity = objActivity;
        _fRunning = true;
        _fRequireFocus = false;
        _objBCReader = new BarCodeDecoder();
        _lLastCodeTime = 0L;
        _lLastWMTime = 0L;
        _strLastCode = "";
        _strLastWM = "";
    }

    @Override
    public void handleMessage(Message msg) {
        Looper	objLoop;

        // Once MSGID_QUIT has been handled, every later message is ignored. Message IDs other than
        // the two below fall through with no effect.
        if (_fRunning) {
        switch (msg.what) {
            case MSGID_DO_DECODE:
                DecodeImage((byte[]) msg.obj, msg.arg1, msg.arg2);
                break;
            case MSGID_QUIT:
                _fRunning = false;
                objLoop = Looper.myLooper();
                if (objLoop != null) {
                    // Quitting ends Looper.loop in DecodeThread.run, which lets that thread
                    // finish.
                    objLoop.quit();
                }
                break;
        }
        }
    }

    private void DecodeImage(byte[] abData, int iWidth, int iHeight) {
        String	strCode;
        int		iDecoders, iFadeMarkSecs;
        Message	objMsg;
        DMSPayload objPayload;

        iDecoders = 7;
        // A negative height acts as a flag and is made positive before use. When _fRequireFocus is
        // true, the decoder argument drops from 7 to 6.
        if (iHeight < 0) {
            iHeight = -iHeight;
            if (_fRequireFocus) {
                iDecoders = 6;
            }
        }

        iFadeMarkSecs = _objActivity._iFadeMarkSecs;
        if (iFadeMarkSecs > 0) {
            // The tick advances by a whole second rather than jumping to now. For example, with
            // the tick at 0 and 5 seconds left, a frame at 2500 ms moves the tick to 1000 and the
            // count to 4, and a frame at 2600 ms moves it to 2000 and the count to 3.
            if ((System.currentTimeMillis() - _objActivity._lFadeMarkTick) >= 1000L) {
                _objActivity._lFadeMarkTick += 1000L;
                --iFadeMarkSecs;
                _objActivity._iFadeMarkSecs = iFadeMarkSecs;
                objMsg = Message.obtain(_objActivity.GetHandler(),
                        DecodeHandler.MSGID_COUNT_DOWN, iFadeMarkSecs, 0, null);
                if (objMsg != null) {
                    objMsg.sendToTarget();
                }
            } // 			if ((System.currentTimeMillis() - _objActivity._lFadeMarkTick)...
        } // if (iFadeMarkSecs > 0) {

        // The watermark reader is consulted only when it exists and the image source has started.
        if ((_objActivity._objWMReader != null) && (_objActivity._objImgSrc != null) &&
                (_objActivity._objImgSrc.fStarted)) {
            objPayload = _objActivity._objWMReader.testImageBuffer(abData, iWidth, iHeight);
            if (objPayload != null) {
                strCode = objPayload.getValue();
                if (objPayload.isBarCode()) {
                    // Barcodes and QR codes from the reader are ignored while the countdown runs.
                    if (iFadeMarkSecs <= 0) {
                        if (HandleBarCodeDecoded(1, strCode)) {
                            return;
                        }
                    }
                } else if (objPayload.isQRCode()) {
                    if (iFadeMarkSecs <= 0) {
                        if (HandleBarCodeDecoded(2, strCode)) {
                            return;
                        }
                    }
                } else if (HandleWatermarkDecoded(strCode, iFadeMarkSecs)) {
                    return;
                }
                // If the reader found a payload but nothing was posted, the built-in decoder is
                // skipped for this frame.
                iDecoders = 0;
            }
        }

        if ((iFadeMarkSecs <= 0) && (iDecoders != 0)) {
            strCode = _objBCReader.DoDecode(iDecoders, iWidth, iHeight, abData);
            if (strCode != null) {
                int iType = _objBCReader.GetType();
                if (HandleBarCodeDecoded(iType, strCode)) {
                    return;
                }
            } // 			if (strCode != null) {
        } // 	if ((iFadeMarkSecs <= 0) && (iDecoders != 0)) {

        // This is reached only when no message was posted; every successful post returns before
        // it.
        _objActivity.ArmFrameHandler();
    } // 	private void DecodeImage(byte[] abData, int iWidth, int iHeight)

    private boolean HandleBarCodeDecoded(int iType, String strCode) {
        Handler objHndlr;
        Message objMsg;
        int     iBCType;

        // The same code, compared without case, within 5 s of the last accepted one is dropped.
        // The time is not refreshed for a dropped code, so the window counts from the last
        // accepted one.
        if ((strCode != null) && (strCode.equalsIgnoreCase(_strLastCode))) {
            if ((System.currentTimeMillis() - _lLastCodeTime) < SAME_CODE_DELAY) {
                strCode = null;
            }
        }

        if ((strCode != null) && !(strCode.isEmpty())) {
            // The last code and its time are recorded before posting, even when there is no
            // handler and nothing is sent.
            _strLastCode = strCode;
            _lLastCodeTime = System.currentTimeMillis();

            // Types 1, 2 and 3 map to UPC, QR and DM; any other type falls back to UPC.
            switch (iType) {
                case 1:
                    iBCType = ContentServer.cbCL_BCTYP_UPC;
                    break;
                case 2:
                    iBCType = ContentServer.cbCL_BCTYP_QR;
                    break;
                case 3:
                    iBCType = ContentServer.cbCL_BCTYP_DM;
                    break;
                default:
                    iBCType = ContentServer.cbCL_BCTYP_UPC;
                    break;
            }
            objHndlr = _objActivity.GetHandler();
            if (objHndlr != null) {
                objMsg = Message.obtain(objHndlr, DecodeHandler.MSGID_DECODED,
                        ContentServer.cbCL_ModPCodeZXing, iBCType, strCode);
                if (objMsg != null) {
                    objMsg.sendToTarget();
                    // The method returns true only when a message was actually sent.
                    return true;
                }
            }
        }
        return false;
    }
    private boolean HandleWatermarkDecoded(String strCode, int iFadeMarkSecs) {
        Handler objHndlr;
        Message objMsg;

        if ((strCode != null) && (strCode.equalsIgnoreCase(_strLastWM))) {
            if ((System.currentTimeMillis() - _lLastWMTime) < SAME_WM_DELAY) {
                strCode = null;
            }
        }

        if ((strCode != null) && !(strCode.isEmpty())) {
            _strLastWM = strCode;
            _lLastWMTime = System.currentTimeMillis();

            // During a countdown, only a code equal to the activity's _strFMWatermark (compared
            // with case) is posted, and posting it ends the countdown.
            if ((iFadeMarkSecs == 0) ||
                    (strCode.equals(_objActivity._strFMWatermark))) {
                _objActivity._iFadeMarkSecs = 0;
                objHndlr = _objActivity.GetHandler();
                if (objHndlr != null) {
                    objMsg = Message.obtain(objHndlr,
                            DecodeHandler.MSGID_DECODED, ContentServer.cbCL_ModPCodeWmark,
                            -54, strCode);
                    if (objMsg != null) {
                        objMsg.sendToTarget();
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
