// Stand-in for the share service's callback interface (com.facebook).
package com.facebook;

public interface FacebookCallback<RESULT>
{
   void onSuccess(RESULT result);
   void onCancel();
   void onError(FacebookException error);
}
