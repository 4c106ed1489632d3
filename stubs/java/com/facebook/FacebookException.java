// Stand-in for the share service's exception type (com.facebook).
package com.facebook;

public class FacebookException extends RuntimeException
{
   public FacebookException(String strMessage)
   {
      super(strMessage);
   }
}
