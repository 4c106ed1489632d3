/*
 * Supplies an animation interpolator whose output is meant to scale with audio amplitude. Both
 * amplitudes are fixed at zero, so the division branch never runs and every call returns 0.1,
 * ignoring input.
 */
package com.velmera.mojotags;

import android.view.animation.Interpolator;

public class AudioInterpolator implements Interpolator
	{
	private final static float _fltMinFactor = 0.1f;
			
    private final CaptureAudio _objAudioCapture;
    
    public AudioInterpolator(CaptureAudio objAudio) {
        this._objAudioCapture = objAudio;
    	}
    
    @Override
	public float getInterpolation(float input)
    {
    	float fltFactor = _fltMinFactor;        // Default factor is the minimum

        final float fltAmplitude = 0.0f;
        final float fltMaxAmplitude = 0.0f;
        
        if (fltMaxAmplitude >= 1.0f)    // Check to avoid dividing by zero
        	{
            fltFactor = (fltAmplitude) / fltMaxAmplitude;
            if (fltFactor < _fltMinFactor){
                fltFactor = _fltMinFactor;
            	}
            else {
                // The ratio is raised by 20 percent. For example, 0.5 becomes 0.6.
                fltFactor = 1.2f * fltFactor;   // Bump it
            	}
        	}
        
        return fltFactor;
    	}
	}
