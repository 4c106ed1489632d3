// Stand-in for the push service's GcmListenerService (com.google.android.gms.gcm).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A downstream message arrives as a start of this service with the action
 * com.google.android.c2dm.intent.RECEIVE; its extras are the message data, the sender in
 * "from". It is passed to onMessageReceived(from, data) without "from".
 */
public class GcmListenerService extends Service
{
   public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

   public void onMessageReceived(String strFrom, Bundle bndlData)
   {
   }

   @Override
   public int onStartCommand(Intent objIntent, int iFlags, int iStartId)
   {
      if (objIntent != null && ACTION_RECEIVE.equals(objIntent.getAction()))
      {
         Bundle bndlData = (objIntent.getExtras() != null) ? new Bundle(objIntent.getExtras()) : new Bundle();
         String strFrom = bndlData.getString("from");
         bndlData.remove("from");
         onMessageReceived(strFrom, bndlData);
      }
      stopSelf(iStartId);
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent objIntent)
   {
      return null;
   }
}
