/*
 * Preference accessors shared by the toothbrush plug-ins: a start and an end reminder time, each
 * stored as a string, plus an on/off flag per reminder. Times default to null and flags to false.
 * Every subclass reads and writes the same keys, which is how the toggle, time and countdown
 * plug-ins share state.
 */
package com.cybetec.plugin;

public abstract class GMPlugInToothbrush extends GMPlugIn {


	protected void setTBStartTime(String pref) {
		getPrefs().edit().putString(formatPrefKey("tb_start_time"), pref).commit();
	}

	protected String getTBStartTime() {
		return getPrefs().getString(formatPrefKey("tb_start_time"), null);
	}

	protected void setTBStartEnabled(boolean pref) {
		getPrefs().edit().putBoolean(formatPrefKey("tb_start_enabled"), pref).commit();
	}

	protected boolean isTBStartEnabled() {
		return getPrefs().getBoolean(formatPrefKey("tb_start_enabled"), false);
	}

	protected void setTBEndTime(String pref) {
		getPrefs().edit().putString(formatPrefKey("tb_end_time"), pref).commit();
	}

	protected String getTBEndTime() {
		return getPrefs().getString(formatPrefKey("tb_end_time"), null);
	}

	protected void setTBEndEnabled(boolean pref) {
		getPrefs().edit().putBoolean(formatPrefKey("tb_end_enabled"), pref).commit();
	}

	protected boolean isTBEndEnabled() {
		return getPrefs().getBoolean(formatPrefKey("tb_end_enabled"), false);
	}

	@Override
	protected String formatPrefKey(String key) {
		// Uses this base class's name rather than getClass(), so all subclasses map to one key,
		// e.g. GMPlugInToothbrush_tb_end_time.
		return GMPlugInToothbrush.class.getSimpleName() + "_" + key;
	}

}
