/*
 * Sends one lookup request over a TCP socket and decodes the reply into per-lookup result fields
 * such as the URI, its display name, XML and the last error text. CodeLookup builds an 8-byte
 * outer header, an 8-byte message header and a chain of typed functions, each an 8-byte header
 * plus payload. It then either sends these in place or passes them through the CSenc wrapper, so
 * that the part after the outer header is 3DES-encrypted. The same _abRx buffer holds the outgoing
 * bytes and then the incoming ones, and ProcessMessage walks each complete server message held
 * there. The encryption level and key are packed into one byte that the outer fields and CSenc
 * share, and a server system function can replace that byte, so the next request is sent with the
 * new setting.
 */
package com.velmera.mojotags;

import android.location.Location;

import com.velmera.utils.DES3;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;
import java.util.Random;

public class ContentServer
{
   //------------------------------------------------------------------------------------------
   // Local class, wrapper on com.velmera.utils.DES3 that allows the encryption level to
   // be selected at runtime. Only 3DES is currently supported.
   //------------------------------------------------------------------------------------------
   protected class CSenc
   {
      /**
       * Cipher used for both directions; it stays null while no encrypting level has been selected
       * since construction.
       */
      private DES3   _d3Enc;
      /**
       * Encryption byte sent in the outer header, in the bit layout built by the constructor;
       * Decrypt only accepts server data tagged with this same value.
       */
      private byte   _bEncTx;

      //==========
      // Constructor
      //==========
      protected CSenc()
      {
         // Packs the key number into bits 3–5 and the level into bits 0–2: key 2 with level 2
         // gives 0x10 | 0x02 = 0x12. It reads the enclosing object's _iEncLev and _iEncKey, so
         // those must be set before this wrapper is built. A cipher object is created only when a
         // level other than none is chosen.
         _bEncTx = (byte)((_iEncKey << 3) & BENC_KEYMASK | (_iEncLev & BENC_MASK));
         if (_iEncLev != BENC_NONE)
         {
            _d3Enc = new DES3(_iEncKey, abKeyTable, XKE);
         }
         else
         {
            _d3Enc = null;
         }
      }

      //==========
      // Returns the 3DES block size, needed by caller to allocate Tx buffer
      //==========
      @SuppressWarnings("static-method")
      protected int getBlockBytes()
      {
         // Encrypt rounds its output up to this many bytes, and CodeLookup reserves two spare
         // blocks in the plaintext buffer using it.
         return 8;
      }

      //==========
      // Methods to compute the encryption key selection and the encryption level
      //==========
      @SuppressWarnings("static-method")
      protected int getEncKeySel(byte bEncVal)
      {
         // Turns the 3-bit key field into a byte offset into the key table, with one 8-byte row
         // per key: for 0x12 the field is 2, giving offset 16.
         return ciEKbytes * ((bEncVal & BENC_KEYMASK) >>> 3);
      }

      /**
       * The low three bits hold the level, so 0x12 yields 2, the 3DES level.
       */
      @SuppressWarnings("static-method")
      protected int getEncLevel(byte bEncVal)
      {
         return bEncVal & BENC_MASK;
      }
   
      //==========
      // Methods to access and store the value of bTxEnc
      //==========
      protected byte getTxbEnc()
      {
         return _bEncTx;
      }

      /**
       * Does nothing when the byte is unchanged; otherwise it rewrites the enclosing object's
       * level and key, so later requests and their outer headers follow the new value. The key
       * field is masked to 3 bits, and the cipher is created on first need or rekeyed in place.
       * Switching to level none keeps the existing cipher object, but Encrypt and Decrypt stop
       * using it.
       */
      protected void setTxbEnc(byte bEnc)
      {
         if (bEnc != _bEncTx)
         {
            _bEncTx = bEnc;

            _iEncLev = bEnc & BENC_MASK;

            _iEncKey = (bEnc & BENC_KEYMASK) >>> 3;
            if (_iEncKey >= ciMaxEK)
            {
               _iEncKey = 0;
            }

            if (_iEncLev != BENC_NONE)
            {
               if (_d3Enc == null)
               {
                  _d3Enc = new DES3(_iEncKey, abKeyTable, XKE);
               }
               else
               {
                  _d3Enc.InitKeys(_iEncKey, abKeyTable, XKE);
               }
            }
         }
      }

      //==========
      // Methods to encrypt/decrypt data
      //==========
      protected int Encrypt(byte[] abSrc, int iOffSrc, int iLen, byte[] abDst, int iOffDst)
      {
         // Returns the number of bytes placed at abDst, or -1 for any level other than none or
         // 3DES. With no encryption nothing is copied and iLen is returned, and CodeLookup only
         // calls this on its encrypted path. For 3DES the length is rounded up to a multiple of 8:
         // 45 bytes give (45 + 7) & ~7 = 48, so the destination needs room for the padded size.
         int   iRet;

         //------
         // Init to error return
         //------
         iRet = -1;

         //------
         // 3DES is currently the only option that can be selected
         //------
         switch (_iEncLev)
         {
         //------
         // No encryption
         //------
         case BENC_NONE:
            iRet = iLen;
            break;

         //------
         // 3DES encryption
         //------
         case BENC_3DES:
            iRet = ((iLen + (getBlockBytes() - 1)) & ~(getBlockBytes() - 1));
            // The direction argument is 1 here and -1 in Decrypt; otherwise the two calls are the
            // same.
            _d3Enc.Encrypt3DES(abSrc, iOffSrc, iLen, abDst, iOffDst, null, 1);
            break;
         }

         return iRet;
      }

      /**
       * Fails with -1 unless bEncVal equals the current transmit byte, which is why ProcessMessage
       * installs the server's byte with setTxbEnc first. For both levels the output length equals
       * the input length and no padding is removed; trailing zero bytes are skipped later by the
       * function walk in ProcessMessage.
       */
      protected int Decrypt(byte[] abSrc, int iOffSrc, int iLen, byte[] abDst, int iOffDst, byte bEncVal)
      {
         int   iRet;

         //------
         // Init to error return
         //------
         iRet = -1;

         //------
         // Decryption is done using the server-specified encryption type. If the requested type
         // matches the current encryption state then decryption is carried out, otherwise an
         // error result is returned.
         //------
         if (bEncVal == _bEncTx)
         {
            switch (_iEncLev)
            {
            //------
            // No encryption
            //------
            case BENC_NONE:
               iRet = iLen;
               break;

            //------
            // 3DES decryption
            //------
            case BENC_3DES:
               iRet = iLen;
               _d3Enc.Encrypt3DES(abSrc, iOffSrc, iLen, abDst, iOffDst, null, -1);
               break;
            }
         }

         return iRet;
      }
   }

   //------------------------------------------------------------------------------------------
   // Key table, indexed by the encryption key selection
   //------------------------------------------------------------------------------------------
   private static final byte[][] abKeyTable =
   {
      { (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 },
      { (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 },
      { (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 },
      { (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 },
      { (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 },
      { (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 },
      { (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 },
      { (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 },
   };

   //------------------------------------------------------------------------------------------
   // Scheme prefixes for content types supported by Mojo Tags
   //------------------------------------------------------------------------------------------
   static private final String g_apwszSchemes[] =
   {
      "",
      "http://",
      "https://",
      "wsp://",
      "wsps://",
      "ftp://",
      "file://",
      "news://",
      "nntp://",
      "res://",
      "mailto:",
      "tel:",
      "dtmf:",
      "callto:",
      "tv:"
   };

   //------------------------------------------------------------------------------------------
   // Protocol version info
   //------------------------------------------------------------------------------------------
   protected static final byte   cbPROTOCOL_VERSION   = 0;
   protected static final byte   cbCLIENT_VERSION     = 1;

   //------------------------------------------------------------------------------------------
   // Client function types
   //------------------------------------------------------------------------------------------
   protected static final byte   cbCL_TypeEOM            = 0;
   /**
    * Function type codes written to byte 0 of each function header; several share their values
    * with the server types below.
    */
   protected static final byte   cbCL_TypeLog            = 1;
   protected static final byte   cbCL_TypeLocation       = 2;
   protected static final byte   cbCL_TypeUserAgent      = 3;
   protected static final byte   cbCL_TypeAudioObj       = 16;
   protected static final byte   cbCL_TypeAudioLookup    = 17;
   protected static final byte   cbCL_TypeImageDetect    = 24;
   protected static final byte   cbCL_TypeBeaconData     = 26;
   protected static final byte   cbCL_TypeWmarkObj       = 32;
   protected static final byte   cbCL_TypePCodeLookup    = 34;
   protected static final byte   cbCL_TypePCodeLkupXML   = 43;
   protected static final byte   cbCL_TypeUnlock         = 48;
   protected static final byte   cbCL_TypeUnlockCount    = 49;
   protected static final byte   cbCL_TypeDemogs         = 64;
   protected static final byte   cbCL_TypeBye            = (byte)0xE2;
   protected static final byte   cbCL_TypeError          = (byte)0xE1;
   protected static final byte   cbCL_TypeEcho           = (byte)0xF0;

   //------------------------------------------------------------------------------------------
   // Client function modifiers
   //------------------------------------------------------------------------------------------
   protected static final byte   cbCL_ModCID                = 1;
   /**
    * Modifier values are read per function type, which is why several types reuse 1 and 2.
    */
   protected static final byte   cbCL_ModAudioWAV           = 1;
   protected static final byte   cbCL_ModAudioFP            = 2;
   protected static final byte   cbCL_ModBeaconDataDflt     = 0;
   protected static final byte   cbCL_ModBeaconDataCodes    = 1;
   protected static final byte   cbCL_ModBeaconDataUUIDs    = 2;
   protected static final byte   cbCL_ModBeaconDataIntro    = 4;
   protected static final byte   cbCL_ModBeaconDataInit     = 8;
   protected static final byte   cbCL_ModBeaconDataAuth     = 16;
   protected static final byte   cbCL_ModDemogSave          = 1;
   protected static final byte   cbCL_ModDemogInfo          = 2;
   protected static final byte   cbCL_ModEchoInit           = 0;
   protected static final byte   cbCL_ModEchoRsp            = 1;
   protected static final byte   cbCL_ModGNCookie           = 1;
   protected static final byte   cbCL_ModULcustID           = 1;
   protected static final byte   cbCL_ModULprodID           = 2;
   protected static final byte   cbCL_ModWmarkIssuerID      = 1;

   //------------------------------------------------------------------------------------------
   // Product code sources
   //------------------------------------------------------------------------------------------
   public static final byte      cbCL_ModPCodeUnk        = 0;
   /**
    * Source values sent as the modifier of a product-code lookup; CodeLookup relabels the unknown
    * source as entry.
    */
   public static final byte      cbCL_ModPCodeWmark      = 1;
   public static final byte      cbCL_ModPCodeEntry      = 3;
   public static final byte      cbCL_ModPCodeHist       = 4;
   public static final byte      cbCL_ModPCodeApp        = 5;
   public static final byte      cbCL_ModPCodeZXing      = 6;
   public static final byte      cbCL_ModPCodeAudio      = 8;
   public static final byte      cbCL_ModPCodeDetect     = 9;
   public static final byte      cbCL_ModPCodeBeacon     = 10;

   //------------------------------------------------------------------------------------------
   // Code types
   //------------------------------------------------------------------------------------------
   public static final byte      cbCL_BCTYP_NONE         = 0;
   /**
    * Code type values go into byte 1 of the lookup function; those from 0xC9 up need casts because
    * they exceed the signed byte range.
    */
   public static final byte      cbCL_BCTYP_QR           = 1;
   public static final byte      cbCL_BCTYP_DM           = 2;
   public static final byte      cbCL_BCTYP_PDF          = 3;
   public static final byte      cbCL_BCTYP_AZ           = 4;
   public static final byte      cbCL_BCTYP_UPC          = 5;
   public static final byte      cbCL_BCTYP_C128         = 6;
   public static final byte      cbCL_BCTYP_C39          = 7;
   public static final byte      cbCL_BCTYP_I25          = 8;
   public static final byte      cbCL_BCTYP_C93          = 9;
   public static final byte      cbCL_BCTYP_C11          = 10;
   public static final byte      cbCL_BCTYP_RSS          = 11;
   public static final byte      cbCL_BCTYP_PHARM        = 12;
   public static final byte      cbCL_BCTYP_IMAGE        = 100;
   public static final byte      cbCL_BCTYP_BEACON       = 110;
   public static final byte      cbCL_BCTYP_WM_LUM       = (byte)0xC9;
   public static final byte      cbCL_BCTYP_WM_CHR       = (byte)0xCA;
   public static final byte      cbCL_BCTYP_WM_AUD       = (byte)0xCB;
   public static final byte      cbCL_BCTYP_OTHER        = (byte)0xFF;

   //------------------------------------------------------------------------------------------
   // Server function types
   //------------------------------------------------------------------------------------------
   protected static final byte   cbSV_TypeEOM            = 0;
   /**
    * Type codes matched against byte 0 of each function header in ProcessMessage.
    */
   protected static final byte   cbSV_TypeSys            = 1;
   protected static final byte   cbSV_TypeAudioContent   = 16;
   protected static final byte   cbSV_TypeAudioAdv       = 17;
   protected static final byte   cbSV_TypeImageSvr       = 18;
   protected static final byte   cbSV_TypeBeaconData     = 26;
   protected static final byte   cbSV_TypeWmarkContent   = 32;
   protected static final byte   cbSV_TypeWmarkAdv       = 33;
   protected static final byte   cbSV_TypeUnlock         = 48;
   protected static final byte   cbSV_TypeUnlockCount    = 49;
   protected static final byte   cbSV_TypeBye            = (byte)0xE2;
   protected static final byte   cbSV_TypeError          = (byte)0xE1;
   protected static final byte   cbSV_TypeEcho           = (byte)0xF0;

   //------------------------------------------------------------------------------------------
   // Server function modifiers
   //------------------------------------------------------------------------------------------
   protected static final byte   cbSV_ModSysKeyB0        = 1;
   /**
    * Meaning depends on the function type: ProcessMessage acts only on the code, URI, URI name and
    * XML modifiers, and only under the watermark content type.
    */
   protected static final byte   cbSV_ModText            = 1;
   protected static final byte   cbSV_ModURI             = 2;
   protected static final byte   cbSV_ModURIName         = 3;
   protected static final byte   cbSV_ModXML             = 4;
   protected static final byte   cbSV_ModBin             = 5;
   protected static final byte   cbSV_ModCode            = 6;
   protected static final byte   cbSV_ModTrack           = 16;
   protected static final byte   cbSV_ModArtist          = 17;
   protected static final byte   cbSV_ModAlbum           = 18;
   protected static final byte   cbSV_ModEchoInit        = 0;
   protected static final byte   cbSV_ModEchoRsp         = 1;
   protected static final byte   cbSV_ModULcode          = 1;
   protected static final byte   cbSV_ModULreissue       = 2;
   protected static final byte   cbSV_ModULtotal         = 1;
   protected static final byte   cbSV_ModULused          = 2;

   //------------------------------------------------------------------------------------------
   // bB0 bits
   //------------------------------------------------------------------------------------------
   protected static final byte   cbSV_bB0_Default_Bit = (byte)0x01;
      
   //------------------------------------------------------------------------------------------
   // Attributes pertaining to the current lookup
   //------------------------------------------------------------------------------------------
   protected int     _iDataOffset;
   /**
    * Beacon results are left as a region of an array: _abData, starting at _iDataOffset, for
    * _iDataLength bytes.
    */
   protected int     _iDataLength;
   protected byte[]  _abData;
   /**
    * Holds the code as passed to CodeLookup, before normalisation, until a server code function
    * replaces it.
    */
   protected String  _strCode;
   protected String  _strURI;
   protected String  _strURIName;
   protected String  _strXML;
   /**
    * Index into the scheme-prefix table chosen for the last URI.
    */
   protected byte    _bContentType;
   /**
    * Last error text; the I/O helpers and ProcessMessage overwrite it, and the receive loop clears
    * it after a successful send.
    */
   protected String  _strLastError;
   /**
    * Function type sent for the lookup; CodeLookup branches on it to choose between beacon, image
    * and code requests.
    */
   protected byte    _bLookupFunc;

   //------------------------------------------------------------------------------------------
   // Server ID variables and methods
   //------------------------------------------------------------------------------------------
   protected static final int _iMaxServers = 3;
   /**
    * Host prefixes are static, so an image-server function received by one instance changes the
    * image host used by every instance.
    */
   protected static String _strSrvrPrfx   = "contentserver";
   protected static String _strImgPrfx    = "contentserver";
   /**
    * Suffix appended after the prefix and server number to form the host name.
    */
   protected static String _strSrvrName   = ".tagservice.example";
   protected String _strClientID;
   protected String _strUserAgent;
   /**
    * Index of the server tried first; CodeLookup advances it after each failed attempt and leaves
    * it on the server that took the request.
    */
   protected int    _iSrvrNum;
   /**
    * Level and key are also rewritten by CSenc.setTxbEnc when the server supplies a new encryption
    * byte.
    */
   protected int    _iEncLev;
   protected int    _iEncKey;
   /**
    * Number of scheme prefixes; it is sent with each lookup and bounds the content type accepted
    * in a URI function.
    */
   protected byte   _bSchemes;
   
   //------------------------------------------------------------------------------------------
   // Protocol service variables and methods
   //------------------------------------------------------------------------------------------
   protected static final int    cdwMAX_CLIENT_TX_BYTES  = 64 * 1024;
   protected static final int    cdwMAX_SERVER_TX_BYTES  =  8 * 1024;
   /**
    * Byte offsets in the 8-byte outer header: byte 0 carries the sender marker, then come the
    * protocol version, the encryption byte and a spare byte, with the little-endian payload length
    * at offset 4.
    */
   protected static final byte   bType                   = 0;
   protected static final byte   bMod                    = 1;
   protected static final byte   bEnc                    = 2;
   protected static final byte   bSpare0                 = 3;
   protected static final byte   dwDataLen               = 4;
   protected static final int    ciHDR_MSGLen            = 8;
   /**
    * Offsets in the 8-byte message header written by InitMsgHeader; ProcessMessage reads its
    * control byte.
    */
   protected static final byte   bLI                     = 0;
   protected static final byte   bVer                    = 1;
   protected static final byte   bDev                    = 2;
   protected static final byte   bCtl                    = 3;
   protected static final byte   bRxMax                  = 4;
   protected static final byte   bRev                    = 5;
   protected static final byte   bRFU1                   = 6;
   protected static final byte   bRFU2                   = 7;
   protected static final int    ciHDR_CLRLen            = 8;
   /**
    * Offsets in each 8-byte function header: type and modifier come first, then two parameter
    * bytes, the payload length word at 4 and the payload from 8.
    */
   protected static final byte   bPad0                   = 0;
   protected static final byte   bPad1                   = 1;
   protected static final byte   bB0                     = 2;
   protected static final byte   bB1                     = 3;
   protected static final byte   dwPayloadLen            = 4;
   protected static final byte   abData                  = 8;
   protected static final int    ciHDR_FUNCLen           = 8;
   /**
    * Bits of the message header's control byte; ProcessMessage treats a set final bit as the end
    * of the reply.
    */
   protected static final byte   BCTL_FINAL_BIT          = 1;
   protected static final byte   BCTL_XHDR_BIT           = 2;
   protected static final byte   BLI_BE_BIT              = 1;
   /**
    * The receive loop compares only the high nibble of byte 0 with the server value.
    */
   protected static final byte   BLI_SERVER              = (byte)0x50;
   protected static final byte   BLI_CLIENT              = (byte)0xC0;
   protected static final byte   BLI_SENDER_MASK         = (byte)0xF0;
   /**
    * Device codes; InitMsgHeader always writes the Android one.
    */
   protected static final byte   BDEV_SERVER             = (byte)0x00;
   protected static final byte   BDEV_CLIENT             = (byte)0x0C;
   protected static final byte   BDEV_CL_TEST            = (byte)0x10;
   protected static final byte   BDEV_CL_WINMOBILE       = (byte)0x20;
   protected static final byte   BDEV_CL_J2ME            = (byte)0x30;
   protected static final byte   BDEV_CL_BREW            = (byte)0x40;
   protected static final byte   BDEV_CL_WIN32           = (byte)0x50;
   protected static final byte   BDEV_CL_SYMBIAN         = (byte)0x70;
   protected static final byte   BDEV_CL_IPHONE          = (byte)0x60;
   protected static final byte   BDEV_CL_SMS2C           = (byte)0x90;
   protected static final byte   BDEV_CL_ANDROID         = (byte)0x80;
   /**
    * Level values live in bits 0–2 (BENC_MASK) and key numbers in bits 3–5 (BENC_KEYMASK) of the
    * encryption byte.
    */
   protected static final byte   BENC_NONE               = 0;
   protected static final byte   BENC_DES                = 1;
   protected static final byte   BENC_3DES               = 2;
   protected static final byte   BENC_MASK               = 0x07;
   protected static final byte   BENC_KEYMASK            = 0x38;

   /**
    * Results of CodeLookup and ProcessMessage: NONE also means keep reading inside the receive
    * loop, RETRY means the server changed the encryption byte, and negative values are failures.
    */
   protected static final int CSREQ_RET_NONE            = 0;
   protected static final int CSREQ_RET_RETRY           = 1;
   protected static final int CSREQ_RET_SUCCESS         = 2;
   protected static final int CSREQ_RET_ERRORMSG        = -1;
   protected static final int CSREQ_RET_INSUFFMEM       = -2;
   protected static final int CSREQ_RET_ENCERROR        = -3;
   protected static final int CSREQ_RET_UNENCERROR      = -4;
   protected static final int CSREQ_RET_OPENSOCKETERR   = -5;
   protected static final int CSREQ_RET_OPENSTREAMERR   = -6;
   protected static final int CSREQ_RET_WRITESTREAMERR  = -7;
   protected static final int CSREQ_RET_UNEXPECTEDEOF   = -8;
   protected static final int CSREQ_RET_NOTFROMSERVER   = -9;
   protected static final int CSREQ_RET_NOTSUPPORTED    = -10;
   protected static final int CSREQ_RET_MSGTOOBIG       = -11;
   protected static final int CSREQ_RET_BADFUNCHDR      = -12;
   protected static final int CSREQ_RET_CODENOTFOUND    = -13;

   /**
    * Each key table row is 8 bytes, and key numbers index up to 8 rows.
    */
   private   static final int  ciEKbytes              = 8;
   private   static final int  ciMaxEK                = 8;
   /**
    * Extra argument passed to every DES3 construction and rekey.
    */
   private   static final byte XKE                    = (byte)'S';

   /**
    * Source of the first message-header byte in InitMsgHeader.
    */
   protected Random  _rand;
   protected CSenc   _enc;
   protected String  _csEncode;
   /**
    * Shared transmit and receive buffer; it may be replaced by a larger array while a reply is
    * read and keeps that size for later lookups.
    */
   protected byte[]  _abRx;
   /**
    * Optional extra payload; when non-null it is sent as a cbCL_TypeDemogs save function with each
    * code or image lookup.
    */
   protected byte[]  _abDemogs;

   //------------------------------------------------------------------------------------------
   // ContentServer constructor
   //------------------------------------------------------------------------------------------
   public ContentServer(String strCID, int iSrvrNum, int iEncLev, int iEncKey)
   {
      // Server numbers at or above the maximum fall back to 0.
      if (iSrvrNum >= _iMaxServers)
      {
         iSrvrNum = 0;
      }

      // Charset used by BytesToString for every string taken from the server.
      _csEncode = "ISO8859_1";
      _strClientID    = strCID;
      _strUserAgent   = MojoSettings.GetInstance()._strUserAgent;
      _iSrvrNum       = iSrvrNum;
      _iEncLev        = iEncLev;
      _iEncKey        = iEncKey;
      _bSchemes       = (byte)g_apwszSchemes.length;
      _strCode        = null;
      _strURI         = null;
      _strURIName     = null;
      _strXML         = null;
      _strLastError   = null;
      
      _rand = new Random();
      // Must follow the assignments of _iEncLev and _iEncKey, because the CSenc constructor reads
      // them.
      _enc = new CSenc();
      // Adds 0x20 bytes of headroom over the largest request.
      _abRx = new byte[cdwMAX_CLIENT_TX_BYTES + 0x20];

      _abDemogs = null;
   }

   //------------------------------------------------------------------------------------------
   // CodeLookup establishes a socket to the configured server, transmits a compound message
   //	indicating current client settings and a request for information about a specified bar
   //	code, then decodes the returned result.
   //------------------------------------------------------------------------------------------
   protected int CodeLookup(String strCode, byte bSource, byte bCodeType, Location objLoc, byte[] abImgData)
   {
      // Tries up to three servers in turn, starting at _iSrvrNum; socket and stream failures move
      // on to the next one, but once the request is written, that server's reply decides the
      // result. The receive loop ends on the first value other than NONE from ProcessMessage, such
      // as SUCCESS, RETRY or an error code, or on a read or header failure. Results are left in
      // _strURI, _strURIName, _strXML, _strCode or the beacon fields.
      Socket            sock;
      InputStream       instrm;
      OutputStream      outstrm;
      byte[]            abMsg;
      int               iSvr;
      int               iMsgLen;
      int               iRetMsgLen;
      int               iFuncLen;
      int               iDataLen;
      int               iMsgOffset;
      int               iRxNeeded;
      int               iRxTotal;
      int               iRxRet;
      String            strLoc;
      String            strSvrPrfx;
      int               iRet;

      //------
      // If we're requesting the product (or version) XML, process the code
      //------
      _strCode = strCode;
      // Product-code lookups from manual entry are normalised by ConvertProductCode and sent raw
      // if that fails. A code of unknown source is relabelled as entry without being normalised,
      // and _strCode keeps the caller's original text.
      if (((_bLookupFunc == cbCL_TypePCodeLookup) || (_bLookupFunc == cbCL_TypePCodeLkupXML)))
      {
         if (bSource == cbCL_ModPCodeEntry)
         {
            String strNewCode = ConvertProductCode(_strCode);
            strCode = strNewCode != null ? strNewCode : _strCode;
         }
         else
         {
            if (bSource == cbCL_ModPCodeUnk)
            {
               bSource = cbCL_ModPCodeEntry;
            }
         }
      }

      //------
      // Initialize response variables
      //------
      _strURI = null;
      _strURIName = null;
      _strXML = null;
      _strLastError = null;
      
      //------
      // Build request message, including the user agent and location if specified
      //------
      if (strCode == null)
      {
         // Without a code, a beacon lookup sends no payload, while any other lookup sends the
         // image bytes to the image host prefix.
         if (_bLookupFunc == cbCL_TypeBeaconData)   // Beacon detect media
         {
            iDataLen = 0;
            strSvrPrfx = _strSrvrPrfx;
         }
         else
         {
            iDataLen = abImgData.length;
            strSvrPrfx = _strImgPrfx;
         }
      }
      else
      {
         // The extra 1 counts the zero terminator that AddStringFunction appends.
         iDataLen = strCode.length() + 1;
         strSvrPrfx = _strSrvrPrfx;
      }
      // Precomputes the size after the outer header: the client-ID function, the lookup function
      // and, when there is payload, the user-agent function. Example: a 10-character ID and a
      // 12-character code give 8 + 11 + 8 + 13 = 40, plus 8 + agent length + 1, and iMsgLen then
      // adds the 8-byte message header.
      iFuncLen = ciHDR_FUNCLen + _strClientID.length() + 1 + ciHDR_FUNCLen + iDataLen;
      if (iDataLen != 0)
      {
         iFuncLen += ciHDR_FUNCLen + _strUserAgent.length() + 1;
      }
      strLoc = null;
      if (objLoc != null)
      {
         // Locale.US keeps the decimal separator a period whatever the device locale; the text
         // holds latitude, longitude and accuracy.
         strLoc = String.format(Locale.US, "%.6f, %.6f, %.1f", objLoc.getLatitude(),objLoc.getLongitude(),objLoc.getAccuracy());
         iFuncLen += ciHDR_FUNCLen + strLoc.length() + 1;
      }
      if (_abDemogs != null)
      {
         iFuncLen += ciHDR_FUNCLen + _abDemogs.length;
      }
      iMsgLen = ciHDR_MSGLen + iFuncLen;
      // Requests above 64 KiB are refused before anything is written.
      if (iMsgLen > cdwMAX_CLIENT_TX_BYTES)
      {
         return CSREQ_RET_INSUFFMEM;
      }
      
      //------
      // Build request message
      //------
      iMsgOffset = 0;
      // Unencrypted requests are built straight into _abRx after the outer header. Encrypted ones
      // go to a separate buffer with two spare blocks and are later encrypted into _abRx behind
      // its header.
      if (_iEncLev == BENC_NONE)
      {
         abMsg = _abRx;
         iMsgOffset += ciHDR_MSGLen;
      }
      else
      {
         abMsg = null;
         try
         {
            abMsg = new byte[iMsgLen + (2 * _enc.getBlockBytes())];
         }
         catch (Throwable thrw)
         {
            abMsg = null;
         }
         if (abMsg == null)
         {
            _strLastError = "Could not allocate Tx buffer";
            return CSREQ_RET_INSUFFMEM;
         }
      }

      //------
      // Init outer message header; the payload length is set once the message is built
      //------
      _abRx[bType] = BLI_CLIENT;
      // Outer header bytes 1 and 2 carry the protocol version and the current encryption byte;
      // writing them into _abRx does not clash with the body, which starts at offset 8 in either
      // case.
      _abRx[bMod] = cbPROTOCOL_VERSION;
      _abRx[bEnc] = _enc.getTxbEnc();
      _abRx[bSpare0] = 0;

      //------
      // Build message
      //------
      iMsgOffset += InitMsgHeader(abMsg, iMsgOffset, true);
      iMsgOffset += AddStringFunction(abMsg, iMsgOffset, cbCL_TypeLog, cbCL_ModCID, (byte)0, (byte)0, _strClientID);
      // The beacon request carries only the client ID and an empty lookup function with no scheme
      // count.
      if (iDataLen == 0)
      {
         iMsgOffset += AddStringFunction(abMsg, iMsgOffset, _bLookupFunc, bSource, (byte)0, bCodeType, null);
      }
      else
      {
         iMsgOffset += AddStringFunction(abMsg, iMsgOffset, cbCL_TypeUserAgent, (byte)0, (byte)0, (byte)0, _strUserAgent);
         if (strLoc != null)
         {
            iMsgOffset += AddStringFunction(abMsg, iMsgOffset, cbCL_TypeLocation, (byte)0, (byte)0, (byte)0, strLoc);
         }

         if (_abDemogs != null)
         {
            iMsgOffset += AddDataFunction(abMsg, iMsgOffset, cbCL_TypeDemogs, cbCL_ModDemogSave, (byte)0, (byte)0, _abDemogs);
         }

         if (strCode == null)
         {
             // Image lookups carry the lookup type as the modifier of an image-detect function,
             // with no zero terminator after the image bytes.
             iMsgOffset += AddDataFunction(abMsg, iMsgOffset, cbCL_TypeImageDetect, _bLookupFunc, _bSchemes, bCodeType, abImgData);
         }
         else
         {
             iMsgOffset += AddStringFunction(abMsg, iMsgOffset, _bLookupFunc, bSource, _bSchemes, bCodeType, strCode);
         }
      }

      //------
      // If this request is made with encrypted data, now's the time to do it
      //------
      if (_iEncLev == BENC_NONE)
      {
         // iMsgOffset already includes the outer header, so it is the full byte count to send; the
         // length written at offset 4 excludes that header.
         iRetMsgLen = iMsgOffset;
         iMsgOffset = ciHDR_MSGLen;
         putDW(abMsg, iMsgOffset - dwPayloadLen, iMsgLen);
      }
      else
      {
         // Encrypts the whole message, headers included, into _abRx just past the outer header;
         // the padded length goes in the outer length field.
         iMsgOffset = _enc.Encrypt(abMsg, 0, iMsgLen, _abRx, ciHDR_MSGLen);
         if (iMsgOffset < 0)
         {
            _strLastError = "Could not encrypt Tx buffer";
            return CSREQ_RET_ENCERROR;
         }
         putDW(_abRx, dwDataLen, iMsgOffset);
         iRetMsgLen = ciHDR_MSGLen + iMsgOffset;
      }

      //------
      // Now attempt to send request
      //------
      sock = null;
      instrm = null;
      outstrm = null;
      iRet = CSREQ_RET_NONE;
      // Each pass opens a fresh connection to the host for the current _iSrvrNum.
      for (iSvr = 0; iSvr < _iMaxServers; iSvr++)
      {
         sock = OpenSocket(strSvrPrfx);               // get socket
         if (sock == null)
         {
            iRet = CSREQ_RET_OPENSOCKETERR;
         }
         else
         {
            instrm = OpenInputStream(sock);           // get input stream
            outstrm = OpenOutputStream(sock);         // get output stream
            if ((instrm == null) || (outstrm == null))// check results
            {
               iRet = CSREQ_RET_OPENSTREAMERR;
            }
            else
            {
               if (WriteData(outstrm, _abRx, iRetMsgLen) == false)
               {
                  iRet = CSREQ_RET_WRITESTREAMERR;
               }
               else
               {
                  // First waits for 8 header bytes and then for the header plus the announced
                  // length; several messages can arrive on one stream and are handled in order.
                  iRxNeeded = ciHDR_MSGLen;     // get header
                  iRxTotal = 0;
                  iMsgLen = 0;                  // 0 until the header of the next message is read
                  iRet = CSREQ_RET_NONE;
                  _strLastError = null;
                  while (iRet == CSREQ_RET_NONE)
                  {
                     // Each read asks for all remaining buffer space, so it can also pull in bytes
                     // of the next message.
                     iRxRet = ReadData(instrm, _abRx, iRxTotal, _abRx.length - iRxTotal);
                     if (iRxRet < 0)
                     {
                        iRet = CSREQ_RET_UNEXPECTEDEOF;
                        break;
                     }
                     iRxTotal += iRxRet;
                     // The header checks run once per message, while iMsgLen is still 0.
                     if ((iRxTotal >= iRxNeeded) && (iMsgLen == 0))
                     {
                        if ((_abRx[bType] & BLI_SENDER_MASK) != BLI_SERVER)
                        {
                           _strLastError = "Protocol error";
                           iRet = CSREQ_RET_NOTFROMSERVER;
                           break;
                        }
                        if (_abRx[bMod] > cbPROTOCOL_VERSION)
                        {
                           _strLastError = "Protocol error";
                           iRet = CSREQ_RET_NOTSUPPORTED;
                           break;
                        }
                        iMsgLen = getDW(_abRx, dwDataLen);
                        // Rejects negative lengths, which come from a set top bit on the wire, and
                        // lengths that would overflow once the header size and 200 bytes of slack
                        // are added.
                        if ((iMsgLen < 0) || (iMsgLen > Integer.MAX_VALUE - iRxNeeded - 200))
                        {
                           _strLastError = "Protocol error";
                           iRet = CSREQ_RET_MSGTOOBIG;
                           break;
                        }
                        iRxNeeded += iMsgLen;
                        // A reply larger than the buffer gets a new array with 200 bytes of slack;
                        // the bytes already read are copied over, and _abRx keeps the larger
                        // array.
                        if (iRxNeeded > _abRx.length)
                        {
                           byte[] abNewBuf;

                           abNewBuf = null;
                           try
                           {
                              abNewBuf = new byte[iRxNeeded + 200];
                           }
                           catch (Throwable thrw)
                           {
                              abNewBuf = null;
                           }
                           if (abNewBuf != null)
                           {
                              System.arraycopy(_abRx, 0, abNewBuf, 0, iRxTotal);
                              _abRx = abNewBuf;
                           }
                           else
                           {
                              _strLastError = "Protocol error";
                              iRet = CSREQ_RET_MSGTOOBIG;
                              break;
                           }
                        }
                     }
                     if ((iRxTotal >= iRxNeeded) && (iMsgLen != 0))
                     {
                        // ProcessMessage reads the message at the start of _abRx, so bytes already
                        // read beyond it are then shifted to the front and the counters reset for
                        // the next header. Example: with 70 bytes read and 56 needed, 14 bytes
                        // move to offsets 0–13.
                        iRet = ProcessMessage(iMsgLen);
                        iRxTotal -= iRxNeeded;
                        if (iRxTotal > 0)
                        {
                            // iSvr is reused as the copy counter; the break below leaves the
                            // server loop anyway.
                            for (iSvr = 0; iSvr < iRxTotal; ++iSvr)
                            {
                                _abRx[iSvr] = _abRx[iRxNeeded + iSvr];
                            }
                        }
                        iRxNeeded = ciHDR_MSGLen;
                        iMsgLen = 0;
                     }
                  }
                  // After a successful write no other server is tried, whatever the outcome.
                  break;
               }
            }
         }
         // Reached only after a failure before the write; wraps back to server 0 after the last
         // one.
         if (++_iSrvrNum >= _iMaxServers)
         {
            _iSrvrNum = 0;
         }
      }

      //------
      // Finally, close the input stream and/or socket to dispose of any remaining Rx data
      //------
      try
      {
         // Closes the most recently opened streams and socket; close failures are ignored.
         if (instrm != null)
         {
            instrm.close();
         }
      }
      catch (Throwable thrw)
      {
      }

      try
      {
         if (outstrm != null)
         {
            outstrm.close();
         }
      }
      catch (Throwable thrw)
      {
      }

      try
      {
         if (sock != null)
         {
            sock.close();
         }
      }
      catch (Throwable thrw)
      {
      }

      return iRet;
   }

   protected static String ConvertProductCode(String strCode)
   {
      int   iCode;
      int   iLen;
      char  acCode[];
      char  cDigit;
      
      iLen = strCode.length();
      acCode = new char[iLen];
      for (iCode = 0; iCode < iLen; iCode++)    // Convert each digit
      {
         cDigit = strCode.charAt(iCode);        // Get char at index
         if ((cDigit >= 'a') && (cDigit <= 'z'))
         {
            // 0x20 is the gap between lower-case and upper-case ASCII letters.
            cDigit -= 0x20;
         }
         if (cDigit == 'O')
         {
            cDigit = '0';
         }
         else
         {
            if (cDigit == 'I')
            {
               cDigit = '1';
            }
            else if ((cDigit < '0') || (cDigit > 'Z') || ((cDigit > '9') && (cDigit < 'A')))
            {
               acCode = null;
               break;
            }
         }
         acCode[iCode] = cDigit;
      }

      return acCode != null ? new String(acCode) : null;
   }
    
   //------------------------------------------------------------------------------------------
   // Methods to open a socket and its input and output streams
   //------------------------------------------------------------------------------------------
   private Socket OpenSocket(String strSvrPrfx)
   {
	  // Builds the host name from the prefix, then the server number only when it is above 0, then
	  // the shared suffix; server 2, for example, inserts "2" after the prefix. Connects on port
	  // 1234. On failure it stores the exception message, or a fixed text when there is none, and
	  // returns null.
	  String  strSrvrNum;

	  strSrvrNum = "";
	  if (_iSrvrNum > 0)
	  {
	     strSrvrNum = Integer.toString(_iSrvrNum);
	  }
	  String strServer = strSvrPrfx + strSrvrNum + _strSrvrName ;
      try
      {
         return new Socket(strServer,1234);
      }
      catch (Throwable thrw)
      {
         if (thrw.getMessage() != null)
         {
            _strLastError = new String(thrw.getMessage());
         }
         else
         {
            _strLastError = "new Socket() exception";
         }
         return null;
      }
   }

   /**
    * Returns null for a null socket or on failure, recording the error text the same way as
    * OpenSocket.
    */
   private InputStream OpenInputStream(final Socket sock)
   {
      InputStream instrm;

      instrm = null;
      if (sock != null)
      {
         try
         {
            instrm = sock.getInputStream();
         }
         catch (Throwable thrw)
         {
            if (thrw.getMessage() != null)
            {
               _strLastError = new String(thrw.getMessage());
            }
            else
            {
               _strLastError = "sock.getInputStream() exception";
            }
            instrm = null;
         }
      }

      return instrm;
   }

   /**
    * Same pattern as OpenInputStream, for the output side.
    */
   private OutputStream OpenOutputStream(final Socket sock)
   {
      OutputStream outstrm;

      outstrm = null;
      if (sock != null)
      {
         try
         {
            outstrm = sock.getOutputStream();
         }
         catch (Throwable thrw)
         {
            if (thrw.getMessage() != null)
            {
               _strLastError = new String(thrw.getMessage());
            }
            else
            {
               _strLastError = "openOutputStream() exception";
            }
            outstrm = null;
         }
      }

      return outstrm;
   }

   //------------------------------------------------------------------------------------------
   // Methods that read from and write to a specified InputStream/OutputStream
   //------------------------------------------------------------------------------------------
   private int ReadData(final InputStream instrm, byte[] abData, int iOffset, int iLen)
   {
      // Returns the count read, or -1 at end of stream or on an exception, with the reason in
      // _strLastError. When the bulk read reports end of stream, a single-byte read is tried
      // before giving up. A zero-byte read returns 0, and the receive loop simply reads again.
      int   iRxLen;
      int   iRxRet;

      iRxLen = -1;
      try
      {
         iRxRet = instrm.read(abData, iOffset, iLen);
         if (iRxRet >= 0)
         {
            iRxLen = iRxRet;
         }
         else
         {
            iRxRet = instrm.read();
            if (iRxRet < 0)
            {
               _strLastError = "No data available";
            }
            else
            {
               abData[iOffset] = (byte)iRxRet;
               iRxLen = 1;
            }
         }
      }
      catch (Throwable thrw)
      {
         if (thrw.getMessage() != null)
         {
            _strLastError = new String(thrw.getMessage());
         }
         else
         {
            _strLastError = "InputStream.read() exception";
         }
      }

      return iRxLen;
   }

   /**
    * Writes the first iLen bytes and flushes; returns false on failure, with the exception text
    * recorded.
    */
   private boolean WriteData(final OutputStream outstrm, final byte[] abData, int iLen)
   {
      boolean  fRet;

      fRet = false;
      try
      {
         outstrm.write(abData, 0, iLen);
         outstrm.flush();
         fRet = true;
      }
      catch (Throwable thrw)
      {
         if (thrw.getMessage() != null)
         {
            _strLastError = new String(thrw.getMessage());
         }
         else
         {
            _strLastError = "OutputStream.write() exception";
         }
      }

      return fRet;
   }

   //------------------------------------------------------------------------------------------
   // Miscellaneous In-Class Methods
   //------------------------------------------------------------------------------------------
   int InitMsgHeader(byte[] abMsg, int iOffset, boolean fLast)
   {
      // Writes the 8-byte message header: a random byte, the low byte of the clock, the device
      // code, the control byte, 0xFF at the receive-size offset, 1 at the revision offset and two
      // zero bytes. With fLast true only the extended-header bit is set; with false the final bit
      // is added too. CodeLookup passes true. Returns the header length.
      abMsg[iOffset + 0] = (byte)_rand.nextInt();
      abMsg[iOffset + 1] = (byte)System.currentTimeMillis();
      abMsg[iOffset + 2] = BDEV_CL_ANDROID;
      abMsg[iOffset + 3] = fLast ? BCTL_XHDR_BIT : (byte)(BCTL_FINAL_BIT | BCTL_XHDR_BIT);
      abMsg[iOffset + 4] = (byte)-1;
      abMsg[iOffset + 5] = (byte)1;
      abMsg[iOffset + 6] = (byte)0;
      abMsg[iOffset + 7] = (byte)0;

      return ciHDR_MSGLen;
   }

   /**
    * Writes a function header and copies the payload unchanged; the length word holds the payload
    * size only. Returns the bytes written, or 0 if anything throws, such as on a null payload or a
    * buffer that is too small, in which case the caller's offset does not move.
    */
   int AddDataFunction(byte[] abMsg, int iOffset, byte bFuncType, byte bModifier, byte bByte0,
                       byte bByte1, byte[] abFuncData)
   {
      int   iLen;
      int   iWritten;

      iWritten = 0;
      try
      {
         iLen = abFuncData.length;
         abMsg[iOffset + 0] = bFuncType;
         abMsg[iOffset + 1] = bModifier;
         abMsg[iOffset + 2] = bByte0;
         abMsg[iOffset + 3] = bByte1;
         putDW(abMsg, iOffset + dwPayloadLen, iLen);
         System.arraycopy(abFuncData, 0, abMsg, iOffset + ciHDR_FUNCLen, iLen);
         iWritten = iLen + ciHDR_FUNCLen;
      }
      catch (Throwable thrw)
      {
      }

      return iWritten;
   }

   /**
    * The payload is the string bytes followed by one zero byte, and the length word includes that
    * zero: "abc" gives a length of 4 and 12 bytes written. A null string writes a header with
    * length 0 and returns 8, and any exception yields 0.
    */
   int AddStringFunction(byte[] abMsg, int iOffset, byte bFuncType, byte bModifier, byte bParam0,
		                 byte bParam1, String strData)
   {
      int   iLen;
      int   iWritten;

      iWritten = 0;
      try
      {
	      abMsg[iOffset + 0] = bFuncType;
	      abMsg[iOffset + 1] = bModifier;
	      abMsg[iOffset + 2] = bParam0;
	      abMsg[iOffset + 3] = bParam1;
	      if (strData == null)
	      {
	         putDW(abMsg, iOffset + dwPayloadLen, 0);
	         iWritten = ciHDR_FUNCLen;
	      }
	      else
	      {
		      iLen = strData.length();
		      putDW(abMsg, iOffset + dwPayloadLen, iLen + 1);
		      System.arraycopy(strData.getBytes(), 0, abMsg, iOffset + ciHDR_FUNCLen, iLen);
		      abMsg[iOffset + ciHDR_FUNCLen + iLen] = (byte)0;
		      iWritten = iLen + ciHDR_FUNCLen + 1;
	      }
      }
      catch(Throwable thrw)
      {
      }

      return iWritten;
   }

   /**
    * Decodes with _csEncode and returns null if decoding throws, including for a negative length
    * such as iFuncLen - 1 on an empty function payload.
    */
   protected String BytesToString(byte[] abData, int iOffset, int iLen)
   {
	  String    strRet;

	  strRet = null;
      try
      {
         strRet = new String(abData, iOffset, iLen, _csEncode);
      }
      catch(Throwable thrw)
      {
      }
      return strRet;
   }

   /**
    * Decodes one server message that starts at offset 0 of _abRx, using the length from its outer
    * header. iRet starts from the final bit of the message header, and functions can override it
    * with an error, retry or not-found code. Returns NONE for a non-final message, so the caller
    * keeps reading.
    */
   private int ProcessMessage(int iMsgLen)
   {
      int   iRet;
      int   iOffset;
      int   iDecLen;
      int   iFuncLen;
      byte  abDec[];

      //------
      // Initialize decryption buffer
      //------
      if (_iEncLev == BENC_NONE)
      {
         // Cleartext case: the message header sits just past the outer header, and iDecLen is an
         // end offset in _abRx rather than a length.
         abDec = _abRx;
         iOffset = ciHDR_MSGLen;
         iDecLen = iMsgLen + ciHDR_MSGLen;
      }
      else
      {
         // Encrypted case: the payload is decrypted into its own array after the encryption byte
         // from the server's outer header is adopted, so that Decrypt accepts it.
         abDec = new byte[iMsgLen];
         _enc.setTxbEnc(_abRx[bEnc]);
         iDecLen = _enc.Decrypt(_abRx, ciHDR_MSGLen, iMsgLen, abDec, 0, _abRx[bEnc]);
         if (iDecLen < 0)
         {
            _strLastError = "Could not decrypt Rx buffer";
            return CSREQ_RET_UNENCERROR;
         }
         iOffset = 0;
      }

      // Ensures the message header itself fits before its control byte is read.
      if ((iOffset + ciHDR_MSGLen) > abDec.length)
      {
         _strLastError = "Incomplete header";
         return CSREQ_RET_BADFUNCHDR;
      }

      //------
      // A set final bit in the server's header marks the lookup as completed
      //------
      iRet = ((abDec[iOffset + bCtl] & BCTL_FINAL_BIT) == BCTL_FINAL_BIT) ? CSREQ_RET_SUCCESS : CSREQ_RET_NONE;

	  //------
      // Process all returned functions
      //------
	  iOffset += ciHDR_MSGLen;
      while (iOffset < iDecLen)
      {
         // Fewer than 8 remaining bytes are accepted as trailing padding only when they start with
         // zero; otherwise the header counts as incomplete.
         if ((iOffset + ciHDR_FUNCLen) > iDecLen)
         {
            if (abDec[iOffset] != 0)
            {
               _strLastError = "Incomplete header";
               return CSREQ_RET_BADFUNCHDR;
            }
            break;
         }
         
         iFuncLen = getDW(abDec, iOffset + dwPayloadLen);
         // The payload length must fit in what remains, so a malformed length cannot send the walk
         // past the message.
         if ((iFuncLen < 0) || (iFuncLen > (iDecLen - iOffset - ciHDR_FUNCLen)))
         {
            _strLastError = "Invalid data length";
            return CSREQ_RET_BADFUNCHDR;
         }

         //------
         // What info do we have to return?
         //------
		 switch (abDec[iOffset + 0])
		 {
		 //--------------| Error Message     | Modifier |  Byte0   |  Byte1   |
		 case cbSV_TypeError:
		    // iFuncLen - 1 drops the terminating zero; the server's text replaces any earlier
		    // error, and the result becomes ERRORMSG.
		    _strLastError = BytesToString(abDec, iOffset + ciHDR_FUNCLen, iFuncLen - 1);
		    iRet = CSREQ_RET_ERRORMSG;
		    break;

		 case cbSV_TypeEOM:
		 case cbSV_TypeBye:
		    // Jumps to the end, so the loop stops once the offset is advanced below.
		    iOffset = iDecLen;
		    break;

		 //--------------| System            | Modifier |  Byte0   |  Byte1   |
		 case cbSV_TypeSys:
		    switch (abDec[iOffset + 1])
		    {
			case cbSV_ModSysKeyB0:
			   // The server's encryption byte is adopted immediately, and RETRY tells the caller
			   // to send the lookup again with it.
			   _enc.setTxbEnc(abDec[iOffset + 2]);
			   _strLastError = "Invalid encryption key";
			   iRet = CSREQ_RET_RETRY;
			   break;
		    }
		    break;

		 //--------------| Image Server      | Modifier |  Byte0   |  Byte1   |
         case cbSV_TypeImageSvr:
            // Replaces the shared static image host prefix for later image lookups.
            _strImgPrfx = BytesToString(abDec, iOffset + ciHDR_FUNCLen, iFuncLen - 1);
            break;

         //--------------| Beacon Data       | Modifier |  Byte0   |  Byte1   |
         case cbSV_TypeBeaconData:
            // Keeps the array itself with an offset and a length; in the cleartext case that is
            // _abRx, whose contents change once the receive buffer is reused.
            _iDataOffset = iOffset + ciHDR_FUNCLen;
            _iDataLength = iFuncLen;
            _abData = abDec;
            break;

		 //--------------| Code Response     | Modifier |  Byte0   |  Byte1   |
         case cbSV_TypeWmarkContent:
		    switch (abDec[iOffset + 1])
		    {
		    case cbSV_ModCode:
               // A code sent by the server replaces the caller's code in _strCode.
               _strCode = BytesToString(abDec, iOffset + ciHDR_FUNCLen, iFuncLen - 1);
			   break;
			
		    case cbSV_ModURI:
		       {
		          // The default bit in byte 0 marks the code as unknown; the URI is still built
		          // and stored alongside the not-found result.
		          if ((abDec[iOffset + 2] & cbSV_bB0_Default_Bit) != 0)
		          {
		             _strLastError = "Unknown product code";
		             iRet = CSREQ_RET_CODENOTFOUND;
		          }
		          String strBaseURL = BytesToString(abDec, iOffset + ciHDR_FUNCLen, iFuncLen - 1);
		          String strPrefix;
		          if (_bSchemes != 0)
		          {
		             _bContentType = abDec[iOffset + 3];
		             if (_bContentType >= _bSchemes)
		             {
		                _bContentType = 0;
		             }
		             if ((_bContentType == 0) && (strBaseURL.indexOf(':') < 0))
		             {
		                _bContentType = 1;
		             }
		             strPrefix = g_apwszSchemes[_bContentType];
		          } else {
		             strPrefix = "";
		          }
		          _strURI = strPrefix + strBaseURL;
		       }
			   break;

			case cbSV_ModURIName:
               _strURIName = BytesToString(abDec, iOffset + ciHDR_FUNCLen, iFuncLen - 1);
			   break;

			case cbSV_ModXML:
               _strXML = BytesToString(abDec, iOffset + ciHDR_FUNCLen, iFuncLen - 1);
			   break;
		    }
			break;
         }

         //------
         // Point to next function and continue processing the response
         //------
         iOffset += ciHDR_FUNCLen + iFuncLen;
      }
      
      return iRet;
  }

   //------------------------------------------------------------------------------------------
   // Methods to put/get DWORDs (4 bytes) to/from a byte array
   //------------------------------------------------------------------------------------------
   protected void putDW(byte[] abData, int iOffset, int iDW)
   {
      // Stores iDW little-endian: 0x12345678 becomes the bytes 78 56 34 12 at iOffset to iOffset +
      // 3.
      abData[iOffset + 0] = (byte)iDW;
      abData[iOffset + 1] = (byte)(iDW >>> 8);
      abData[iOffset + 2] = (byte)(iDW >>> 16);
      abData[iOffset + 3] = (byte)(iDW >>> 24);
   }

   /**
    * Reassembles the little-endian word; a set top bit in the last byte gives a negative int,
    * which the callers reject as a length.
    */
   protected int getDW(byte[] abData, int iOffset)
   {
      return (((int)abData[iOffset + 0] & 0x000000FF)      ) |
             (((int)abData[iOffset + 1] & 0x000000FF) <<  8) |
             (((int)abData[iOffset + 2] & 0x000000FF) << 16) |
             (((int)abData[iOffset + 3] & 0x000000FF) << 24);
   }
}
