/*
 * Drives MainActivityHandler's lookup task by posting messages straight to the handler, then reads
 * the payoff items the main screen lists and the visit counts in the history table. Each test
 * builds MainActivity only after the application's start has filled _hmBeaconUUIDs. It then waits
 * out any lookup the start posted and closes the screen through Device afterwards. Lookup notes
 * the task current before posting, waits for a different task object to appear and then for that
 * one to finish, so an earlier finished task is never read as the new result.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Code and image lookups through MainActivityHandler's lookup task against the content server
 * stand-in: the payoff items shown and the history entries.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupTest
{
   /**
    * ContentServerTest supplies this rule, applied once around all tests of the class; the lookups
    * below get their answers from that server.
    */
   @ClassRule
   public static final ExternalResource SERVER = ContentServerTest.ServerRule();
   private MainActivity _objAct;
   private MainActivityHandler _objHandler;

   @After
   public void CloseMain()
   {
      Device.CloseMain();
   }

   @Before
   public void StartMain() throws Exception
   {
      AppStartTest.WaitFor(() -> MainApplication._hmBeaconUUIDs != null);
      // Kept in Device._ctlMain so that Device.CloseMain can take the activity down after each
      // test.
      Device._ctlMain = Robolectric.buildActivity(MainActivity.class).setup();
      _objAct = Device._ctlMain.get();
      _objHandler = (MainActivityHandler)_objAct.GetHandler();
      WaitForLookup();                          // the INIT code's lookup, if one was posted
   }

   private void WaitForLookup() throws InterruptedException
   {
      // The wait ends when no task was ever made or the latest one is FINISHED; a PENDING or
      // RUNNING task keeps it going.
      AppStartTest.WaitFor(() -> _objHandler._taskLookup == null || _objHandler._taskLookup.getStatus() == AsyncTask.Status.FINISHED);
   }

   private List<HistoryItem> Lookup(Message objMsg) throws InterruptedException
   {
      // Without this reference, a task left FINISHED by an earlier lookup would end the wait at
      // once, before the new message was handled.
      MainActivityHandler.AsyncTaskLookup taskPrev = _objHandler._taskLookup;
      objMsg.sendToTarget();
      // First waits for a different task object in _taskLookup, then for that task to finish.
      AppStartTest.WaitFor(() -> _objHandler._taskLookup != taskPrev);
      WaitForLookup();
      return PayoffItems();
   }

   private List<HistoryItem> PayoffItems()
   {
      LinearLayout llPayload = (LinearLayout)_objAct.findViewById(R.id.llPayload);
      List<HistoryItem> lstItems = new ArrayList<HistoryItem>();
      for (int iIdx = 0; iIdx < llPayload.getChildCount(); iIdx++)
      {
         View vwItem = llPayload.getChildAt(iIdx);
         HistoryItem objItem = (HistoryItem)vwItem.getTag();
         // Views without a HistoryItem tag, and items whose code is empty, are left out of the
         // result.
         if (objItem != null && objItem._strCode.length() > 0)
         {
            lstItems.add(objItem);
         }
      }
      return lstItems;
   }

   private static List<HistoryItem> ItemsOf(List<HistoryItem> lstItems, String strCode)
   {
      List<HistoryItem> lstOf = new ArrayList<HistoryItem>();
      for (HistoryItem objItem : lstItems)
      {
         // List order is kept, so index 0 is the first item the screen shows for that code.
         if (objItem._strCode.equals(strCode))
         {
            lstOf.add(objItem);
         }
      }
      return lstOf;
   }

   @Test
   public void CodeLookupsGiveServerItemsAndHistoryEntries() throws Exception
   {
      // two-link XML payoff
      List<HistoryItem> lstItems = ItemsOf(Lookup(Message.obtain(_objHandler, 4097, 6, 5, "0012345678905")), "0012345678905");
      // One code gives both server items in order, Recipes first with its page and icon links,
      // then Video with the content type and direct flag the server gives it.
      assertEquals(2, lstItems.size());
      assertEquals("Recipes", lstItems.get(0)._strName);
      assertEquals("http://www.tagservice.example/granola/recipes", lstItems.get(0)._strURI);
      assertEquals("http://images.tagservice.example:8080/icons/recipes.png", lstItems.get(0)._strImgURI);
      assertEquals("Video", lstItems.get(1)._strName);
      assertEquals(2, lstItems.get(1)._iContType);
      assertTrue(lstItems.get(1)._fDirect);

      // plain URI payoff
      lstItems = ItemsOf(Lookup(Message.obtain(_objHandler, 4097, 6, 5, "2000000000015")), "2000000000015");
      assertEquals(1, lstItems.size());
      assertEquals("Granola Bar", lstItems.get(0)._strName);
      assertEquals("http://www.tagservice.example/granola-bar", lstItems.get(0)._strURI);

      // unknown code: the server's default answer
      lstItems = ItemsOf(Lookup(Message.obtain(_objHandler, 4097, 6, 5, "999999999")), "999999999");
      // A code the server does not hold still yields one item, the server's default answer.
      assertEquals(1, lstItems.size());
      assertEquals("Code not found", lstItems.get(0)._strName);
      assertEquals("http://www.tagservice.example/unknown", lstItems.get(0)._strURI);

      for (String strCode : new String[] { "0012345678905", "2000000000015", "999999999" })
      {
         // Every code looked up, known or unknown, must now have a visit count above zero.
         assertTrue(strCode, MainApplication._objHistTbl.GetVisited(strCode) > 0);
      }
   }

   @Test
   public void ImageLookupReadsCodeInJpeg() throws Exception
   {
      // A 300 by 300 QR image of the text is encoded as JPEG in memory, so the handler is given
      // bytes, not a file.
      ByteArrayOutputStream bosJpeg = new ByteArrayOutputStream();
      ImageIO.write(MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode("TAGDEMO-COUPON", BarcodeFormat.QR_CODE, 300, 300)),
            "jpg", bosJpeg);

      // The JPEG bytes go as the message's object. Filtering by the QR's text only finds the item
      // if the image was decoded to that text before the server lookup.
      List<HistoryItem> lstItems = ItemsOf(Lookup(Message.obtain(_objHandler, 4112, bosJpeg.toByteArray())), "TAGDEMO-COUPON");
      assertEquals(1, lstItems.size());
      assertEquals("Coupon", lstItems.get(0)._strName);
      assertEquals(100, lstItems.get(0)._iItemType);
      assertTrue(MainApplication._objHistTbl.GetVisited("TAGDEMO-COUPON") > 0);
   }
}
