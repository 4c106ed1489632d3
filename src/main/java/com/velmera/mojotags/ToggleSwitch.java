package com.velmera.mojotags;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ToggleSwitch extends View
  {
    // Constants...
    private static final int    BORDER_WIDTH     = 2;
    private static final int    MARGIN           = 2;


    // Interface for event handler...
    @SuppressWarnings("WeakerAccess")
    public interface ToggleSwitchListener
      { // Calls on toggle...
       public void OnSwitchToggled( boolean fIsOn );
      }


    // Members...
    private ToggleSwitchListener _chkEvtHandler = null;
    private ShapeDrawable        _rrsBGGreen;
    private ShapeDrawable        _rrsBGWhite;
    private ShapeDrawable        _rrsBtnGreen;
    private ShapeDrawable        _rrsBtnWhite;
    /**
     * A new switch starts in the ON state.
     */
    private boolean              _fIsOn         = true;
    private int                  _iCX           = 0;
    private int                  _iCY           = 0;


    @SuppressWarnings("unused")
    public ToggleSwitch( Context context, AttributeSet attrs, int defStyleAttr )
      { // By default, this is a green Toggle Switch in the ON state...
        super( context, attrs, defStyleAttr );
      }


    @SuppressWarnings("unused")
    public ToggleSwitch( Context context )
      {
        this( context, null );
      }


    @SuppressWarnings("unused")
    public ToggleSwitch( Context context, AttributeSet attrs )
      {
        this( context, attrs, 0 );
      }


    @Override
    protected void onDraw( Canvas objCnvs )
      {
        if( _fIsOn )
          { // For ON state, we add the green BG plus a white slider
            // button...
            _rrsBGGreen.draw( objCnvs );
            _rrsBtnGreen.draw( objCnvs );
          }
        else
          { // For OFF state, we show a gray outlined BG with a
            // gray outlined slider button...
            _rrsBGWhite.draw( objCnvs );
            _rrsBtnWhite.draw( objCnvs );
          }
      }


    @Override
    protected void onMeasure( int iWidthMS, int iHeightMS )
      {
        super.onMeasure( iWidthMS, iHeightMS );

        // Clears the lowest bit to round the size down to an even number, for example 101 becomes
        // 100, so every shape is rebuilt from an even size.
        int    iCX   = (MeasureSpec.getSize( iWidthMS )) & 0xFFFFFFFE;
        int    iCY   = (MeasureSpec.getSize( iHeightMS )) & 0xFFFFFFFE;
        int    iRad;
        float  afltOuterRad[];
        float  afltInnerRad[];
        Paint  objPaint;


        // Recalculate and redo the BG shapes
        // on any size change...
        if( (iCX != _iCX) || (iCY != _iCY) )
          {
            _iCX        = iCX;
            _iCY        = iCY;

            // Outer box is the original size with margins around it...
            iCX -= MARGIN * 2;
            iCY -= MARGIN * 2;
            iRad = iCY / 2;

            // Set up background shape paints...
            afltOuterRad = new float[] { iRad, iRad,      // Top left
                                         iRad, iRad,      // Top right
                                         iRad, iRad,      // Bottom right
                                         iRad, iRad       // Bottom left
                                       };
            afltInnerRad = new float[] { iCY, iCY,      // Top left
                                         iCY, iCY,      // Top right
                                         iCY, iCY,      // Bottom right
                                         iCY, iCY       // Bottom left
                                       };

            // The green background...
            _rrsBGGreen = new ShapeDrawable( new RoundRectShape( afltOuterRad, null, null ) );
            objPaint = _rrsBGGreen.getPaint();
            objPaint.setColor( 0xFF00FF00 );                  // 0xAARRGGBB
            objPaint.setStyle( Paint.Style.FILL );
            _rrsBGGreen.setBounds( MARGIN,                    // Left
                                   MARGIN,                    // Top
                                   iCX,                       // Right
                                   iCY );                     // Bottom

            // The white background border...(button always in left)
            _rrsBGWhite = new ShapeDrawable( new RoundRectShape( afltOuterRad, null, null ) );
            objPaint = _rrsBGWhite.getPaint();
            objPaint.setColor( 0xFFC0C0C0 );                 // 0xAARRGGBB
            objPaint.setStyle( Paint.Style.STROKE );
            objPaint.setStrokeWidth( BORDER_WIDTH );
            _rrsBGWhite.setBounds( MARGIN,                    // Left
                                   MARGIN,                    // Top
                                   iCX,                       // Right
                                   iCY );                     // Bottom

            // The slider button when ON...
            _rrsBtnGreen = new ShapeDrawable( new RoundRectShape( afltInnerRad, null, null ) );
            objPaint = _rrsBtnGreen.getPaint();
            objPaint.setColor( 0xFFFFFFFF );                 // 0xAARRGGBB
            objPaint.setStyle( Paint.Style.FILL );
            // The left edge uses the cached full width _iCX, while the right edge uses the reduced
            // iCX, so the button sits at the right-hand end.
            _rrsBtnGreen.setBounds( _iCX - (iCY + MARGIN + 1),  // Left
                                       MARGIN + 2,              // Top
                                       iCX - MARGIN,            // Right
                                       iCY - 3 );               // Bottom

            // The white slider button when OFF...
            _rrsBtnWhite = new ShapeDrawable( new RoundRectShape( afltOuterRad, null, null ) );
            objPaint = _rrsBtnWhite.getPaint();
            objPaint.setColor( 0xFFC0C0C0 );                 // 0xAARRGGBB
            objPaint.setStyle( Paint.Style.STROKE );
            objPaint.setStrokeWidth( BORDER_WIDTH );
            _rrsBtnWhite.setBounds( MARGIN,                   // Left
                                    MARGIN,                   // Top
                                    iCY,                      // Right
                                    iCY );                    // Bottom
          }
      }


    // At this point, we only check for whether the touch was
    // released...
    @Override
    public boolean onTouchEvent( MotionEvent objME )
      {
        // Returning true for every event, including ACTION_DOWN, is what makes the view receive
        // the matching ACTION_UP.
        super.onTouchEvent( objME );

        switch( objME.getAction() )
          {
            case MotionEvent.ACTION_UP:
              // Flip the switch...
              _fIsOn = !_fIsOn;
              invalidate();

              // Forward the event...
              if( _chkEvtHandler != null )
                {
                  // The click sound plays only when a listener is set.
                  playSoundEffect( 0 );
                  _chkEvtHandler.OnSwitchToggled( _fIsOn );
                }
            default:
              // Ignore other touch events for now...
              break;
          }
        return( true );
      }


    //********************************************************************
    // SetOnSwitchToggledListener()
    //********************************************************************
    @SuppressWarnings("unused")
    public void SetOnSwitchToggledListener( ToggleSwitchListener evtHandler )
      { // Just store the event handler...
        _chkEvtHandler = evtHandler;
      }


    // SetState()
    // Change to a new state, if not already in that state...
    @SuppressWarnings("unused")
    public boolean SetState( boolean fIsOn )
      {
        boolean fOldState = _fIsOn;

        if( fIsOn != _fIsOn )
          { // Changing state...
            _fIsOn = fIsOn;
            invalidate();
          }
        return( fOldState );
      }
  }
