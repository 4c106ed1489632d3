package com.velmera.utils;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/***************************************************************************************
 * Called when the Instance ID token is refreshed; starts the registration service
 * again so that the token is retrieved anew.
 */
public class InstIDListenerSvc extends InstanceIDListenerService
{
    /**
     * Does no token work here; it hands off to RegIntentSvc, which fetches the new token on its
     * own worker thread.
     */
    @Override
    public void onTokenRefresh()
    {
        // fetch the updated Instance ID token through the registration service...
        Intent objIntent = new Intent(this, RegIntentSvc.class);
        startService(objIntent);
    } // onTokenRefresh

} // class
