// Stand-in for the image reader SDK's message type (com.talbemex.dms).
package com.talbemex.dms;

/**
 * One detection reported to a DMSIListener.
 */
public class DMSMessage
{
   private final DMSPayload _objPayload;

   public DMSMessage(DMSPayload objPayload)
   {
      _objPayload = objPayload;
   }

   public DMSPayload getPayload()
   {
      return _objPayload;
   }
}
