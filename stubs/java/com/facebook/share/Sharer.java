// Stand-in for the share service's Sharer (com.facebook.share): its result type.
package com.facebook.share;

public interface Sharer
{
   final class Result
   {
      public Result()
      {
      }
   }
}
