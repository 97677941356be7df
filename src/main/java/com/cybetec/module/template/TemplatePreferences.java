/*
 * Wraps one template's common SharedPreferences, storing the portal JSON, user and password as
 * strings under fixed keys. Every setter commits synchronously, so the value is on disk when the
 * call returns. Getters return null for a key that was never set.
 */
package com.cybetec.module.template;

import android.content.SharedPreferences;

public class TemplatePreferences {

	private static final String KEY_PORTAL_JSON = "portal_json";
	private static final String KEY_PORTAL_USER = "portal_user";
	private static final String KEY_PORTAL_PASSWORD = "portal_password";

	private SharedPreferences mPrefs;

	public TemplatePreferences(SharedPreferences prefs) {
		mPrefs = prefs;
	}

	public SharedPreferences getPrefs() {
		// Exposes the raw store for keys that have no typed accessor here.
		return mPrefs;
	}

	public String getPortalJson() {
		return mPrefs.getString(KEY_PORTAL_JSON, null);
	}

	public void setPortalJson(String name) {
		mPrefs.edit().putString(KEY_PORTAL_JSON, name).commit();
	}

	public void removePortalJson() {
		mPrefs.edit().remove(KEY_PORTAL_JSON).commit();
	}

	public void setPortalUser(String user) {
		mPrefs.edit().putString(KEY_PORTAL_USER, user).commit();
	}

	public String getPortalUser() {
		return mPrefs.getString(KEY_PORTAL_USER, null);
	}

	public void setPortalPassword(String password) {
		mPrefs.edit().putString(KEY_PORTAL_PASSWORD, password).commit();
	}

	public String getPortalPassword() {
		return mPrefs.getString(KEY_PORTAL_PASSWORD, null);
	}

}
