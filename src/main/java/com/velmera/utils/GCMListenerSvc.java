package com.velmera.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.velmera.mojotags.MainActivity;
import com.velmera.mojotags.MainApplication;
import com.velmera.mojotags.R;

/**
 * Turns each GCM downstream message into a system notification. Every message uses the same
 * notification id, so a new one replaces the one already shown.
 */
public class GCMListenerSvc extends GcmListenerService
{
    // NOTE: this is used to overwrite previous notifications so that only one is displayed at a time...
    public static final int NOTIFICATION_ID = 1;


    @Override
    public void onMessageReceived(String strFrom, Bundle bndlData)
    {
        // Any of these keys may be missing from the bundle, and getString then returns null. A
        // missing or empty title falls back to the app name; a missing or empty code adds no
        // extra.
        String strTitle = bndlData.getString("title");
        String strMsg = bndlData.getString("message");
        String strCode = bndlData.getString("mds-code");

        // get an instance of the notification manager...
        NotificationManager objNotifMgr = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

        // create an intent for the activity to be launched when the notification is clicked...
        Intent objIntent =  new Intent(this, MainActivity.class);


        // setup our flags for the intent...
        // NOTE: if the Activity (MainActivity) is already running, the activities on top of it are
        //       closed and this intent is delivered to it...

        objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // if we have a code, add the extra...
        if ((strCode != null) && (strCode.length() > 0))
        {
            // Set only for a non-empty code, so a missing extra means the message had no code.
            objIntent.putExtra("com.velmera.extra.code", strCode);
        } // if

        // build a pending intent so that we can hook-up the intent with our notification...
        // NOTE: PendingIntent gives access to our intent from outside of our application...
        //NOTE: FLAG_ONE_SHOT means the pending intent can only be used once, and FLAG_UPDATE_CURRENT
        //      puts this message's code into a pending intent still unused from an earlier one...
        PendingIntent objPendIntent = PendingIntent.getActivity(this, 0, objIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // get the default sound to play for the notification...
        Uri uriSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // build the notification...
        NotificationCompat.Builder objBldr = new NotificationCompat.Builder(this);

        // get an instance of the Resources for the app...
        Resources objRsrc = MainApplication._objRsrc;

        // if no title supplied, use the app's name
        if ((strTitle == null) || (strTitle.length() == 0))
        {
            // supply default title...
            strTitle = objRsrc.getString(R.string.app_name);
        } // if


        // build the notification...
        objBldr.setLargeIcon(BitmapFactory.decodeResource(objRsrc, R.mipmap.ic_launcher));
        objBldr.setSmallIcon(R.drawable.hdr_logo);
        objBldr.setSound(uriSound);
        objBldr.setContentTitle(strTitle);
        objBldr.setContentText(strMsg);
        objBldr.setAutoCancel(true); // clear the notification icon when clicked if the notif item is clicked...
        objBldr.setContentIntent(objPendIntent);


        // show the notification...
        objNotifMgr.notify(NOTIFICATION_ID, objBldr.build());
    }
} // class
