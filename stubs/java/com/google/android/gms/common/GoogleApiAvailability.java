// Stand-in for the push service's GoogleApiAvailability (com.google.android.gms.common).
package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * The push service is there for an app that declares a service for the token refresh action
 * (com.google.android.gms.iid.InstanceID), as the app's manifest does; otherwise it is missing.
 */
public class GoogleApiAvailability
{
   private static final GoogleApiAvailability _objThis = new GoogleApiAvailability();

   public static GoogleApiAvailability getInstance()
   {
      return _objThis;
   }

   public int isGooglePlayServicesAvailable(Context objCtx)
   {
      Intent objIntent = new Intent("com.google.android.gms.iid.InstanceID");
      objIntent.setPackage(objCtx.getPackageName());
      List<ResolveInfo> lstServices = objCtx.getPackageManager().queryIntentServices(objIntent, 0);
      return (lstServices != null && !lstServices.isEmpty()) ? ConnectionResult.SUCCESS
                                                             : ConnectionResult.SERVICE_MISSING;
   }

   public boolean isUserResolvableError(int iResult)
   {
      return iResult == ConnectionResult.SERVICE_MISSING ||
             iResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
             iResult == ConnectionResult.SERVICE_DISABLED;
   }
}
