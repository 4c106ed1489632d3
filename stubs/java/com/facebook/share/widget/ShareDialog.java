// Stand-in for the share service's ShareDialog (com.facebook.share.widget): shares a link through
// the service's web share page, opened with ACTION_VIEW.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * show() opens the web share page for the content's link (WEB_SHARE_URL plus the encoded link)
 * with startActivityForResult; the result, forwarded through the registered CallbackManager,
 * becomes onSuccess (RESULT_OK) or onCancel. A share that cannot start becomes onError.
 */
public class ShareDialog
{
   public static final String WEB_SHARE_URL = "https://www.facebook.com/sharer/sharer.php?u=";
   public static final int REQUEST_CODE = 0xFACE;

   private final Activity _objActivity;
   private FacebookCallback<Sharer.Result> _objCallback = null;

   public ShareDialog(Activity objActivity)
   {
      _objActivity = objActivity;
   }

   public void registerCallback(CallbackManager objCbMgr, final FacebookCallback<Sharer.Result> objCallback)
   {
      _objCallback = objCallback;
      objCbMgr.registerCallback(REQUEST_CODE, new CallbackManager.Callback()
      {
         @Override
         public void onActivityResult(int iResultCode, Intent objData)
         {
            if (iResultCode == Activity.RESULT_OK)
               objCallback.onSuccess(new Sharer.Result());
            else
               objCallback.onCancel();
         }
      });
   }

   public void show(ShareLinkContent objContent)
   {
      try
      {
         if (!FacebookSdk.isInitialized())
            throw new FacebookException("The SDK has not been initialized");
         Uri uriLink = objContent.getContentUrl();
         if (uriLink == null || uriLink.toString().isEmpty())
            throw new FacebookException("Nothing to share: the content has no link");
         Intent objIntent = new Intent(Intent.ACTION_VIEW,
               Uri.parse(WEB_SHARE_URL + Uri.encode(uriLink.toString())));
         _objActivity.startActivityForResult(objIntent, REQUEST_CODE);
      }
      catch (RuntimeException e)
      {
         if (_objCallback == null)
            throw e;
         _objCallback.onError(e instanceof FacebookException ? (FacebookException)e
                                                             : new FacebookException(e.getMessage()));
      }
   }
}
