/*
 * Binds the settable-time logic to the start-time preference and start flag, using alarm id 1,
 * with defaults taken from the !Morning article.
 */
package com.cybetec.plugin;

public class GMPlugInToothbrushStartTime extends GMPlugInToothbrushSetTime {

	@Override
	protected String getPrefTime() {
		return getTBStartTime();
	}

	@Override
	protected void setPrefTime(String pref) {
		setTBStartTime(pref);
	}

	@Override
	protected boolean isNotifyEnabled() {
		return isTBStartEnabled();
	}

	@Override
	protected int getAlarmId() {
		return 1;
	}

	@Override
	protected String getDefArticle() {
		return "!Morning";
	}
	
	

}
