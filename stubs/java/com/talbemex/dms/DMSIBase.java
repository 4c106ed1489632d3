// Stand-in for the image reader SDK's base type (com.talbemex.dms): only what the app calls.
package com.talbemex.dms;

/**
 * Base of the reader manager. DMS_PROFILES sets how hard the image readers look at a frame:
 * HIGH tries harder (slower) than LOW.
 */
public class DMSIBase
{
   public enum DMS_PROFILES { LOW, MEDIUM, HIGH }
}
