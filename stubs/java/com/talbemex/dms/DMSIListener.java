// Stand-in for the image reader SDK's listener interface (com.talbemex.dms).
package com.talbemex.dms;

/**
 * Receives the session's events. DMSManager calls the detected methods for every payload that
 * testImageBuffer finds, on the thread that called it.
 */
public interface DMSIListener
{
   void onStatus(int status);
   void onError(int errorCode);
   void onWarning(int errorCode);

   void onAudioWatermarkDetected(DMSMessage message);
   void onImageWatermarkDetected(DMSMessage message);

   void onImageBarcodeDetected(DMSMessage message);
   void onImageQRCodeDetected(DMSMessage message);
}
