// Stand-in for the image reader SDK's image source (com.talbemex.dms).
package com.talbemex.dms;

/**
 * A source of frames for a DMSManager session. A source is attached to the manager by
 * openSession (attachToDMS) and started and stopped with the session's image source; frames
 * themselves are handed to DMSManager.testImageBuffer by the app.
 */
public abstract class DMSIImageSource
{
   private boolean _fAttached = false;
   private boolean _fRunning = false;

   public void start()
   {
      _fRunning = true;
   }

   public void stop()
   {
      _fRunning = false;
   }

   boolean isRunning()
   {
      return _fRunning;
   }

   public boolean attachToDMS()
   {
      _fAttached = DMSManager.getInstance().attachImageSource(this);
      return _fAttached;
   }

   public void detachFromDMS()
   {
      if (_fAttached)
         DMSManager.getInstance().detachImageSource(this);
      _fAttached = false;
   }

   public abstract int getCurrentFrameRate();
   public abstract void setCurrentFrameRate(int currentFrameRate);
}
