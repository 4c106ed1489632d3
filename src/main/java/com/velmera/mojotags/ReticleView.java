/*
 * Draws a targeting reticle of four ticks, one centred on each edge, in a color chosen from the
 * focus state that CameraPreview keeps in a static field. The color is read only inside onDraw, so
 * a change in focus shows only when the view is redrawn.
 */
package com.velmera.mojotags;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extension of the View control to display the targeting reticle
 */
public class ReticleView extends View 
{
	//
	// Objects, Variables
	//
    private Paint _objPaint = new Paint();
    /**
     * Color used while CameraPreview._iFocused is anything other than 1; the focused color is used
     * only when it equals 1.
     */
    private int _iFocusingColor;
    private int _iFocusedColor;
	//
	// Constructors
	//
    public ReticleView(Context objCtx, AttributeSet attrs) 
    {
        super(objCtx, attrs);
        _iFocusingColor = 0xffff0000;
        _iFocusedColor = 0xff00ff00;
    }
    //
    // Overrides
    //
    @Override
    public void onDraw(Canvas objCnvs) 
    {
        super.onDraw(objCnvs);
        
        if ((_objPaint != null) && (objCnvs != null))
        {
        	// Draw the reticle in the focus color
        	int iReticleColor = (CameraPreview._iFocused == 1) ? _iFocusedColor : _iFocusingColor; 
        	
        	// Determine the screen sizes and proportional reticle specifics
            int iCX = objCnvs.getWidth(), iCY = objCnvs.getHeight();
            float fltLen; int iWidth; 
            // Tick length and thickness scale with canvas width: above 640 px a tick is 96 long
            // and 4 lines thick, above 320 it is 48 and 3, otherwise 24 and 2.
            if (iCX > 640) {
            	fltLen = 96f;
            	iWidth = 4;
            }
            else if (iCX > 320) {
            	fltLen = 48f; 
            	iWidth = 3;
            }
            else {
            	fltLen = 24f;
            	iWidth = 2;
            }
            // Ticks sit in from the edges by a sixteenth of the shorter side.
            int iInset = ((iCX > iCY) ? iCY : iCX) / 16; 
            int iHMgn = 0, iYMgn = 0; // TODO marginal scaling
            
            float fltX1, fltY1, fltX2, fltY2;
            _objPaint.setColor(iReticleColor);
            // Each pass draws lines one pixel apart around the centre line to build a thick tick;
            // for thickness 4 the offsets are 2, 1, 0 and -1.
            for (int i = 0, iOffset = iWidth / 2; i < iWidth; ++i, --iOffset) {
                // Top and bottom ticks
                fltX1 = iCX / 2 - iOffset;
                fltY1 = iYMgn + iInset;
                fltX2 = fltX1;
                fltY2 = fltY1 + fltLen;
                // For an 800 x 480 canvas the inset is 30 and the top tick spans y 30 to 126; the
                // stride 480 - (60 + 96) = 324 puts the bottom tick at 354 to 450, ending 30 px
                // from the bottom edge.
                int iStride = iCY - (iInset * 2 + (int)fltLen);
                objCnvs.drawLine(fltX1, fltY1, fltX2, fltY2, _objPaint);
                fltY1 += iStride;
                fltY2 = fltY1 + fltLen;
                objCnvs.drawLine(fltX1, fltY1, fltX2, fltY2, _objPaint);

                // Left and right ticks
                fltX1 = iHMgn + iInset;
                fltY1 = iCY / 2 - iOffset;
                fltX2 = fltX1 + fltLen;
                fltY2 = fltY1;
                // Same scheme horizontally: with width 800 the left tick spans x 30 to 126 and the
                // right tick starts 644 further on, at 674.
                iStride = iCX - (iInset * 2 + (int)fltLen);
                objCnvs.drawLine(fltX1, fltY1, fltX2, fltY2, _objPaint);
                fltX1 += iStride;
                fltX2 = fltX1 + fltLen;
                objCnvs.drawLine(fltX1, fltY1, fltX2, fltY2, _objPaint);
            }
       }
    }
}
