/*
 * Holds a barcode, a watermark, a message and a payoff string as public fields, assigned exactly
 * as given, nulls included.
 */
package com.velmera.mojotags;

public class FadeMarkInfo {

    public String   _strBarCode;
    public String   _strWatermark;
    public String   _strMessage;
    public String   _strPayoff;

    public FadeMarkInfo(String strBarCode, String strWatermark,
                        String strMessage, String strPayoff) {
        _strBarCode = strBarCode;
        _strWatermark = strWatermark;
        _strMessage = strMessage;
        _strPayoff = strPayoff;
    }
} // public class FadeMarkInfo
