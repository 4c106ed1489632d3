/*
 * Binds to a native barcode decoder from the MDSBarCode library.
 */
package com.velmera.barcode;

public class BarCodeDecoder
{
	
	static {
		System.loadLibrary("MDSBarCode");
	}

	public native String DoDecode(int mask, int width, int height, byte[] imagedata);
	public native int GetType();
	
}
