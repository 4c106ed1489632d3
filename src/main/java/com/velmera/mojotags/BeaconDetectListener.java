/*
 * Callbacks for each detected beacon and for the parse result.
 */
package com.velmera.mojotags;

public interface BeaconDetectListener {

	void OnBeaconDetected(BeaconItem objBeaconItem);

	void OnBeaconInfoParsed(boolean fSuccess);

	}
