// Stand-in for the image reader SDK's payload (com.talbemex.dms).
package com.talbemex.dms;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A read code. Its code block has the form "protocol:value", split at the first colon, for
 * example "EAN_13:8906006332089", "QR_CODE:http://example.com/", "WATERMARK:40002411" or
 * "GS1_DATABAR:0100012345678905". A block without a colon has an empty protocol and is all
 * value. Protocols are the ZXing format names, except GS1 DataBar (GS1_DATABAR,
 * GS1_DATABAR_EXPANDED) and image watermarks (WATERMARK).
 */
public class DMSPayload
{
   public static final String PROTOCOL_QR = "QR_CODE";
   public static final String PROTOCOL_WATERMARK = "WATERMARK";

   private static final Set<String> BARCODE_PROTOCOLS = new HashSet<String>(Arrays.asList(
      "CODABAR", "CODE_39", "CODE_93", "CODE_128", "EAN_8", "EAN_13", "ITF", "UPC_E",
      "GS1_DATABAR", "GS1_DATABAR_EXPANDED"));

   private final String _strProtocol;
   private final String _strValue;

   public DMSPayload(String codeBlock)
   {
      int iColon = codeBlock.indexOf(':');
      _strProtocol = (iColon < 0) ? "" : codeBlock.substring(0, iColon);
      _strValue = codeBlock.substring(iColon + 1);
   }

   public String getProtocol()
   {
      return _strProtocol;
   }

   public String getValue()
   {
      return _strValue;
   }

   /** True for a linear (1D) bar code, GS1 DataBar included. */
   public boolean isBarCode()
   {
      return BARCODE_PROTOCOLS.contains(_strProtocol);
   }

   public boolean isQRCode()
   {
      return PROTOCOL_QR.equals(_strProtocol);
   }
}
