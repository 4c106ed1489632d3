/*
 * Downloads an image over HTTP into a local file and tries up to three times. DownloadImage
 * rewrites the image path to its V3 form, can send If-Modified-Since based on the file's
 * timestamp, and streams the body to the file in 16 KB chunks through small helpers that turn
 * exceptions into return codes. Its result is an HTTP status: 200 for a written or unchanged file,
 * the server's code for other responses, 404 for an unparsable URL, 0 when the host still cannot
 * be resolved on the last try, and otherwise 500. IssueRequest applies it to a HistoryItem and
 * builds the bitmap on success.
 */
package com.velmera.mojotags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class ImageDownload
{
   private HistoryItem _objItem;
   private static final int CONNECT_TO = 30 * 1000;
   private static final int RECEIVE_TO = 60 * 1000;
   private static final int MAX_TRIES = 3;

   /**
    * Holds the body of the most recent response that was not 200, shared by all downloads. It is
    * cleared and refilled while locked on itself, and its bytes are decoded with the platform
    * default charset.
    */
   public static final StringBuilder _sbErrResp = new StringBuilder();

   public ImageDownload(HistoryItem objItem)
   {
      _objItem = objItem;
      return;
   }

   public static int DownloadImage(String strImgURI, File outfile, boolean fIfNewer)
   {
      // map old image paths to their V3 location
      if (!strImgURI.contains("/V3/") && !strImgURI.contains("/v3/"))
      {
         // Example: a path containing /Gra/ becomes /Gra/V3/ and one with /gra/ becomes /gra/v3/;
         // a path that already holds /V3/ or /v3/ is left alone.
         if (strImgURI.contains("/Gra/"))
            strImgURI = strImgURI.replace("/Gra/","/Gra/V3/");
         else if (strImgURI.contains("/gra/"))
            strImgURI = strImgURI.replace("/gra/","/gra/v3/");
      }

      int iResult;
      URL objURL = null;
      try { objURL = new URL(strImgURI); } catch (Throwable ex) { objURL = null; }
      if (objURL != null)
      {
         // The file's modification time is used for If-Modified-Since only when fIfNewer is set
         // and the file exists; a value of 0 means the header is not sent.
         long lLastModified = (fIfNewer && outfile.exists() && outfile.isFile() ? outfile.lastModified() : 0);
         byte[] abBuffer = new byte[16384];
         HttpURLConnection objCnct = null;
         InputStream instrm = null;
         FileOutputStream outstrm = null;
         iResult = HttpURLConnection.HTTP_INTERNAL_ERROR;
         int iRxCnt;

         // Each pass first releases the previous attempt's stream and connection. Example: if
         // three attempts each throw, iResult stays 500; on the fourth pass iTry is 4, the loop
         // breaks, and 500 is returned.
         for (int iTry = 1; iResult != HttpURLConnection.HTTP_OK; iTry++)
         {
            CloseInputStream(instrm);
            CloseConnection(objCnct);

            instrm = null;
            outstrm = null;
            objCnct = null;

            if (iTry > MAX_TRIES) break;

            objCnct = OpenConnection(objURL);
            // A URL that yields no HTTP connection counts as a failed try and is retried.
            if (objCnct == null)
            {
               iResult = HttpURLConnection.HTTP_INTERNAL_ERROR;
               continue;
            }
            if (lLastModified > 0) objCnct.setIfModifiedSince(lLastModified);

            // Exceptions from connect or from reading the status are retried: an unknown host sets
            // 0 and any other error sets 500.
            try
            {
               objCnct.connect();
               iResult = objCnct.getResponseCode();
               // Any status other than 200 has its error body captured. A 304 is then turned into
               // success below, while any other code ends the loop at the following break without
               // a retry.
               if (iResult != HttpURLConnection.HTTP_OK)
               {
                  synchronized (_sbErrResp)
                  {
                     // A null error stream makes ReadData return -2, leaving the buffer empty.
                     instrm = objCnct.getErrorStream();
                     _sbErrResp.setLength(0);
                     do
                     {
                        try
                        {
                           iRxCnt = ReadData(instrm,abBuffer,0,abBuffer.length);
                           if (iRxCnt > 0)
                              _sbErrResp.append(new String(abBuffer,0,iRxCnt));
                        }
                        catch (Throwable ex) { break; }
                     }
                     while (iRxCnt >= 0);
                  }
               }
               else
                  instrm = OpenInputStream(objCnct);

               // Not modified means the existing file is current, so it is left untouched and
               // reported as 200.
               if (iResult == HttpURLConnection.HTTP_NOT_MODIFIED)
               {
                  iResult = HttpURLConnection.HTTP_OK;
                  break;
               }
            }
            catch (UnknownHostException ex) { iResult = 0; continue; }
            catch (Throwable thrw) { iResult = HttpURLConnection.HTTP_INTERNAL_ERROR; continue; }

            if (iResult != HttpURLConnection.HTTP_OK) break;
            // A body that cannot be opened is retried before the existing file is touched.
            if (instrm == null) { iResult = HttpURLConnection.HTTP_INTERNAL_ERROR; continue; }

            try
            {
               // Opening the stream truncates the existing file, so a later failure in this pass
               // leaves no previous image behind.
               outstrm = new FileOutputStream(outfile);
            }
            catch (Throwable thrwx) { break; }

            // Chunks are written as they are read until ReadData returns -1. A write failure sets
            // 500 and leaves the loop, and because the result is then not 200, the outer loop
            // retries.
            do
            {
               try
               {
                  iRxCnt = ReadData(instrm,abBuffer,0,abBuffer.length);
                  if (iRxCnt > 0)
                  {
                     iResult = HttpURLConnection.HTTP_OK;
                     if (!WriteData(outstrm,abBuffer,iRxCnt))
                     {
                        iResult = HttpURLConnection.HTTP_INTERNAL_ERROR;
                        break;
                     }
                  }
                  else if (iRxCnt < -1)
                  {
                     // A body broken off is not its end: the result is left non-200 and the
                     // partial file removed, so a retry fetches the whole image again.
                     iResult = HttpURLConnection.HTTP_INTERNAL_ERROR;
                     CloseOutputStream(outstrm,false);
                     outfile.delete();
                     lLastModified = 0;
                  }
               }
               catch (Throwable thrw) { break; }
            }
            while (iRxCnt >= 0);

            CloseOutputStream(outstrm,false);
         }

         // Closes whatever a break left open; the helpers ignore null.
         CloseOutputStream(outstrm,false);
         CloseInputStream(instrm);
         CloseConnection(objCnct);
      }
      else
         iResult = HttpURLConnection.HTTP_NOT_FOUND;

      return iResult;
   }

   /**
    * Downloads the item's image to its file only if the server copy is newer and returns true for
    * 200, which includes an unchanged file. GetFileForImage is called before _filImage is read,
    * and the bitmap is built only on success with a non-negative content type.
    */
   public boolean IssueRequest()
   {
      int iResult;
      boolean fSuccess = true;

      _objItem.GetFileForImage();
      iResult = DownloadImage(_objItem._strImgURI,_objItem._filImage,true);

      if (iResult == HttpURLConnection.HTTP_OK && _objItem._iContType >= 0)
         _objItem.CreateBitmap(_objItem._fSelected);

      if (iResult != HttpURLConnection.HTTP_OK)
         fSuccess = false;

      return fSuccess;
   }

   /**
    * Prepares a GET with the app's user agent, a 30 s connect timeout, a 60 s read timeout and
    * caching on, without connecting. Any failure, such as a URL whose connection is not an
    * HttpURLConnection, returns null.
    */
   static private HttpURLConnection OpenConnection(URL objURL)
   {
      HttpURLConnection objHttpCnct = null;

      try
      {
         URLConnection objCnct = objURL.openConnection();
         objHttpCnct = (HttpURLConnection)objCnct;
         objHttpCnct.setRequestMethod("GET");
         objHttpCnct.setRequestProperty("User-Agent","MojoTags");
         objHttpCnct.setRequestProperty("Accept","*/*");
         objHttpCnct.setRequestProperty("Connection", "Keep-Alive");
         objHttpCnct.setDoOutput(false);
         objHttpCnct.setDoInput(true);
         objHttpCnct.setConnectTimeout(CONNECT_TO);
         objHttpCnct.setReadTimeout(RECEIVE_TO);
         objHttpCnct.setUseCaches(true);
      }
      catch (Throwable ex)
      {
         if (objHttpCnct != null)
            objHttpCnct.disconnect();
         objHttpCnct = null;
      }
      return objHttpCnct;
   }

   /**
    * Returns the response body stream, or null when opening it throws.
    */
   static private InputStream OpenInputStream(HttpURLConnection objCnct)
   {
      InputStream objIS = null;

      if (objCnct != null)
      {
         try
         {
            objIS = objCnct.getInputStream();
         }
         catch (Throwable thw) { objIS = null; }
      }
      return objIS;
   }

   /**
    * iMaxLen marks the buffer end, not a count. Example: offset 0 and max 16384 read up to 16384
    * bytes. Returns -1 at end of stream and -2 on any error, including a null stream.
    */
   static private int ReadData(InputStream objIS, byte[] abData, int iOffset, int iMaxLen)
   {
      int iLength = iMaxLen - iOffset;
      int iRxCnt,iByte;

      try
      {
         iRxCnt = objIS.read(abData,iOffset,iLength);
         // A negative bulk read is followed by one single-byte read. Only if that read also finds
         // no byte does the negative count stand; otherwise the byte is stored at iOffset and 1 is
         // returned.
         if (iRxCnt < 0)
         {
            iByte = objIS.read();
            if (iByte >= 0)
            {
               abData[iOffset] = (byte)iByte;
               iRxCnt = 1;
            }
         }
      }
      catch (Throwable thrw) { iRxCnt = -2; }
      return iRxCnt;
   }

   /**
    * Reports a failed write as false instead of throwing.
    */
   static private boolean WriteData(OutputStream objOS, byte[] abData, int iLen)
   {
      boolean fWritten = false;
      try
      {
         objOS.write(abData,0,iLen);
         fWritten = true;
      }
      catch (Throwable thrw) { fWritten = false; }
      return fWritten;
   }

   static private void CloseConnection(HttpURLConnection objCnct)
   {
      if (objCnct != null)
         try { objCnct.disconnect(); } catch (Throwable ex) {}
      return;
   }

   static private void CloseInputStream(InputStream objIS)
   {
      if (objIS != null)
         try { objIS.close(); } catch (Throwable ex) {}
      return;
   }

   /**
    * Every call in this class passes false, so the stream is closed without a separate flush.
    */
   static private void CloseOutputStream(OutputStream objOS, boolean fFlush)
   {
      if (objOS != null)
      {
         if (fFlush)
            try { objOS.flush(); } catch (Throwable ex) {}
         try { objOS.close(); } catch (Throwable ex) {}
      }
      return;
   }
}
