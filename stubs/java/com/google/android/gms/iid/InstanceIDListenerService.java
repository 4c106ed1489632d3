// Stand-in for the push service's InstanceIDListenerService (com.google.android.gms.iid).
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A token refresh arrives as a start of this service with the action
 * com.google.android.gms.iid.InstanceID, and is passed to onTokenRefresh.
 */
public class InstanceIDListenerService extends Service
{
   public static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

   public void onTokenRefresh()
   {
   }

   @Override
   public int onStartCommand(Intent objIntent, int iFlags, int iStartId)
   {
      if (objIntent != null && ACTION_INSTANCE_ID.equals(objIntent.getAction()))
         onTokenRefresh();
      stopSelf(iStartId);
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent objIntent)
   {
      return null;
   }
}
