package de.fraunhofer.sit.watermarking.algorithmmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;

import org.junit.Test;

public class WatermarkKeyTest {

	@Test
	public void binaryKeyIsHeaderPlusPackedBits() throws IOOperationException {
		WatermarkKey key = new WatermarkKey("1010000011", WatermarkKey.BINARY_KEY);
		assertEquals(14, key.toBytes().length);
		assertEquals(10, key.getBitLength());
		assertArrayEquals(new byte[] {(byte) 0xA0, (byte) 0xC0}, key.getTrimmedBytes());
	}
}
