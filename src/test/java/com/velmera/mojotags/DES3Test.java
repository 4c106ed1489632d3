package com.velmera.mojotags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DES3Test
{
	@Test
	public void contentServerEncodingRoundTripsInWholeBlocks()
	{
		byte[] abPlain = "MOJO-CODE-8906006332089".getBytes(StandardCharsets.ISO_8859_1);	// 23 bytes
		ContentServer objCS1 = new ContentServer("client", 0, ContentServer.BENC_3DES, 1);
		ContentServer.CSenc objEnc1 = objCS1.new CSenc();

		byte[] abCipher1 = new byte[32];
		assertEquals(24, objEnc1.Encrypt(abPlain, 0, abPlain.length, abCipher1, 0));
		// Triple DES (EDE) of the first block under the protocol's keys (the table's entries, the
		// middle one XOR'ed with 'S'), as an independent 3DES gives it.
		assertArrayEquals(new byte[] { (byte)0x95, 0x4a, 0x2f, (byte)0xe2, 0x36, (byte)0xd1, 0x59, 0x21 },
				Arrays.copyOf(abCipher1, 8));

		byte[] abBack = new byte[24];
		assertEquals(24, objEnc1.Decrypt(abCipher1, 0, 24, abBack, 0, objEnc1.getTxbEnc()));
		assertArrayEquals(abPlain, Arrays.copyOf(abBack, abPlain.length));
		assertEquals(0, abBack[23]);											// zero padding of the last block
	}
}
