/*
 * Checks what MainApplication's start loads while a content server runs around the class. The test
 * waits only on the start's flags, polling with WaitFor. It then checks a FadeMark entry found by
 * its bar code, the INIT codes, and beacon info whose icon file was downloaded. It also checks the
 * beacon UUID map, and the two intro images saved byte for byte along with their settings entries.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App start (MainApplication.onCreate) fetches the beacon data from the content server stand-in
 * and parses it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
   /**
    * A class rule starts the server before any test runs, so the application's start, which runs
    * per test, finds it listening.
    */
   @ClassRule
   public static final ExternalResource SERVER = ContentServerTest.ServerRule();

   /**
    * Runs the main looper until the condition holds; background tasks run on their own threads.
    */
   static void WaitFor(BooleanSupplier objCond) throws InterruptedException
   {
      // The deadline is 30 seconds of wall-clock time; the assert fails the test once it has
      // passed.
      long lEnd = System.currentTimeMillis() + 30000;
      while (!objCond.getAsBoolean())
      {
         assertTrue("timed out", System.currentTimeMillis() < lEnd);
         // idle runs only what is due now on the paused main looper; the sleep gives the start's
         // background threads time to progress between passes.
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(20);
      }
   }

   @Test
   public void StartFetchesAndParsesBeaconData() throws Exception
   {
      WaitFor(() -> MainApplication._fInitDone && MainApplication._hmBeaconUUIDs != null);

      FadeMarkInfo fmInfo = MainApplication.FadeMarkInfoByBarCode("8906006332089");
      assertEquals("40002411", fmInfo._strWatermark);
      assertEquals("Gemini Sunflower Oil", fmInfo._strMessage);
      assertEquals("http://images.tagservice.example:8080/icons/sunflower.png", fmInfo._strPayoff);
      assertTrue(MainApplication.CodeIsFadeMarkWM("4000BD1F"));

      assertTrue(MainApplication._lstInitCodes.contains("TAGWELCOME"));
      BeaconInfo bcnInfo = MainApplication._hmBeaconInfo.get("0001002A");
      assertEquals("Welcome to the demo store", bcnInfo._strMessage);
      assertTrue(HistoryItem.GetFileForImage(bcnInfo._strIconURL, bcnInfo._strCode, -1).isFile());
      assertEquals("GemTot", MainApplication._hmBeaconUUIDs.get("19d5f76afd045aa3b16ee93277163af6"));

      MojoSettings objSettings = MojoSettings.GetInstance();
      for (int iPage = 1; iPage <= 2; iPage++)
      {
         File filPage = new File(MainApplication._filImgPath, String.format(MainApplication.FMT_INTRO_IMG_FILENAME, iPage));
         assertArrayEquals(Files.readAllBytes(new File("stubs/contentserver/images/intro/IntroPage" + iPage + ".png").toPath()),
               Files.readAllBytes(filPage.toPath()));
         // Each of the two intro pages is expected to have the settings entry "3", while the third
         // slot stays an empty string.
         assertEquals("3", objSettings._astrIntro[iPage - 1]);
      }
      assertEquals("", objSettings._astrIntro[2]);
   }
}
