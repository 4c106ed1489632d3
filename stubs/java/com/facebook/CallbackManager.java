// Stand-in for the share service's CallbackManager (com.facebook).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes an activity result to the callback registered for its request code (a dialog registers
 * itself with registerCallback). The activity forwards its onActivityResult calls here.
 */
public class CallbackManager
{
   public interface Callback
   {
      void onActivityResult(int iResultCode, Intent objData);
   }

   public static class Factory
   {
      public static CallbackManager create()
      {
         return new CallbackManager();
      }
   }

   private final Map<Integer, Callback> _mapCallbacks = new HashMap<Integer, Callback>();

   private CallbackManager()
   {
   }

   public void registerCallback(int iRequestCode, Callback objCallback)
   {
      _mapCallbacks.put(iRequestCode, objCallback);
   }

   /** True when a callback was registered for the request code. */
   public boolean onActivityResult(int iRequestCode, int iResultCode, Intent objData)
   {
      Callback objCallback = _mapCallbacks.get(iRequestCode);
      if (objCallback == null)
         return false;
      objCallback.onActivityResult(iResultCode, objData);
      return true;
   }
}
