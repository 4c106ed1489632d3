/*
 * Checks that DMDatabarInfo.getDatabarInfo splits a code-type-prefixed DataBar string into
 * application identifier entries, which getFormatted and getDescriptions render back as text, and
 * that other code types or unparsable element strings yield null.
 */
package com.talbemex.dms.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DMDatabarInfo over the DMSUtils stand-in, on code blocks as the DMS reader hands them out. */
@RunWith(RobolectricTestRunner.class)
public class DMDatabarInfoTest {

	@Test
	public void aDataBarCodeBlockGivesItsApplicationIdentifiers() {
		List<DMDatabarInfo> info = DMDatabarInfo.getDatabarInfo(
				"GS1_DATABAR_EXPANDED:(01)09501101530003(17)140704(10)AB-123");

		assertEquals(3, info.size());
		assertEquals("17", info.get(1).getAI());
		assertEquals("140704", info.get(1).getValue());
		// Parenthesised input comes back unchanged from getFormatted.
		assertEquals("(01)09501101530003(17)140704(10)AB-123", DMDatabarInfo.getFormatted(info));
		assertEquals("DMDatabarInfo ( (AI: 01 Value: 09501101530003 Description: GTIN) "
				+ "(AI: 17 Value: 140704 Description: USE BY OR EXPIRY) "
				+ "(AI: 10 Value: AB-123 Description: BATCH/LOT)  )", DMDatabarInfo.getDescriptions(info));
	}

	@Test
	public void plainDigitsSplitAtTheFixedLengthsAndTheSeparator() {
		List<DMDatabarInfo> info = DMDatabarInfo.getDatabarInfo("GS1_DATABAR:01095011015300033103001750"
				+ "10L7\u001d21S99");

		assertEquals("(01)09501101530003(3103)001750(10)L7(21)S99", DMDatabarInfo.getFormatted(info));
		assertEquals("NET WEIGHT (kg)", info.get(1).getAIDescription());
	}

	@Test
	public void otherCodesAndUnreadableElementStringsGiveNull() {
		assertNull(DMDatabarInfo.getDatabarInfo("EAN_13:5901234123457"));
		// Three digits are too few for AI 01, so the whole string is rejected.
		assertNull(DMDatabarInfo.getDatabarInfo("GS1_DATABAR:(01)123"));
		// An AI the parser does not accept also gives null.
		assertNull(DMDatabarInfo.getDatabarInfo("GS1_DATABAR:(88)12345"));
	}
}
