/*
 * Holds a beacon's code, icon URL and message.
 */
package com.velmera.mojotags;

public class BeaconInfo {
	
	public String _strCode;
	public String _strIconURL;
	public String _strMessage;
	
	public BeaconInfo(String strCode, String strIconURL, String strMessage) {
		_strCode = strCode;
		_strIconURL = strIconURL;
		_strMessage = strMessage;
		}

	}
