/*
 * Holds the abc and drm strings and note number given to the constructor, read through getters.
 */
package com.teltalin.teltalin;

public class WhiteKeyAbcDrm {
	String abc;
	String drm;
	int note;
	
	WhiteKeyAbcDrm(String _abc, String _drm, int _note)
	{
		abc = _abc;
		drm = _drm;
		note = _note;
	}

	public String getAbc() {
		return abc;
	}

	public String getDrm() {
		return drm;
	}

	public int getNote() {
		return note;
	}
}
