// Stand-in for the share service's link content (com.facebook.share.model).
package com.facebook.share.model;

import android.net.Uri;

/**
 * This stub stores the title, description and image link set on its Builder but can return only
 * the content link.
 */
public final class ShareLinkContent
{
   private final String _strDescription;
   private final String _strTitle;
   private final Uri _uriContent;
   private final Uri _uriImage;

   private ShareLinkContent(Builder objBldr)
   {
      _strDescription = objBldr._strDescription;
      _strTitle = objBldr._strTitle;
      _uriContent = objBldr._uriContent;
      _uriImage = objBldr._uriImage;
   }

   public Uri getContentUrl()
   {
      return _uriContent;
   }

   public static class Builder
   {
      private String _strDescription;
      private String _strTitle;
      private Uri _uriContent;
      private Uri _uriImage;

      public Builder setContentDescription(String strDescription)
      {
         _strDescription = strDescription;
         return this;
      }

      public Builder setContentTitle(String strTitle)
      {
         _strTitle = strTitle;
         return this;
      }

      public Builder setContentUrl(Uri uriContent)
      {
         _uriContent = uriContent;
         return this;
      }

      public Builder setImageUrl(Uri uriImage)
      {
         _uriImage = uriImage;
         return this;
      }

      public ShareLinkContent build()
      {
         return new ShareLinkContent(this);
      }
   }
}
