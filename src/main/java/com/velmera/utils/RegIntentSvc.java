package com.velmera.utils;

import android.app.IntentService;
import android.content.Intent;

import com.velmera.mojotags.MojoSettings;

/*************************************************************************************************************
 * Intent service that retrieves the GCM registration ID through the app settings...
 *************************************************************************************************************/
public class RegIntentSvc extends IntentService
{
    // our local variables...
    private static final String TAG = "RegIntentSvc";
    /**
     * Fetched once when the service object is created. If it is null, every intent is ignored.
     */
    private MojoSettings _objSettings = MojoSettings.GetInstance();
    public RegIntentSvc()
    { super(TAG); } // constructor


    /**
     * Runs on the IntentService worker thread, so GetGCMRegID may take a long time without holding
     * up the UI thread.
     */
    @Override
    /************************************************************
     * OnHandleIntent
     * This method performs the long running task of retrieving
     * the GCM registration ID
     ************************************************************/
    protected void onHandleIntent(Intent intent)
    {
        if (_objSettings != null)
        { _objSettings.GetGCMRegID(); } // if

    } // onHandleIntent

} // class
