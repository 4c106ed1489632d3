package com.velmera.mojotags;

import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AudioFeedbackRenderer implements GLSurfaceView.Renderer
	{
	/**
	 * 32 / 8 = 4 bytes per float.
	 */
	public static final int kSizeOfFloat = Float.SIZE / Byte.SIZE;
	public static final int kSampleShift = 10;
	public static final int kNumberOfPoints = 220;
	public static final int kNumberOfSamples = kNumberOfPoints * 3;
	public static final int kNumberOfDrawSteps = 200;
	/**
	 * 660 / 200 = 3 samples are summed into each draw step.
	 */
	public static final int kSampsPerStep = kNumberOfSamples / kNumberOfDrawSteps;
	
	private FloatBuffer _fbPoints;
	private float[] _pfltPointsB;
	private float[] _pfltPointsR;
	private float[] _pfltPointsG;
	private float _fltFilterVal;
	private float _fltMinVal = 0.0f;
	private float _fltMaxVal = 0.0f;
	private boolean _fNewData;

	public AudioFeedbackRenderer() {
		// 200 points × (x, y) = 400 floats per trace. x runs 0..199, matching the 0..199
		// horizontal range of glOrthof.
		int iCount = kNumberOfDrawSteps * 2;
		_pfltPointsB = new float[iCount];
		_pfltPointsR = new float[iCount];
		_pfltPointsG = new float[iCount];
		
		// Points are (x, y) pairs; set the x coordinate of every point
	    for (int iIdx = 0, iXVal = 0; iIdx < iCount; iIdx += 2, ++iXVal)
	    	{
	    	_pfltPointsB[iIdx] = iXVal;
	    	_pfltPointsR[iIdx] = iXVal;
	    	_pfltPointsG[iIdx] = iXVal;
	    	}

	    ByteBuffer byteBuf = ByteBuffer.allocateDirect(kSizeOfFloat * _pfltPointsB.length);
		byteBuf.order(ByteOrder.nativeOrder());
		_fbPoints = byteBuf.asFloatBuffer();
		
		// A full-scale sample contributes about ±1.2, so a three-sample step sum can reach about
		// ±3.6, while the projection shows y from -1.5 to 1.5.
		_fltFilterVal = 1.2f / 32768.0f;
		
		_fNewData = true;
		}
	
	public void SetSampleData(byte bt[]) {
		// Input is ignored until onDrawFrame has consumed the previous data and cleared the flag.
		// The constructor sets the flag so the first frame draws.
		if (!_fNewData) {
			// Samples are 16-bit little-endian, 2 bytes each, capped at 660.
			int iNumSamples = bt.length / 2;
			
			if (iNumSamples > kNumberOfSamples) {
				iNumSamples = kNumberOfSamples;
				}
			
			// Odd indices hold y values. The red array lags blue by 10 points (20 floats) and
			// green by 20 points, so their first steps fall at negative indices and are dropped.
			int iPtIdx1 = 1;
			int iPtIdx2 = iPtIdx1 - 20;
			int iPtIdx3 = iPtIdx2 - 20;
			
			int iMaxIdx = _pfltPointsB.length;
			
			// Only whole steps are drawn; samples left over after the last full step are skipped.
			for (int iSampIdx = 0; iSampIdx + kSampsPerStep * 2 <= iNumSamples * 2; ) {
				float fltSum = 0;

				for (int iCtr = 0; iCtr < kSampsPerStep; iCtr++) {
					final short usSampLo = (short) bt[iSampIdx++];
					final short usSampHi = (short) bt[iSampIdx++];
					// Rebuilds the signed 16-bit sample from its low and high bytes.
					final short sSample = (short) ((usSampLo & 0xFF) | (usSampHi & 0xFF) << 8);
					
					fltSum += (sSample * _fltFilterVal);
					}
				
				if (fltSum < _fltMinVal) {
					_fltMinVal = fltSum;
					}
				else if (fltSum > _fltMaxVal) {
					_fltMaxVal = fltSum;
					}

				// 660 samples give 220 steps, but only the first 200 fit the blue array.
				if (iPtIdx1 < iMaxIdx) {
					_pfltPointsB[iPtIdx1] = fltSum;
					}
				
				if ((iPtIdx2 >= 0) && (iPtIdx2 < iMaxIdx)) {
					_pfltPointsR[iPtIdx2] = fltSum;
					}
				
				if (iPtIdx3 >= 0) {
					_pfltPointsG[iPtIdx3] = fltSum;
				}				
				
				iPtIdx1 += 2;
				iPtIdx2 += 2;
				iPtIdx3 += 2;
				}
 
			_fNewData = true;
			}
		}
 
    @Override
	public void onSurfaceCreated(GL10 objGL, EGLConfig config) {
		}
 
    @Override
	public void onSurfaceChanged(GL10 objGL, int iWidth, int iHeight) {
    	 objGL.glViewport(0, 0, iWidth, iHeight);
		}
 
    @Override
	public void onDrawFrame(GL10 objGL) {
        if (_fNewData) {
        	// Clear buffers to the current clear color
        	objGL.glClearColor(0, 0, 0, 0.5f);
        	objGL.glClear(GL10.GL_COLOR_BUFFER_BIT);
        	
    		// Projection and modelview matrices
    		objGL.glMatrixMode(GL10.GL_PROJECTION);
    		objGL.glLoadIdentity();
    		// x 0..199 spans the viewport width; y spans -1.5..1.5.
    		objGL.glOrthof(0, kNumberOfDrawSteps - 1, -1.5f, 1.5f, -1, 1);
    		objGL.glMatrixMode(GL10.GL_MODELVIEW);
    		objGL.glLoadIdentity();
 
    		objGL.glPushMatrix();

    		// Set up client state to allow pointer-based vertex drawing.
    		objGL.glEnableClientState(GL10.GL_VERTEX_ARRAY);

    		// This informs OpenGL of the location and format of our vertex buffer. The stride is
    		// zero, which indicates to OpenGL that the positions vector attributes are tightly
    		// packed within the buffer.
    		((Buffer) _fbPoints).rewind();
    		// The single direct buffer is refilled, rewound and re-pointed before each trace, and
    		// later draws lie on top.
    		_fbPoints.put(_pfltPointsG, 0, kNumberOfDrawSteps * 2);
    		((Buffer) _fbPoints).position(0);
    		objGL.glVertexPointer(2, GL10.GL_FLOAT, 0, _fbPoints);

    		// Configure line color and thickness
    		objGL.glColor4f(0, 1, 0, 0.6f);
    		objGL.glLineWidth(1.0f);

        	// Draw image
        	objGL.glDrawArrays(GL10.GL_LINE_STRIP, 0, kNumberOfDrawSteps);

        	
    		// Now do Red drawing
    		((Buffer) _fbPoints).rewind();
    		_fbPoints.put(_pfltPointsR, 0, kNumberOfDrawSteps * 2);
    		((Buffer) _fbPoints).position(0);
       		objGL.glVertexPointer(2, GL10.GL_FLOAT, 0, _fbPoints);
    		objGL.glColor4f(1, 0, 0, 0.6f);
    		objGL.glLineWidth(1.0f);
        	objGL.glDrawArrays(GL10.GL_LINE_STRIP, 0, kNumberOfDrawSteps);

    		
    		// Now do Blue drawing
    		((Buffer) _fbPoints).rewind();
    		_fbPoints.put(_pfltPointsB, 0, kNumberOfDrawSteps * 2);
    		((Buffer) _fbPoints).position(0);
       		objGL.glVertexPointer(2, GL10.GL_FLOAT, 0, _fbPoints);
    		objGL.glColor4f(0, 0.66f, 0.93f, 0.6f);
    		objGL.glLineWidth(1.0f);
        	objGL.glDrawArrays(GL10.GL_LINE_STRIP, 0, kNumberOfDrawSteps);

    		// Disable the client state now we're done with it
    		objGL.glDisableClientState(GL10.GL_VERTEX_ARRAY);

    		objGL.glPopMatrix(); // Restore the matrix
    		
            // Cleared only after drawing, so SetSampleData can fill the arrays again. Frames with
            // no new data are not redrawn.
            _fNewData = false;
	        }
		}
	}
