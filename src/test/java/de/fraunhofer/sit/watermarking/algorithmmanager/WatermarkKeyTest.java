/*
 * Checks how WatermarkKey and WatermarkMessage store their input as bytes and bit lengths: binary
 * digits packed into bytes, hex digits read four bits each, plain text written after a header, and
 * single bytes turned into bit form and back.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;

import org.junit.Test;

public class WatermarkKeyTest {

	@Test
	public void binaryKeyIsHeaderPlusPackedBits() throws IOOperationException {
		// Ten bits 1010000011 are packed from the top: 10100000 gives 0xA0, and the last two bits
		// 11 fill the top of a second byte as 0xC0. Those two bytes follow a 12-byte header in
		// toBytes, 14 bytes in all.
		WatermarkKey key = new WatermarkKey("1010000011", WatermarkKey.BINARY_KEY);
		assertEquals(14, key.toBytes().length);
		assertEquals(10, key.getBitLength());
		assertArrayEquals(new byte[] {(byte) 0xA0, (byte) 0xC0}, key.getTrimmedBytes());
	}

	@Test
	public void hexKeyHoldsFourBitsPerDigit() throws IOOperationException {
		// Four digits at four bits each give 16 bits; the bytes 0x61 0x62 read as text are "ab".
		WatermarkKey key = new WatermarkKey("6162", WatermarkKey.HEX_INPUT_KEY);
		assertEquals(16, key.getBitLength());
		assertEquals("ab", key.interpretAsString());
	}

	@Test
	public void hexStringsAndBitStringsOfKeysAndMessages() throws IOOperationException {
		// header 00 00 80 and type, bit length 8, then 'a'
		assertEquals("00008059000000000000000861", new WatermarkKey("a").toHexString());
		// The same text as the key above, so the two hex strings differ only in the type byte.
		assertEquals("0000805c000000000000000861", new WatermarkMessage("a").toHexString());
		// Round trip for a byte with its top bit set, a low byte and a mixed one; the negative
		// byte 0xA0 must come back unchanged.
		for (byte b : new byte[] {(byte) 0xA0, 0x01, 0x3F}) {
			assertEquals(b, WatermarkMessage.bits2byte(WatermarkMessage.byte2bits(b)));
		}
	}
}
