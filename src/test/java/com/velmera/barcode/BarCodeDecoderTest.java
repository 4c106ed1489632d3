package com.velmera.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BarCodeDecoder over the MDSBarCode stand-in, called as DecodeHandler calls it: decoder mask,
 * frame width, frame height, NV21 frame. Runs in the app's host, where the library is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class BarCodeDecoderTest {

	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	private static final int MARGIN = 30;

	/**
	 * An NV21 camera frame showing the code on a white margin: luminance plane, then neutral
	 * chroma.
	 */
	private static byte[] frame(String text, BarcodeFormat format) throws Exception {
		BitMatrix code = new MultiFormatWriter().encode(text, format, WIDTH - 2 * MARGIN, HEIGHT - 2 * MARGIN);
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 235);
		Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					frame[(y + MARGIN) * WIDTH + x + MARGIN] = 16;
				}
			}
		}
		return frame;
	}

	@Test
	public void readsAnEan13AndAQrCodeWithTheirKinds() throws Exception {
		BarCodeDecoder decoder = new BarCodeDecoder();

		assertEquals("5901234123457", decoder.DoDecode(7, WIDTH, HEIGHT, frame("5901234123457", BarcodeFormat.EAN_13)));
		assertEquals(1, decoder.GetType());
		assertEquals("http://example.com/p?id=7", decoder.DoDecode(7, WIDTH, HEIGHT,
				frame("http://example.com/p?id=7", BarcodeFormat.QR_CODE)));
		assertEquals(2, decoder.GetType());
	}

	@Test
	public void theMaskLimitsTheKindsRead() throws Exception {
		BarCodeDecoder decoder = new BarCodeDecoder();
		byte[] ean = frame("5901234123457", BarcodeFormat.EAN_13);

		// 6 = 2D only, what DecodeHandler asks for when the frame is not focused.
		assertNull(decoder.DoDecode(6, WIDTH, HEIGHT, ean));
		assertEquals("DM-42", decoder.DoDecode(6, WIDTH, HEIGHT, frame("DM-42", BarcodeFormat.DATA_MATRIX)));
		assertEquals(3, decoder.GetType());
		assertNull(decoder.DoDecode(1, WIDTH, HEIGHT, frame("DM-42", BarcodeFormat.DATA_MATRIX)));
	}
}
