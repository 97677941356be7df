/*
 * Stores per-id flags and values in SharedPreferences, under keys that all start with "airdr_".
 * Each write uses commit(), which saves synchronously on the calling thread.
 */
package com.cybetec.services.data.airdr;

import android.content.SharedPreferences;

public class AirDrPreferences {
	
	private static final String PREFIX = "airdr_";
	
	private SharedPreferences prefs;
	
	public AirDrPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public void saveTermsOfUse(String id) {

		String key = PREFIX + id;
		
		prefs.edit().putInt(key, 1).commit();
	}
	
	/**
	 * Only the key's presence counts, so any stored value reads as accepted.
	 */
	public boolean getTermsOfUse(String id) {

		String key = PREFIX + id;
		
		return prefs.contains(key);
		
	}
	
	public void setLastAppointment(String id, int rsId) {

		String key = PREFIX + id + "_last_appointment";
		
		prefs.edit().putInt(key, rsId).commit();
		
	}
	
	/**
	 * Returns 0 when nothing was saved for this id.
	 */
	public int getLastAppointment(String id) {

		String key = PREFIX + id + "_last_appointment";
		
		return prefs.getInt(key, 0);
		
	}
	
	public long getTipLastTime(String id) {
		String key = PREFIX + "tip_" + id;
		return prefs.getLong(key, 0);
	}
	
	public void setTipLastTime(String id, long time) {
		String key = PREFIX + "tip_" + id;
		prefs.edit().putLong(key, time).commit();
	}
	
	/**
	 * This key is not tied to an id, so one flag covers every user.
	 */
	public boolean isInsExpiredShowed(){
		String key = PREFIX + "ins_showed";
		return prefs.getBoolean(key, false);
	}
	
	public void insExpiredShowed(boolean showed){
		String key = PREFIX + "ins_showed";
		prefs.edit().putBoolean(key, showed).commit();
	}
}
