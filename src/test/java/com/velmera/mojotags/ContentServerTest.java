/*
 * Sends real ContentServer requests to the server started by a class rule, once with 3DES and once
 * without encryption. A beacon-data lookup must return a payload that starts with the expected
 * records. A product-code lookup carrying a location and demographic bytes must return a name and
 * a URI. A last test uses its own loopback socket to check that a broken image download fails and
 * leaves no file.
 */
package com.velmera.mojotags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import contentserver.StubContentServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ContentServer's requests against the content server stand-in: each request must reach the
 * server whole (its length covers the inner header and every function), encrypted or not.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest
{
   @ClassRule
   public static final ExternalResource SERVER = ServerRule();

   /** Runs the content server stand-in around a test class. */
   static ExternalResource ServerRule()
   {
      // Shared with AppStartTest. before loads content.txt and starts the server on both its
      // ports; after stops it. after cannot throw checked exceptions, so an IOException there is
      // wrapped in an unchecked one.
      return new ExternalResource()
      {
         private StubContentServer _objSrv;

         @Override
         protected void before() throws IOException
         {
            _objSrv = new StubContentServer(new File("stubs/contentserver/content.txt"));
            _objSrv.Start(StubContentServer.ciPORT, StubContentServer.ciHTTP_PORT);
         }

         @Override
         protected void after()
         {
            try
            {
               _objSrv.Stop();
            }
            catch (IOException e)
            {
               throw new UncheckedIOException(e);
            }
         }
      };
   }

   @Test
   public void BeaconDataRequestReachesServerWithAndWithoutEncryption()
   {
      // Both encryption levels go through the same lookup, so each request path must build a
      // request the server accepts whole.
      for (int iEncLev : new int[] { ContentServer.BENC_3DES, ContentServer.BENC_NONE })
      {
         ContentServer objCS = new ContentServer("CID-TEST", 0, iEncLev, 0);
         objCS._bLookupFunc = ContentServer.cbCL_TypeBeaconData;

         // The answer lands in _abData, starting at _iDataOffset and _iDataLength bytes long,
         // which is the slice decoded below.
         assertEquals(ContentServer.CSREQ_RET_SUCCESS, objCS.CodeLookup(null, (byte)0xFF, (byte)0, null, null));
         String strData = new String(objCS._abData, objCS._iDataOffset, objCS._iDataLength, StandardCharsets.UTF_8);
         // Fields in the payload are separated by NUL characters; the payload itself is the assert
         // message, so a failure shows all of it.
         assertTrue(strData, strData.startsWith("INIT1\0TAGWELCOME\0" + "1\0PAGE1\0"));
      }
   }

   @Test
   public void CodeLookupWithLocationAndDemographicsReachesServer()
   {
      Location objLoc = new Location("gps");
      objLoc.setLatitude(48.137);
      objLoc.setLongitude(11.575);
      objLoc.setAccuracy(12.0f);

      for (int iEncLev : new int[] { ContentServer.BENC_3DES, ContentServer.BENC_NONE })
      {
         ContentServer objCS = new ContentServer("CID-TEST", 0, iEncLev, 0);
         objCS._bLookupFunc = ContentServer.cbCL_TypePCodeLkupXML;
         objCS._abDemogs = new byte[] { 0, 1, 3, 6, '8', '0', '3', '3', '1', 0, 5, 1 };

         // Success alone is not enough here: the name and URI read back afterwards prove the
         // server parsed the code out of the request.
         assertEquals(ContentServer.CSREQ_RET_SUCCESS, objCS.CodeLookup("2000000000015", ContentServer.cbCL_ModPCodeZXing,
               ContentServer.cbCL_BCTYP_UPC, objLoc, null));
         assertEquals("Granola Bar", objCS._strURIName);
         assertEquals("http://www.tagservice.example/granola-bar", objCS._strURI);
      }
   }

   /** An image whose body breaks off after the 200 header is a failed download that keeps no partial file. */
   @Test
   public void ImageDownloadBrokenOffFails() throws Exception
   {
      // Port 0 lets the system pick a free port; the socket has a backlog of 5 and is bound to
      // loopback only.
      try (ServerSocket objSrv = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
      {
         // Each connection gets a 200 status, a chunked header and a single 7-byte chunk, then is
         // closed without the final zero-size chunk, so the body breaks off. Once the server
         // socket closes at the end of the try, accept throws and the thread returns.
         Thread thdSrv = new Thread(() -> {
            while (true)
               try (Socket objCnct = objSrv.accept())
               {
                  // Reads once to take in the request before replying; its content is ignored.
                  objCnct.getInputStream().read(new byte[4096]);
                  objCnct.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\npartial\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
               }
               catch (IOException e) { return; }
         });
         thdSrv.start();
         // createTempFile makes the file exist, so the later check shows the download removed it,
         // not that it was never written.
         File filImg = File.createTempFile("icon", ".png");
         // The broken body is expected to be reported as HTTP 500, not as the 200 the server sent.
         assertEquals(HttpURLConnection.HTTP_INTERNAL_ERROR,
               ImageDownload.DownloadImage("http://127.0.0.1:" + objSrv.getLocalPort() + "/icon.png", filImg, false));
         assertFalse(filImg.exists());
      }
   }
}
