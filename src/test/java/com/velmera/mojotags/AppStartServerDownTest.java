/*
 * Starts the app with no content server running for this class and waits for its init to finish.
 * It then checks the defaults: a single beacon info under key "0" carrying the NotificationMsg
 * string, and three beacon UUIDs mapped to vendor names.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App start with no content server listening: the default beacon content is used.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartServerDownTest
{
   @Test
   public void StartWithServerDownUsesDefaultBeaconContent() throws Exception
   {
      // Reuses AppStartTest's loop, which idles the main looper and fails after 30 seconds.
      AppStartTest.WaitFor(() -> MainApplication._fInitDone && MainApplication._hmBeaconUUIDs != null);

      assertEquals(1, MainApplication._hmBeaconInfo.size());
      assertEquals(MainApplication._objAppCtx.getString(R.string.NotificationMsg), MainApplication._hmBeaconInfo.get("0")._strMessage);
      assertEquals(3, MainApplication._hmBeaconUUIDs.size());
      assertEquals("GemTot", MainApplication._hmBeaconUUIDs.get("19d5f76afd045aa3b16ee93277163af6"));
      assertEquals("Stick N Find", MainApplication._hmBeaconUUIDs.get("1ae18c1c6c7b4aedb1664462634da855"));
      assertEquals("Kontakt.io", MainApplication._hmBeaconUUIDs.get("f7826da64fa24e988024bc5b71e0893e"));
   }
}
