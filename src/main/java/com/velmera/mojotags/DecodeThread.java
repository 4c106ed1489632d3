/*
 * Runs a looper thread that owns the DecodeHandler, so frame decoding stays off the caller's
 * thread. run creates the handler on this thread and then opens the latch, and GetHandler blocks
 * until that happens.
 */
package com.velmera.mojotags;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class DecodeThread extends Thread {
    private final MainActivity		_objActivity;
    private final CountDownLatch	_objHndlrInitLatch;
    private Handler					_objHandler;

    public DecodeThread(MainActivity objActivity) {
        _objActivity = objActivity;
        _objHndlrInitLatch = new CountDownLatch(1);
    }

    public Handler GetHandler() {
        try {
            // If the wait is interrupted, the current field value is returned, and it may still be
            // null.
            _objHndlrInitLatch.await();
        } catch (Throwable e) {
        }

        return _objHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        _objHandler = new DecodeHandler(_objActivity);
        _objHndlrInitLatch.countDown();
        Looper.loop();
    }


}
