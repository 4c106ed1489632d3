// Stand-in for the push service's InstanceID (com.google.android.gms.iid).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * One instance id per installation, kept in the app's private preferences; a token is made once
 * per sender and scope from that id and kept beside it, so every later call answers the same
 * token until the app's data is cleared.
 */
public class InstanceID
{
   private static final String PREFS_FILE = "com.google.android.gms.iid";
   private static final String KEY_ID = "id";
   private static InstanceID _objThis = null;
   private final SharedPreferences _objPrefs;

   private InstanceID(Context objCtx)
   {
      _objPrefs = objCtx.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
   }

   public static synchronized InstanceID getInstance(Context objCtx)
   {
      if (_objThis == null)
         _objThis = new InstanceID(objCtx);
      return _objThis;
   }

   public synchronized String getToken(String strAuthorizedEntity, String strScope, Bundle bndlExtras) throws IOException
   {
      if (strAuthorizedEntity == null || strAuthorizedEntity.isEmpty() || strScope == null || strScope.isEmpty())
         throw new IOException("INVALID_PARAMETERS");
      String strId = _objPrefs.getString(KEY_ID, null);
      if (strId == null)
      {
         strId = UUID.randomUUID().toString().replace("-", "");
         _objPrefs.edit().putString(KEY_ID, strId).commit();
      }
      String strKey = "token|" + strAuthorizedEntity + "|" + strScope;
      String strToken = _objPrefs.getString(strKey, null);
      if (strToken == null)
      {
         strToken = strId + ":" + strAuthorizedEntity + ":" + UUID.randomUUID().toString().replace("-", "");
         _objPrefs.edit().putString(strKey, strToken).commit();
      }
      return strToken;
   }
}
