/*
 * Binds the settable-time logic to the end-time preference and end flag, using alarm id 2, with
 * defaults taken from the !Evening article.
 */
package com.cybetec.plugin;

public class GMPlugInToothbrushEndTime extends GMPlugInToothbrushSetTime {

	@Override
	protected String getPrefTime() {
		return getTBEndTime();
	}

	@Override
	protected void setPrefTime(String pref) {
		setTBEndTime(pref);
	}

	@Override
	protected boolean isNotifyEnabled() {
		return isTBEndEnabled();
	}

	@Override
	protected int getAlarmId() {
		return 2;
	}

	@Override
	protected String getDefArticle() {
		return "!Evening";
	}
	
	

}
