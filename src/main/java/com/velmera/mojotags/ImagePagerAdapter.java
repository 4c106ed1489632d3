/*
 * Supplies the pages of an intro slideshow to a ViewPager. On first run it shows the five bundled
 * drawables; otherwise the page count comes from MojoSettings and page n shows IntroPage<n>.png
 * from MainApplication._filImgPath, or launch_screen when that file is missing. Each position's
 * ImageView is created once and kept in _aimgContent, so a destroyed page reuses its view when it
 * comes back.
 */
package com.velmera.mojotags;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

public class ImagePagerAdapter extends PagerAdapter
{
   private Context _objCtx;
   private ImageView[] _aimgContent;
   private boolean _fFirstRun;
   /**
    * This adapter's own page count, fixed when it is created.
    */
   public int _iNumPages;

   public static final int[] _aiImageIDs = new int[]
   {
      R.drawable.howto_image_01,
      R.drawable.howto_image_02,
      R.drawable.howto_image_03,
      R.drawable.howto_image_04,
      R.drawable.howto_image_05
   };

   public ImagePagerAdapter(Context ctx, boolean fFirstRun)
   {
      _objCtx = ctx;
      _fFirstRun = fFirstRun;
      _iNumPages = _fFirstRun ? _aiImageIDs.length : MojoSettings.GetInstance().GetNumIntroPages();
      _aimgContent = new ImageView[_iNumPages];
      return;
   }

   @Override public int getCount()
   {
      return _iNumPages;
   }

   @Override public boolean isViewFromObject(View view, Object object)
   {
      // The page object that instantiateItem returns is the ImageView itself.
      return view == object;
   }

   /**
    * Example: position 0 loads IntroPage1.png. A position at or past _iNumPages returns null and
    * adds nothing, and the image is set again on every call.
    */
   @Override public Object instantiateItem(ViewGroup vwgrp, int iPosition)
   {
      ImageView imgvw;

      if (iPosition >= _iNumPages)
         imgvw = null;
      else
      {
         imgvw = _aimgContent[iPosition];
         if (imgvw == null)
         {
            imgvw = new ImageView(_objCtx);
            imgvw.setScaleType(ImageView.ScaleType.FIT_XY);
            _aimgContent[iPosition] = imgvw;
         }

         File filImg = new File(MainApplication._filImgPath,String.format("IntroPage%d.png",iPosition + 1));
         if (_fFirstRun)
            imgvw.setImageResource(_aiImageIDs[iPosition]);
         else if (filImg.exists())
            imgvw.setImageDrawable(Drawable.createFromPath(filImg.getPath()));
         else
            imgvw.setImageResource(R.drawable.launch_screen);

         vwgrp.addView(imgvw,0);
      }
      return imgvw;
   }

   /**
    * Removes the view from the pager but keeps it in _aimgContent for reuse.
    */
   @Override public void destroyItem(ViewGroup vwgrp, int iPosition, Object object)
   {
      vwgrp.removeView((ImageView)object);
      return;
   }
}
