// Stand-in for the MojoTags content server. It speaks the app's TCP protocol (as
// com.velmera.mojotags.ContentServer writes and reads it) on this machine's port 1234, answers
// beacon-data requests, code lookups and image detections from a data file, and serves the
// images that the data file names over HTTP.
package contentserver;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velmera.utils.DES3;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class StubContentServer
{
   //------------------------------------------------------------------------------------------
   // Protocol values, as the app's ContentServer uses them
   //------------------------------------------------------------------------------------------
   public static final int       ciPORT                  = 1234;
   public static final int       ciHTTP_PORT             = 8080;
   static final int              ciHDR_MSGLen            = 8;
   static final int              ciHDR_FUNCLen           = 8;
   static final byte             cbPROTOCOL_VERSION      = 0;
   static final byte             BLI_SERVER              = (byte)0x50;
   static final byte             BLI_CLIENT              = (byte)0xC0;
   static final byte             BLI_SENDER_MASK         = (byte)0xF0;
   static final byte             BDEV_SERVER             = (byte)0x00;
   static final byte             BCTL_FINAL_BIT          = 1;
   static final byte             BENC_NONE               = 0;
   static final byte             BENC_3DES               = 2;
   static final byte             BENC_MASK               = 0x07;
   static final byte             BENC_KEYMASK            = 0x38;
   static final byte             XKE                     = (byte)'S';

   static final byte             cbCL_TypeEOM            = 0;
   static final byte             cbCL_TypeLog            = 1;
   static final byte             cbCL_TypeLocation       = 2;
   static final byte             cbCL_TypeUserAgent      = 3;
   static final byte             cbCL_TypeImageDetect    = 24;
   static final byte             cbCL_TypeBeaconData     = 26;
   static final byte             cbCL_TypePCodeLookup    = 34;
   static final byte             cbCL_TypePCodeLkupXML   = 43;
   static final byte             cbCL_TypeDemogs         = 64;

   static final byte             cbSV_TypeBeaconData     = 26;
   static final byte             cbSV_TypeWmarkContent   = 32;
   static final byte             cbSV_TypeError          = (byte)0xE1;
   static final byte             cbSV_ModURI             = 2;
   static final byte             cbSV_ModURIName         = 3;
   static final byte             cbSV_ModXML             = 4;
   static final byte             cbSV_ModCode            = 6;
   static final byte             cbSV_bB0_Default_Bit    = (byte)0x01;

   // Beacon-data request modifier bits; 0 asks for everything
   static final int              ciBCN_CODES             = 1;
   static final int              ciBCN_UUIDS             = 2;
   static final int              ciBCN_INTRO             = 4;
   static final int              ciBCN_INIT              = 8;
   static final int              ciBCN_AUTH              = 16;

   // Key table of the app's ContentServer, indexed by the key selection of the encryption byte
   private static final byte[][] abKeyTable = new byte[8][8];

   //------------------------------------------------------------------------------------------
   // Content read from the data file
   //------------------------------------------------------------------------------------------
   private final List<String[]>           _lstBeacon = new ArrayList<String[]>();
   private final Map<String, String[]>    _mapCodes = new HashMap<String, String[]>();
   private String[]                       _astrDefault = { "Unknown code", "http://www.tagservice.example/unknown" };
   private final File                     _filImgRoot;
   private final Random                   _rand = new Random();
   private ServerSocket                   _sockListen;
   private HttpServer                     _objHttp;

   //------------------------------------------------------------------------------------------
   // Reads the data file. Lines: "BEACON|code|field1|field2" (a triple of the beacon-data
   // reply, sent in file order), "CODE|code|name|payoff" (payoff: a URI, or XML when it starts
   // with '<'), "DEFAULT|name|uri" (the answer to an unknown code). '#' starts a comment.
   // Images are served from the "images" folder beside the data file.
   //------------------------------------------------------------------------------------------
   public StubContentServer(File filData) throws IOException
   {
      for (String strLine : Files.readAllLines(filData.toPath(), StandardCharsets.UTF_8))
      {
         if (strLine.isEmpty() || strLine.startsWith("#"))
         {
            continue;
         }
         String[] astrParts = strLine.split("\\|", -1);
         if (astrParts[0].equals("BEACON") && astrParts.length == 4)
         {
            _lstBeacon.add(new String[] { astrParts[1], astrParts[2], astrParts[3] });
         }
         else if (astrParts[0].equals("CODE") && astrParts.length == 4)
         {
            _mapCodes.put(astrParts[1], new String[] { astrParts[2], astrParts[3] });
         }
         else if (astrParts[0].equals("DEFAULT") && astrParts.length == 3)
         {
            _astrDefault = new String[] { astrParts[1], astrParts[2] };
         }
         else
         {
            throw new IOException("Bad line in " + filData + ": " + strLine);
         }
      }
      _filImgRoot = new File(filData.getAbsoluteFile().getParentFile(), "images");
   }

   //------------------------------------------------------------------------------------------
   // Starts both listeners on the loopback address; requests are served on their own threads
   //------------------------------------------------------------------------------------------
   public void Start(int iPort, int iHttpPort) throws IOException
   {
      InetAddress objLoop = InetAddress.getLoopbackAddress();

      _objHttp = HttpServer.create(new InetSocketAddress(objLoop, iHttpPort), 0);
      _objHttp.createContext("/", this::ServeImage);
      _objHttp.start();

      _sockListen = new ServerSocket();
      _sockListen.setReuseAddress(true);
      _sockListen.bind(new InetSocketAddress(objLoop, iPort));
      Thread thdAccept = new Thread(() ->
      {
         while (!_sockListen.isClosed())
         {
            try
            {
               Socket sock = _sockListen.accept();
               new Thread(() -> ServeClient(sock)).start();
            }
            catch (IOException e)
            {
            }
         }
      }, "content-server");
      thdAccept.start();
   }

   public void Stop() throws IOException
   {
      _sockListen.close();
      _objHttp.stop(0);
   }

   //------------------------------------------------------------------------------------------
   // One request, one reply, then the connection is closed
   //------------------------------------------------------------------------------------------
   private void ServeClient(Socket sock)
   {
      try (Socket s = sock)
      {
         DataInputStream instrm = new DataInputStream(s.getInputStream());
         byte[] abHdr = new byte[ciHDR_MSGLen];
         instrm.readFully(abHdr);
         if ((abHdr[0] & BLI_SENDER_MASK) != BLI_CLIENT)
         {
            return;
         }
         byte bEnc = abHdr[2];
         byte[] abBody = new byte[getDW(abHdr, 4)];
         instrm.readFully(abBody);

         byte[] abReply = Answer(bEnc, abBody);
         OutputStream outstrm = s.getOutputStream();
         outstrm.write(abReply);
         outstrm.flush();
      }
      catch (IOException e)
      {
         System.out.println("content server: " + e);
      }
   }

   //------------------------------------------------------------------------------------------
   // Decrypts a request body (inner header and functions), answers its functions and returns
   // the whole reply message, encrypted the way the request was.
   //------------------------------------------------------------------------------------------
   byte[] Answer(byte bEnc, byte[] abBody)
   {
      ByteArrayOutputStream bosFuncs = new ByteArrayOutputStream();
      int iLevel = bEnc & BENC_MASK;
      DES3 d3 = null;

      if (iLevel == BENC_3DES)
      {
         d3 = new DES3((bEnc & BENC_KEYMASK) >>> 3, abKeyTable, XKE);
         if ((abBody.length % 8) != 0 || d3.Encrypt3DES(abBody, 0, abBody.length, abBody, 0, null, -1) < 0)
         {
            return Reply(BENC_NONE, null, Error("Could not decrypt request"));
         }
      }
      else if (iLevel != BENC_NONE)
      {
         return Reply(BENC_NONE, null, Error("Encryption not supported"));
      }

      int iOffset = ciHDR_MSGLen;
      while (iOffset + ciHDR_FUNCLen <= abBody.length && abBody[iOffset] != cbCL_TypeEOM)
      {
         byte bType = abBody[iOffset];
         byte bMod = abBody[iOffset + 1];
         int iLen = getDW(abBody, iOffset + 4);
         int iData = iOffset + ciHDR_FUNCLen;
         if (iLen < 0 || iLen > abBody.length - iData)
         {
            return Reply(bEnc, d3, Error("Invalid data length"));
         }
         switch (bType)
         {
         case cbCL_TypeLog:
            System.out.println("content server: client " + Str(abBody, iData, iLen));
            break;

         case cbCL_TypeUserAgent:
            System.out.println("content server: user agent " + Str(abBody, iData, iLen));
            break;

         case cbCL_TypeLocation:
            System.out.println("content server: location " + Str(abBody, iData, iLen));
            break;

         case cbCL_TypeDemogs:
            System.out.println("content server: demographics " + Demogs(abBody, iData, iLen));
            break;

         case cbCL_TypeBeaconData:
            AddFunction(bosFuncs, cbSV_TypeBeaconData, (byte)0, (byte)0, (byte)0, BeaconData(bMod & 0xFF));
            break;

         case cbCL_TypePCodeLookup:
         case cbCL_TypePCodeLkupXML:
            Lookup(bosFuncs, Str(abBody, iData, iLen), false);
            break;

         case cbCL_TypeImageDetect:
            String strCode = Detect(abBody, iData, iLen);
            if (strCode == null)
            {
               bosFuncs.writeBytes(Error("Code not found"));
            }
            else
            {
               Lookup(bosFuncs, strCode, true);
            }
            break;
         }
         iOffset = iData + iLen;
      }

      return Reply(bEnc, d3, bosFuncs.toByteArray());
   }

   //------------------------------------------------------------------------------------------
   // Code lookup: name, then the XML or URI payoff; an unknown code gets the default answer
   //------------------------------------------------------------------------------------------
   private void Lookup(ByteArrayOutputStream bosFuncs, String strCode, boolean fWithCode)
   {
      String[] astrRec = _mapCodes.get(strCode);

      System.out.println("content server: lookup " + strCode + (astrRec == null ? " (unknown)" : ""));
      if (fWithCode)
      {
         AddFunction(bosFuncs, cbSV_TypeWmarkContent, cbSV_ModCode, (byte)0, (byte)0, ZStr(strCode));
      }
      if (astrRec == null)
      {
         AddFunction(bosFuncs, cbSV_TypeWmarkContent, cbSV_ModURIName, (byte)0, (byte)0, ZStr(_astrDefault[0]));
         AddFunction(bosFuncs, cbSV_TypeWmarkContent, cbSV_ModURI, cbSV_bB0_Default_Bit, (byte)0, ZStr(_astrDefault[1]));
         return;
      }
      AddFunction(bosFuncs, cbSV_TypeWmarkContent, cbSV_ModURIName, (byte)0, (byte)0, ZStr(astrRec[0]));
      if (astrRec[1].startsWith("<"))
      {
         AddFunction(bosFuncs, cbSV_TypeWmarkContent, cbSV_ModXML, (byte)0, (byte)0, ZStr(astrRec[1]));
      }
      else
      {
         AddFunction(bosFuncs, cbSV_TypeWmarkContent, cbSV_ModURI, (byte)0, (byte)0, ZStr(astrRec[1]));
      }
   }

   //------------------------------------------------------------------------------------------
   // Beacon data: the zero-terminated triples of the kinds the request's modifier asks for
   //------------------------------------------------------------------------------------------
   private byte[] BeaconData(int iKinds)
   {
      ByteArrayOutputStream bosData = new ByteArrayOutputStream();

      for (String[] astrRec : _lstBeacon)
      {
         int iKind = astrRec[0].startsWith("INIT") ? ciBCN_INIT
                   : astrRec[0].startsWith("PAGE") ? ciBCN_INTRO
                   : astrRec[0].startsWith("UUID") ? ciBCN_UUIDS
                   : astrRec[0].startsWith("AUTH") ? ciBCN_AUTH : ciBCN_CODES;
         if (iKinds == 0 || (iKinds & iKind) != 0)
         {
            for (String strField : astrRec)
            {
               bosData.writeBytes(ZStr(strField));
            }
         }
      }
      return bosData.toByteArray();
   }

   //------------------------------------------------------------------------------------------
   // Image detection: the code ZXing reads in the picture, or null
   //------------------------------------------------------------------------------------------
   private static String Detect(byte[] abData, int iOffset, int iLen)
   {
      try
      {
         BufferedImage bmpImg = ImageIO.read(new ByteArrayInputStream(abData, iOffset, iLen));
         if (bmpImg == null)
         {
            return null;
         }
         Map<DecodeHintType, Object> mapHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
         mapHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
         BinaryBitmap bmpBin = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(bmpImg)));
         Result objRes = new MultiFormatReader().decode(bmpBin, mapHints);
         return objRes.getText();
      }
      catch (Exception e)
      {
         return null;
      }
   }

   //------------------------------------------------------------------------------------------
   // Demographics: header word, then code byte and value items (see MojoSettings)
   //------------------------------------------------------------------------------------------
   private static String Demogs(byte[] abData, int iOffset, int iLen)
   {
      StringBuilder sbOut = new StringBuilder();
      int iEnd = iOffset + iLen;
      int i = iOffset + 2;

      try
      {
         while (i < iEnd)
         {
            int iCode = abData[i++];
            switch (iCode)
            {
            case 5:
            case 7:
               sbOut.append(iCode == 5 ? " gender=" : " language=").append(abData[i++]);
               break;

            case 6:
               sbOut.append(" birthyear=").append((abData[i] & 0xFF) | ((abData[i + 1] & 0xFF) << 8));
               i += 2;
               break;

            default:
               int iStrLen = abData[i++] & 0xFF;
               if (iCode == 13)
               {
                  iStrLen |= (abData[i++] & 0xFF) << 8;
               }
               sbOut.append(" ").append(iCode).append("=").append(Str(abData, i, iStrLen));
               i += iStrLen;
               break;
            }
         }
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         sbOut.append(" (truncated)");
      }
      return sbOut.toString();
   }

   //------------------------------------------------------------------------------------------
   // HTTP: the files under the images folder
   //------------------------------------------------------------------------------------------
   private void ServeImage(HttpExchange objEx) throws IOException
   {
      File filImg = new File(_filImgRoot, objEx.getRequestURI().getPath());
      boolean fInside = filImg.getCanonicalPath().startsWith(_filImgRoot.getCanonicalPath() + File.separator);

      if (!fInside || !filImg.isFile())
      {
         objEx.sendResponseHeaders(404, -1);
      }
      else
      {
         byte[] abImg = Files.readAllBytes(filImg.toPath());
         objEx.getResponseHeaders().set("Content-Type", filImg.getName().endsWith(".png") ? "image/png" : "application/octet-stream");
         objEx.sendResponseHeaders(200, abImg.length);
         try (OutputStream outstrm = objEx.getResponseBody())
         {
            outstrm.write(abImg);
         }
      }
      objEx.close();
   }

   //------------------------------------------------------------------------------------------
   // Message building
   //------------------------------------------------------------------------------------------
   private byte[] Reply(byte bEnc, DES3 d3, byte[] abFuncs)
   {
      byte[] abInner = new byte[ciHDR_MSGLen + abFuncs.length];
      int iLen = abInner.length;

      abInner[0] = (byte)_rand.nextInt();
      abInner[1] = (byte)System.currentTimeMillis();
      abInner[2] = BDEV_SERVER;
      abInner[3] = BCTL_FINAL_BIT;
      System.arraycopy(abFuncs, 0, abInner, ciHDR_MSGLen, abFuncs.length);
      if (d3 != null)
      {
         iLen = (iLen + 7) & ~7;
      }

      byte[] abMsg = new byte[ciHDR_MSGLen + iLen];
      abMsg[0] = BLI_SERVER;
      abMsg[1] = cbPROTOCOL_VERSION;
      abMsg[2] = bEnc;
      putDW(abMsg, 4, iLen);
      if (d3 != null)
      {
         d3.Encrypt3DES(abInner, 0, abInner.length, abMsg, ciHDR_MSGLen, null, 1);
      }
      else
      {
         System.arraycopy(abInner, 0, abMsg, ciHDR_MSGLen, abInner.length);
      }
      return abMsg;
   }

   private static byte[] Error(String strMsg)
   {
      ByteArrayOutputStream bosFunc = new ByteArrayOutputStream();
      AddFunction(bosFunc, cbSV_TypeError, (byte)0, (byte)0, (byte)0, ZStr(strMsg));
      return bosFunc.toByteArray();
   }

   private static void AddFunction(ByteArrayOutputStream bosFuncs, byte bType, byte bMod, byte bByte0, byte bByte1, byte[] abData)
   {
      byte[] abHdr = { bType, bMod, bByte0, bByte1, 0, 0, 0, 0 };
      putDW(abHdr, 4, abData.length);
      bosFuncs.writeBytes(abHdr);
      bosFuncs.writeBytes(abData);
   }

   private static byte[] ZStr(String strData)
   {
      byte[] abStr = strData.getBytes(StandardCharsets.UTF_8);
      byte[] abZ = new byte[abStr.length + 1];
      System.arraycopy(abStr, 0, abZ, 0, abStr.length);
      return abZ;
   }

   private static String Str(byte[] abData, int iOffset, int iLen)
   {
      while (iLen > 0 && abData[iOffset + iLen - 1] == 0)
      {
         iLen--;
      }
      return new String(abData, iOffset, iLen, StandardCharsets.UTF_8);
   }

   static void putDW(byte[] abData, int iOffset, int iDW)
   {
      abData[iOffset + 0] = (byte)iDW;
      abData[iOffset + 1] = (byte)(iDW >>> 8);
      abData[iOffset + 2] = (byte)(iDW >>> 16);
      abData[iOffset + 3] = (byte)(iDW >>> 24);
   }

   static int getDW(byte[] abData, int iOffset)
   {
      return (abData[iOffset] & 0xFF) | ((abData[iOffset + 1] & 0xFF) << 8) |
             ((abData[iOffset + 2] & 0xFF) << 16) | ((abData[iOffset + 3] & 0xFF) << 24);
   }

   //------------------------------------------------------------------------------------------
   // java contentserver.StubContentServer [data file] : serves until stopped
   //------------------------------------------------------------------------------------------
   public static void main(String[] astrArgs) throws IOException
   {
      File filData = new File(astrArgs.length > 0 ? astrArgs[0] : "stubs/contentserver/content.txt");
      new StubContentServer(filData).Start(ciPORT, ciHTTP_PORT);
      System.out.println("content server: port " + ciPORT + ", images on http port " + ciHTTP_PORT + ", data " + filData);
   }
}
