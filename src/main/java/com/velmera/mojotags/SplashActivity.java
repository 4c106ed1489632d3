package com.velmera.mojotags;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * The page-dot state and both swipe flags are static, so they outlive this activity instance
 * within the process; once the user has swiped, a later SplashActivity will not start the
 * auto-advance timer.
 */
public class SplashActivity extends Activity implements ViewPager.OnPageChangeListener {
    // Constants...
    private static final int    PAGER_TRANSITION_DELAY_MS    = 8000;
    private static final int    PAGER_TRANSITION_DURATION_MS = 600;

    // Members...
    private static       LinearLayout[] _allPageDots   = null;
    private static       int            _iCurrPage     = 0;
    private static       boolean        _fPagerSwiped  = false;
    private static       boolean        _fAutoPageUpd  = false;
    private              String[]       _astrNeededPerm;
    private              Button         _btnSignUp;
    private              FrameLayout    _flPager;
    private              ImageView      _imgLogo1;
    private              RelativeLayout _rlSplash;
    private              ViewPager      _vpImages;
    private              int            _iStartDelay;
    private              Handler        _tmrPager;
    private              Handler        _tmrStartup;
    private              ValueAnimator  _objAnim;
    private              boolean        _fForward;
    private              int            _iOldPosition;
    private              MojoSettings   _objSettings;


    @Override
    public void onCreate( Bundle bdlSavedInst )
      {
        super.onCreate( bdlSavedInst );
        setContentView( R.layout.activity_splash );

        _objSettings = MojoSettings.GetInstance();

        _flPager           = (FrameLayout ) findViewById( R.id.flPager );
        _vpImages          = (ViewPager   ) findViewById( R.id.vpImages );
        _imgLogo1          = (ImageView   ) findViewById( R.id.imgLogo1 );
        _rlSplash          = (RelativeLayout) findViewById( R.id.rlSplash );
        _btnSignUp         = (Button ) findViewById( R.id.btnSignUp );

        _btnSignUp.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View objView )
              {
                if( _objSettings._fFirstRun )
                  { // First-time run...so, we want to show the user
                    // signup page...make sure to ask for all permissions
                    // needed right now...
                    if( (_astrNeededPerm != null) && (_astrNeededPerm.length > 0) )
                      { // Need to prompt for permissions...
                        ActivityCompat.requestPermissions( SplashActivity.this,
                                                           _astrNeededPerm,
                                                           43981 );
                      }
                    else // Permissions all set, go to the profile page...
                      ShowProfileActivity();
                  }
                else // Subsequent runs, just show the main page...
                  ShowMainActivity();
              }
          });

        _objAnim = ValueAnimator.ofInt( 0, 320 );
        _objAnim.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation )
              { // Nothing to do...
              }

            @Override
            public void onAnimationEnd( Animator animation )
              {
                // The fake drag has to end on both finish and cancel; otherwise the ViewPager
                // stays in drag mode and will not settle onto a page.
                _vpImages.endFakeDrag();
              }

            @Override
            public void onAnimationCancel( Animator animation )
              {
                _vpImages.endFakeDrag();
              }

            @Override
            public void onAnimationRepeat( Animator animation )
              { // Nothing to do...
              }
          });
        _objAnim.setDuration( PAGER_TRANSITION_DURATION_MS );
        _objAnim.setInterpolator( new AccelerateInterpolator() );
        _objAnim.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
              {
                int iPosition;
                int iOffset;

                iPosition = (Integer ) animation.getAnimatedValue();
                iOffset = iPosition - _iOldPosition;
                _iOldPosition = iPosition;

                // Drags by the change since the last frame. A negative offset moves toward the
                // next page, so a run from 0 to the pager width advances exactly one page.
                _vpImages.fakeDragBy( (_fForward ? -1 : 1) * iOffset );
              }
          });

        // Determine whether to display the intro images or if we're
        // running already we can immediately skip these and show them
        // the main screen.  Note that if the intro images are shown,
        // then the ViewPager handles changing pages, etc...
        if( _objSettings._fFirstRun )
          ShowIntroduction( true );
        else
          { // Show our splash/logo screen briefly, then move to the main
            // screen...hopefully we won't do it too fast so the user can't
            // see it??
            _iStartDelay = 5;
            _tmrStartup  = new Handler();
            // Polls once a second until MainApplication._fInitDone is set, because the intro
            // decision needs the settings that init provides.
            _tmrStartup.postDelayed( new Runnable() {
                 public void run()
                   {
                     // The pre-decrement runs before the init check, so the retries end after five
                     // ticks, about five seconds. If init is still not done by then, the main
                     // screen is shown without the new-intro check.
                     if( --_iStartDelay > 0 && !MainApplication._fInitDone )
                       // Go back in 1 second...
                       _tmrStartup.postDelayed( this, 1000 );
                     else if( MainApplication._fInitDone &&                            // Init is complete
                              (_objSettings._fNewIntro || _objSettings._fAdsOn) &&     // New intro available or ads on?
                              _objSettings.GetNumIntroPages() > 0                      // At least 1 page???
                            )
                       { // Not first run, but there's a new intro present,
                         // so we need to show it...
                         _objSettings.ClearNewIntro();
                         // The new-intro flag is cleared before the intro is shown, so it is shown
                         // once only.
                         ShowIntroduction( false );
                       }
                     else // If we get here, it's time for the main screen...
                       ShowMainActivity();
                   }
             }, 1000 );
          }

        // To simplify dealing with permissions all at once, build a list
        // of those not granted already...
        ArrayList< String > lstPermissions = new ArrayList< String >();
        String[]            astrPermNeeded = { Manifest.permission.CAMERA,
                                               Manifest.permission.ACCESS_FINE_LOCATION,
                                               Manifest.permission.RECORD_AUDIO,
                                               Manifest.permission.READ_PHONE_STATE,
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE };
        int                 iPermStatus;


        for( String strPermission : astrPermNeeded )
          { // Check each permission we'll need...
            iPermStatus = ContextCompat.checkSelfPermission( MainApplication._objAppCtx,
                                                             strPermission );
            if( iPermStatus != PackageManager.PERMISSION_GRANTED )
              // Not granted, add to our list to prompt call...
              lstPermissions.add( strPermission );
          }
        // The button's click handler reads this array, and clicks arrive only after onCreate
        // returns, so it is always filled by then. An empty array means every permission is
        // already granted.
        _astrNeededPerm = new String[ lstPermissions.size() ];
        lstPermissions.toArray( _astrNeededPerm );
      }


    // The startup poll and the pager timer end with the activity, so neither reaches it once it
    // is gone.
    @Override
    protected void onDestroy()
      {
        super.onDestroy();
        if( _tmrStartup != null )
          _tmrStartup.removeCallbacksAndMessages( null );
        if( _tmrPager != null )
          _tmrPager.removeCallbacksAndMessages( null );
      }


    // Called after calling the requestPermissions() method (which we
    // do when the user clicks Continue regarding signup)...
    @Override
    public void onRequestPermissionsResult( int      iReqCode,
                                            @NonNull String[] astrPerms,
                                            @NonNull int[]    aintResults )
      {
        // The request code and the results are ignored: the profile page opens whether each
        // permission was granted or denied.
        ShowProfileActivity();
      }


    @Override
    public void onPageScrollStateChanged( int iState )
      {
        // Nothing to do...
      }


    @Override
    public void onPageScrolled( int   iPosition,
                                float fOffset,
                                int   iOffsetPixels )
      {
        // Nothing to do...
      }


    @Override
    public void onPageSelected( int iPageNum )
      {
        FrameLayout flDot;


        // Update the displayed indicator...
        if( iPageNum != _iCurrPage && iPageNum < _allPageDots.length )
          {
            flDot = (FrameLayout ) _allPageDots[ _iCurrPage ].findViewById( R.id.flDot );
            flDot.setBackgroundResource( R.drawable.page_dot_inactive );

            _iCurrPage = iPageNum;

            flDot = (FrameLayout ) _allPageDots[ _iCurrPage ].findViewById( R.id.flDot );
            flDot.setBackgroundResource( R.drawable.page_dot_active );

            // Each automatic advance sets the flag for exactly one selection. Any other selection
            // counts as a user swipe.
            if( _fAutoPageUpd == true )
              _fAutoPageUpd = false;
            else // User selected
              _fPagerSwiped = true;

            // Now, make sure the Sign Up button is only made visible
            // on the last page, either on first run or when showing
            // all ads...
            if( _objSettings._fFirstRun )
              { // First-time run...so, we only show the Sign Up button
                // on the last page of the pager...
                if( _iCurrPage == _allPageDots.length - 1 )
                  {
                    _btnSignUp.setVisibility( Button.VISIBLE );
                    // Reaching the last page also stops auto-advance, so the button does not
                    // scroll away.
                    _fPagerSwiped = true;
                  }
                else
                  _btnSignUp.setVisibility( Button.INVISIBLE );
              }
            else if( _objSettings._fShowAllAds && _iCurrPage == _allPageDots.length - 1 )
              { // Not first-time run, but we ARE showing ads, so
                // we show the Continue button on the last pager
                // page...
                _btnSignUp.setVisibility( Button.VISIBLE );
                _fPagerSwiped = true;
              }
          }
      }


    @SuppressLint("InflateParams")
    private void ShowIntroduction( boolean fFirstRun )
      {
        ImagePagerAdapter objAdapter = new ImagePagerAdapter( this, fFirstRun );
        int               iPages     = objAdapter._iNumPages;
        LinearLayout      llPageInd;
        FrameLayout       flDot;
        LayoutInflater    objLI;
        int               iIdx;


        _vpImages.setAdapter( objAdapter );
        _vpImages.addOnPageChangeListener( this );

        // Now, we need to generate a set of dot images in our page indicator
        // LinearLayout, one per page of the pager adapter...
        objLI      = (LayoutInflater ) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        llPageInd  = (LinearLayout ) findViewById( R.id.llPageIndicator );
        // Dots are inflated with no parent and then added to llPageInd. Calling this method twice
        // would append a second set of dots.
        _allPageDots = new LinearLayout[ iPages ];

        // Inflate the page indicator images...
        for( iIdx = 0; iIdx < iPages; iIdx++ )
          _allPageDots[ iIdx ] = (LinearLayout ) objLI.inflate( R.layout.page_indicator,
                                                                null );
        // Initialize the page indicator...
        _iCurrPage = 0;

        for( iIdx = 0; iIdx < iPages; iIdx++ )
          {
            flDot = (FrameLayout ) _allPageDots[ iIdx ].findViewById( R.id.flDot );
            flDot.setBackgroundResource( iIdx == _iCurrPage ? R.drawable.page_dot_active : R.drawable.page_dot_inactive );
            llPageInd.addView( _allPageDots[ iIdx ] );
          }

        // Check to see if they've already swiped somewhere...if not, then
        // start a timer to move through pager images on a periodic basis...
        if( !_fPagerSwiped )
          {
            _tmrPager        = new Handler();
            _tmrPager.postDelayed( new Runnable() {
                 public void run()
                   {
                     int iNewPage;

                     // The timer reposts itself only while no swipe has been recorded. Once
                     // _fPagerSwiped is set, the chain stops for good.
                     if( !_fPagerSwiped )
                       { // Let's advance it programmatically...
                         // Marks the coming page change as automatic, so onPageSelected does not
                         // count it as a user swipe that would stop this timer.
                         _fAutoPageUpd = true;

                         iNewPage = _iCurrPage + 1;
                         // On the last page it jumps back to page 0 instead of fake-dragging,
                         // since there is no next page to drag to.
                         if( iNewPage >= _allPageDots.length )
                           _vpImages.setCurrentItem( 0 );
                         else
                           {
                             // Reset to 0 so the first animation update drags by the distance from
                             // the start rather than from where the previous run ended.
                             _iOldPosition = 0;
                             _fForward     = true;
                             _vpImages.beginFakeDrag();
                             // Replaces the placeholder 0..320 range with the pager's width, so
                             // one run drags exactly one page.
                             _objAnim.setIntValues( 0, _vpImages.getWidth() );
                             _objAnim.start();
                           }
                         // Check again in PAGER_TRANSITION_DELAY_MS milliseconds...
                         _tmrPager.postDelayed( this, PAGER_TRANSITION_DELAY_MS );
                       }
                   }
             }, PAGER_TRANSITION_DELAY_MS );
          }

        // Make sure views are initialized correctly...
        _flPager.setVisibility( FrameLayout.VISIBLE );
        llPageInd.setVisibility( LinearLayout.VISIBLE );
        _rlSplash.setVisibility( RelativeLayout.GONE );

        if( fFirstRun )
          { // Show the logo view..
            _imgLogo1.setVisibility( ImageView.VISIBLE );
          }
        else
          { // Hide the logo...
            _imgLogo1.setVisibility( ImageView.GONE );

            // In this case, the Sign Up button is changed to "Continue"
            // text, and made visible right away unless we're showing
            // all ads...
            _btnSignUp.setText( R.string.Continue );
            // With all ads showing, the Continue button waits for the last page, which
            // onPageSelected handles.
            if( !_objSettings._fShowAllAds )
              // Make the button visible...
              _btnSignUp.setVisibility( Button.VISIBLE );
          }
      }


    // We're past the Introduction section...move them on to the
    // actual product...
    private void ShowMainActivity()
      {
        Intent objIntent = new Intent( getBaseContext(), MainActivity.class );

        // Combined with finish(), this keeps the splash screen out of the back stack, so Back does
        // not return to it.
        objIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity( objIntent );
        finish();
      }


    // User has clicked the Continue button and the permission prompt
    // is done...send them over to the profile page...
    private void ShowProfileActivity()
      {
        Intent objIntent = new Intent( getBaseContext(), ProfileActivity.class );

        objIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP );
        // Tells ProfileActivity it was opened from the splash flow, not from the main screen.
        objIntent.putExtra( "FromMainActivity", false );
        startActivity( objIntent );
        finish();
      }
}
