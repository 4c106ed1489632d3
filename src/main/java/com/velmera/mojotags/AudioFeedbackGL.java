/*
 * Provides an OpenGL ES 1 surface that draws through its own AudioFeedbackRenderer and sits above
 * other media surfaces, such as a camera preview.
 */
package com.velmera.mojotags;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class AudioFeedbackGL extends GLSurfaceView
	{
	public AudioFeedbackRenderer _objRenderer = new AudioFeedbackRenderer();
	
    public AudioFeedbackGL(Context context) {
        this(context, null);
    	}

    public AudioFeedbackGL(Context context, AttributeSet attrs) {
        // Both shorter constructors pass on to the three-argument one. That constructor passes no
        // style to the superclass.
        this(context, attrs, 0);
    	}

	public AudioFeedbackGL(Context context, AttributeSet attrs, int iDfltStyle) {
		super(context, attrs);
	
		setEGLContextClientVersion(1); // OpenGL 1.0
		setEGLConfigChooser(8, 8, 8, 8, 16, 0); // 16-bit depth buffer, 32-bit color
		setRenderer(_objRenderer);
		// The translucent format and the 8-bit alpha config let parts of the frame that are not
		// fully opaque show the views beneath.
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
	 
		// Place this surface above other media surfaces
		if (!isInEditMode()) {
		    setZOrderMediaOverlay(true);
	    	}
		}
	}
