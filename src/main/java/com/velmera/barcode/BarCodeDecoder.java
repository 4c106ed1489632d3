package com.velmera.barcode;

public class BarCodeDecoder
{
	
	static {
		// Loaded once at class initialization; DoDecode and GetType depend on it.
		System.loadLibrary("MDSBarCode");
	}

	public native String DoDecode(int rows, int cols, int iFormat, byte[] imagedata);
	public native int GetType();
	
}
