/*
 * Tracks one detected beacon's identity, whether it was displayed or notified, and when it was
 * seen.
 */
package com.velmera.mojotags;

import android.os.SystemClock;

public class BeaconItem {
	
	public String _strUUID;
	public String _strMajorMinor;
	public boolean _fWasDisplayed;
	public boolean _fWasNotified;
	public long _lFirstSeenTick;
	public long _lLastSeenTick;
	
	public BeaconItem() {
		// It was just detected...
		_fWasDisplayed = false;
		_fWasNotified = false;
		_lFirstSeenTick = SystemClock.elapsedRealtime();
		// -1 means no later sighting has been recorded yet.
		_lLastSeenTick = -1;
		}
	}
