/*
 * Builds the Help screen and checks that its text view shows the help_text string. It then checks
 * that the close button finishes the activity.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest
{
	@Test
	public void showsHelpAndClosesBack()
	{
		HelpActivity objHelp = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals(objHelp.getString(R.string.help_text), ((TextView)objHelp.findViewById(R.id.txtHelp)).getText().toString());
		// performClick runs the listener at once, so isFinishing can be checked right after.
		objHelp.findViewById(R.id.btnClose).performClick();
		assertTrue(objHelp.isFinishing());
	}
}
