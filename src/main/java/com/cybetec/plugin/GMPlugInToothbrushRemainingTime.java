/*
 * Counts down from now to the next enabled reminder time. It refreshes every 5000 ms and reports
 * tag 26 as 1 when any reminder is on, else 2.
 */
package com.cybetec.plugin;

import java.util.Calendar;

public class GMPlugInToothbrushRemainingTime extends GMPlugInToothbrushTime {

	@Override
	protected Time getTime() {
		Time now;
		
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		
		now = new Time(hour, minutes, seconds);

		Time start = new Time(getTBStartTime());
		
		int secondsStart = now.getSecondsTo(start);
		
		Time end = new Time(getTBEndTime());
		
		int secondsEnd = now.getSecondsTo(end);
		
		int time;
		// With neither flag set, the end time is still used. Example: at 20:00:00 with start 7:00
		// and end 21:00 both on, secondsStart is 39599 and secondsEnd 3600, so 1:00:00 is shown.
		if (!isTBStartEnabled()) {
			time = secondsEnd;
		}
		else if (!isTBEndEnabled()) {
			time = secondsStart;
		}
		else {
			time = Math.min(secondsStart, secondsEnd);
		}
		
		return new Time(time);
	}

	@Override
	protected String getExternalTagData(int tagId) {
		if (tagId == 26) {
			boolean enabled = isTBStartEnabled() || isTBEndEnabled();
			return enabled ? "1" : "2";
		}
		return super.getExternalTagData(tagId);
	}

	@Override
	public int getRefreshTime() {
		return 5000;
	}
	
	

}
