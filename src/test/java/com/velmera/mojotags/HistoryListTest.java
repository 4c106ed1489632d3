/*
 * Drives the History screen through its long-press menus over entries written straight into the
 * history table. Each test then checks both the list's names and the table's code=favorite rows.
 * Choose walks from one dialog to the next, Names reads the adapter, and Stored reads the
 * database, so what is shown can be compared with what is kept. Setup advances the main looper's
 * clock a second between entries so that their visits differ in time.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryListTest
{
	private HistoryList _objHist;

	/** Three looked-up codes, stored the way a lookup stores them; then History opens. */
	@Before
	public void OpenWithThreeEntries()
	{
		// Each row holds a code, name, description and link; all three share the same icon URL.
		String[][] aastrItems = {
			{ "8906006332089", "Gemini", "Sunflower oil", "http://shop.example/gemini" },
			{ "0312546621886", "Jazz Hands", "Gloves", "http://shop.example/jazz" },
			{ "40002411", "Products", "Watermarked label", "http://shop.example/label" } };
		for (String[] astrItem : aastrItems)
		{
			// The row for the code is added before the update fills in its name, description and
			// links.
			MainApplication._objHistTbl.AddHistoryItem(astrItem[0], 5);
			MainApplication._objHistTbl.UpdateHistoryItem(new HistoryItem(0, 5, HistoryItem.CONTTYPE_WEB, 6, null,
					astrItem[0], astrItem[1], astrItem[2], astrItem[3], "http://shop.example/icon.png", false));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));	// a later visit
		}
		// The activity is built only after the rows exist, so its list is loaded with all three.
		_objHist = Robolectric.buildActivity(HistoryList.class).setup().get();
	}

	private List<String> Names()
	{
		List<String> lstNames = new ArrayList<String>();
		// Names are read from the adapter, not from the row views, so rows scrolled off screen
		// still count.
		ListAdapter objAdap = _objHist.getListAdapter();
		for (int iIdx = 0; iIdx < objAdap.getCount(); iIdx++)
			lstNames.add(((HistoryItem)objAdap.getItem(iIdx))._strName);
		return lstNames;
	}

	/** Long-presses the named row and picks the menu entries in turn (a submenu opens a new dialog). */
	private List<String> Choose(String strName, String... astrEntries)
	{
		ListView lvHist = _objHist.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		// ListView children exist only for rows on screen, so the child index is the adapter
		// position minus the first visible position. An unknown name gives -1, getChildAt returns
		// null, and the long click throws.
		lvHist.getChildAt(Names().indexOf(strName) - lvHist.getFirstVisiblePosition()).performLongClick();
		List<String> lstShown = null;
		for (String strEntry : astrEntries)
		{
			shadowOf(Looper.getMainLooper()).idle();
			// Each pick reads the newest dialog, so after a submenu entry the next pick goes to
			// the dialog that entry opened.
			ListView lvMenu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
			List<String> lstEntries = new ArrayList<String>();
			for (int iIdx = 0; iIdx < lvMenu.getAdapter().getCount(); iIdx++)
				lstEntries.add(lvMenu.getAdapter().getItem(iIdx).toString());
			// Only the first dialog's entries are returned, so callers see the top-level menu even
			// when they go on into Share.
			if (lstShown == null)
				lstShown = lstEntries;
			assertTrue(strEntry + " not in " + lstEntries, lstEntries.contains(strEntry));
			shadowOf(lvMenu).performItemClick(lstEntries.indexOf(strEntry));
		}
		// Idles after the last pick so the resulting table change or started activity is done
		// before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
		return lstShown;
	}

	/** Stored code to favorite flag, newest visit first. */
	private List<String> Stored()
	{
		List<String> lstRows = new ArrayList<String>();
		SQLiteDatabase objDB = MainApplication._objHistTbl.GetReader();
		Cursor objCrsr = MainApplication._objHistTbl.SelectAll(objDB);
		// Rows come back in SelectAll's order, and each one is turned into code=favorite flag, for
		// example 0312546621886=1 once that entry is locked.
		while (objCrsr.moveToNext())
			lstRows.add(objCrsr.getString(objCrsr.getColumnIndex("code")) + "=" + objCrsr.getInt(objCrsr.getColumnIndex("favorite")));
		// Closes the cursor and the reader here, since each call opens a fresh one.
		objCrsr.close();
		objDB.close();
		return lstRows;
	}

	@Test
	public void lockUnlockDeleteAndDeleteAll()
	{
		assertEquals(List.of("Products", "Jazz Hands", "Gemini"), Names());

		// Lock sets the favorite flag of that row only; the other two rows stay at 0.
		List<String> lstMenu = Choose("Jazz Hands", "Lock");
		assertEquals(List.of("Open", "Lock", "Share", "Delete", "Delete all", "Cancel"), lstMenu);
		assertEquals(List.of("40002411=0", "0312546621886=1", "8906006332089=0"), Stored());

		// A locked entry offers Unlock, and neither Lock nor Delete; Delete all keeps it.
		lstMenu = Choose("Jazz Hands", "Cancel");
		assertEquals(List.of("Open", "Unlock", "Share", "Delete all", "Cancel"), lstMenu);
		// Delete all is picked on Gemini but removes every unlocked row, here both Products and
		// Gemini.
		Choose("Gemini", "Delete all");
		assertEquals(List.of("Jazz Hands"), Names());
		assertEquals(List.of("0312546621886=1"), Stored());

		Choose("Jazz Hands", "Unlock");
		assertEquals(List.of("0312546621886=0"), Stored());
		// Once unlocked, the entry offers Delete again; deleting the last row leaves both the list
		// and the table empty.
		Choose("Jazz Hands", "Delete");
		assertEquals(List.of(), Names());
		assertEquals(List.of(), Stored());
	}

	@Test
	public void openingAnEntryWhoseCodeIsItsLinkOpensTheLink()
	{
		String strLink = "http://shop.example/qr";
		MainApplication._objHistTbl.AddHistoryItem(strLink, 5);
		MainApplication._objHistTbl.UpdateHistoryItem(new HistoryItem(0, 5, HistoryItem.CONTTYPE_WEB, 6, null,
				strLink, "QR", "", strLink, "http://shop.example/icon.png", false));
		// Rebuilt after the extra row is added, so the new entry is in the list.
		_objHist = Robolectric.buildActivity(HistoryList.class).setup().get();

		// Open is expected to start a view intent on the link itself.
		Choose("QR", "Open");
		Intent objOpen = shadowOf(_objHist).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, objOpen.getAction());
		assertEquals(Uri.parse(strLink), objOpen.getData());
	}

	@Test
	public void shareByEmailFacebookAndTwitter()
	{
		ShadowActivity objShadow = shadowOf(_objHist);

		// E-mail goes through a chooser that wraps a send intent. Its text joins the description,
		// the link and a closing line with blank lines between them.
		Choose("Gemini", "Share", "E-mail");
		Intent objChooser = objShadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, objChooser.getAction());
		Intent objMail = objChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, objMail.getAction());
		assertEquals("Gemini", objMail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Sunflower oil\n\nhttp://shop.example/gemini\n\nFound with MojoTags.", objMail.getStringExtra(Intent.EXTRA_TEXT));

		// Facebook starts a view intent whose u query parameter carries the entry's link.
		Choose("Jazz Hands", "Share", "Facebook");
		Intent objFB = objShadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, objFB.getAction());
		assertEquals("http://shop.example/jazz", objFB.getData().getQueryParameter("u"));

		// Twitter opens TwitterActivity, which is built here to show that it starts a view intent
		// with the link as url and finishes itself while History stays open.
		Choose("Products", "Share", "Twitter");
		Intent objTw = objShadow.getNextStartedActivity();
		assertEquals(TwitterActivity.class.getName(), objTw.getComponent().getClassName());
		TwitterActivity objTwAct = Robolectric.buildActivity(TwitterActivity.class, objTw).setup().get();
		Intent objTweet = shadowOf(objTwAct).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, objTweet.getAction());
		assertEquals("http://shop.example/label", objTweet.getData().getQueryParameter("url"));
		assertTrue(objTwAct.isFinishing());
		assertFalse(_objHist.isFinishing());
	}
}
