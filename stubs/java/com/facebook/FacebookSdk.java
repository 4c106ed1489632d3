// Stand-in for the share service's SDK entry point (com.facebook): initialization only.
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
   private static Context _objAppCtx = null;

   public static synchronized void sdkInitialize(Context objCtx)
   {
      _objAppCtx = objCtx.getApplicationContext();
   }

   public static synchronized boolean isInitialized()
   {
      return _objAppCtx != null;
   }
}
