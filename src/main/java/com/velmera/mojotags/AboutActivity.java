/*
 * Shows the about screen with the app version and the camera preview size and format. When
 * MainActivityHandler holds a last frame, it rotates a copy of that frame by 90 degrees to use as
 * a hidden background. It also writes the unrotated frame as Decode.jpg under the app's external
 * Images folder. A tap in the top-left corner toggles between the info panel and that image.
 */
package com.velmera.mojotags;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class AboutActivity extends Activity
	{
	private BitmapDrawable _imgLastImg;
	private RelativeLayout _llBG;
	private LinearLayout _llInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// The touch toggle and the image save are set up only when a frame exists; otherwise the
		// screen shows just the text.
		Bitmap bmpNormal = MainActivityHandler._bmpLastImg;
		if (bmpNormal != null) {
			Matrix mtrxRot = new Matrix();
			// A 90-degree turn swaps width and height, so a landscape frame fills the portrait
			// layout.
			mtrxRot.postRotate(90);
			
			Bitmap bmpRotated =
					Bitmap.createBitmap(bmpNormal, 0, 0, 
										bmpNormal.getWidth(), bmpNormal.getHeight(), 
										mtrxRot, true);
			
			_imgLastImg = new BitmapDrawable(getResources(), bmpRotated);
			_llBG = (RelativeLayout) findViewById(R.id.rlAbout);
			_llInfo = (LinearLayout) findViewById(R.id.llInfo);
			_llBG.setOnTouchListener(
										new View.OnTouchListener() {
										    @Override
											public boolean onTouch(View v, MotionEvent event) {
										    	// Only a press inside the 100-by-100 pixel top-left
										    	// area toggles the view. Returning false lets other
										    	// handlers see the touch.
										    	if ((event.getAction() == MotionEvent.ACTION_DOWN) && (event.getX() <= 100) && (event.getY() <= 100))
												{
										    		if (_llInfo.getVisibility() == View.VISIBLE)
													{
										    			_llInfo.setVisibility(View.GONE);
										    			_llBG.setBackground(_imgLastImg);
													}
										    		else
													{
										    			_llBG.setBackground(null);
										    			_llBG.setBackgroundColor(ContextCompat.getColor(AboutActivity.this, R.color.separator_color));
										    			_llInfo.setVisibility(View.VISIBLE);
													}
												}

										    	return(false);
											}
										}
									);
				
			
			File fiAppPath = getExternalFilesDir(null);
			File fiImgPath = new File(fiAppPath, "Images");
			// mkdirs returns false when the folder already exists, so isDirectory is checked too.
			if (fiImgPath.mkdirs() || fiImgPath.isDirectory())
			{
				File fiImage = new File(fiImgPath, "Decode.jpg");

					try {
						FileOutputStream fOut = new FileOutputStream(fiImage);
					 
					    // The frame is saved at JPEG quality 100, the highest setting, and each
					    // run overwrites the same file.
					    bmpNormal.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

					    fOut.close();
						} catch (Throwable t) {}
			}
		}
				
		try {
			PackageInfo objPkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (objPkgInfo != null) {
				TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
				if (txtVersion != null) {
					// lbl_version is a format string, and versionName is filled into it.
					String strLblVersion = getResources().getString(R.string.lbl_version, objPkgInfo.versionName);
					txtVersion.setText(strLblVersion);
					}
				}
			} catch (Throwable t) {}
		
		TextView txtVidRes = (TextView) findViewById(R.id.txtVidRes);
		if (txtVidRes != null) {
			// The values come from CameraPreview's static fields, so they must have been set
			// before this screen opens.
			String strLblVidRes =
						getResources().getString(R.string.lbl_vid_res,
										         CameraPreview._sizPreview.width,
										         CameraPreview._sizPreview.height,
											     CameraPreview._iPrvwFmt);
			txtVidRes.setText(strLblVidRes);
			}
		
		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					}
				}
			);
		}
	}
