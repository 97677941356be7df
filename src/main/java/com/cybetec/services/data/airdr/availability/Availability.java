package com.cybetec.services.data.airdr.availability;

import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.data.airdr.utils.DayRange;
import com.cybetec.services.data.airdr.utils.Time;
import com.cybetec.services.data.airdr.utils.TimeRange;
import com.cybetec.services.data.airdr.utils.TimeRanges;
import com.cybetec.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the availability token twice: as parsed rows (groups) and as one item per time range
 * (items), which is what editing and re-serialising work on.
 */
public class Availability {

	public List<AvailabilityGroupItem> groups = new ArrayList<AvailabilityGroupItem>();
	public List<AvailabilitySingleItem> items = new ArrayList<AvailabilitySingleItem>();
	AvailabilityCallback	callback;
	private String			token;

	public Availability(String token, AvailabilityCallback callback) {
		this.callback = callback;
		// update() calls destroy() first, so the callback must already be set before this call.
		update(token);
	}

	/**
	 * Update and reload the items with a new availability token
	 * @param token
	 */
	public void update(String token) {
        // disable for the new token
        destroy();
		// set new token
        this.token = token;
        // reload new token
        String[] rows = StringUtils.splitRowsString(token);
    	// A null split result leaves both lists empty after destroy().
    	if (rows != null) {
    		for (String row : rows) {
    			try {
    				// ignore comment rows
    				if ( row.charAt( 0 ) != '!' ) {
	    				AvailabilityGroupItem item = new AvailabilityGroupItem(this, row);
	    				groups.add(item);
    				}
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    			}
        	}
        	// Runs only when the token has rows, rebuilding items from the freshly parsed groups.
        	refreshItems();
    	}
	}

	/**
	 * Refresh (convert) availability items from groups to single items.
	 */
	public boolean refreshItems() {
		// destroy old items availabilities
		for (AvailabilitySingleItem item : items) {
			// Each old item is destroyed before clearing so its external data and presenter are
			// released.
			item.destroy();
		}
		items.clear();
		// create new items
		for (AvailabilityGroupItem item : groups) {
			// distribute time ranges on items
			for (TimeRange range : item.timeRanges.getList()) {
				// One single item per time range; a group with three ranges yields three items
				// sharing the same day range.
				AvailabilitySingleItem newItem = new AvailabilitySingleItem(this, item.dayRange, range);
				items.add(newItem);
			}
		}
		return true;
	}

	/**
	 * Converts all availability items to availability token
	 * @return availability token in String format, or null if the items are not valid
	 */
	public String convertItemsToToken() {
		// Invalid or overlapping items give null rather than a partial token.
		if (!validateItems()) {
			return null;
		}
		List<String> tokenItems = new ArrayList<String>();
		fillTokenItems(tokenItems);
		// join lines
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<tokenItems.size(); i++) {
			// separate lines with a newline
			if ( i>0 ) {
				sb.append("\n");
			}
			sb.append(tokenItems.get(i));
		}
		return sb.toString();
	}

	/**
	 * Fill tokenItems in a compact format, grouping the days that share
	 * the same time ranges into one "days=times" line.
	 * @param tokenItems
	 */
	private void fillTokenItems(List<String> tokenItems) {
		// LinkedHashMap keeps groups in order of their first day, so the output is stable from day
		// 1 to 7.
		Map<String,DayRange> groupMap = new LinkedHashMap<String,DayRange>();
		// get time ranges of each day
		for (int i=1; i<=7; i++) {
			TimeRanges timeRanges = new TimeRanges();
			// check days on loop
			for (AvailabilitySingleItem item : items) {
				if (item.containsDay(i)) {
					timeRanges.addTimeRange(item.timeRange);
				}
			}
			// Days with no ranges are left out of the token entirely.
			if (timeRanges.getList().size() > 0) {
				String timeStr = timeRanges.toToken();
				DayRange dayRange = groupMap.get(timeStr);
				if (dayRange == null) {
					dayRange = new DayRange();
					groupMap.put(timeStr, dayRange);
				}
				dayRange.addDay(i);
			}
		}
		for (Map.Entry<String,DayRange> dItem : groupMap.entrySet()) {
			StringBuilder tokenStr = new StringBuilder();
			tokenStr.append(dItem.getValue().toToken());
			tokenStr.append("=");
			tokenStr.append(dItem.getKey());
			tokenItems.add(tokenStr.toString());
		}
	}

	/**
	 * Check for invalid and intersections among Availability items.
	 * Return true if items do not intersect and are all valid.
	 * @return
	 */
	private boolean validateItems() {
		int n = items.size();
		// check ranges
		for (int i=0; i<n; i++) {
			if (!items.get(i).isValid()) {
				return false;
			}
		}
		// check intersections
		for (int i=0;i<n-1;i++) {
			for (int j=i+1;j<n;j++) {
				if (items.get(i).intersect(items.get(j))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * destroy external data before clean up
	 */
	public void destroy() {
		for (AvailabilityGroupItem item : groups) {
			item.destroy();
		}
		groups.clear();
		for (AvailabilitySingleItem item : items) {
			item.destroy();
		}
		items.clear();
	}

	/**
	 * Remove a certain item from the items list, after destroy the data
	 * @param item
	 */
	void removeItem(AvailabilityItem item) {
		item.destroy();
		items.remove(item);
	}

	/**
	 * Insert a new item in the Availability
	 */
	public boolean addNewItem() {
		AvailabilitySingleItem newItem = new AvailabilitySingleItem(this);
		items.add(newItem);
		return true;
	}

	/**
	 * Check if the time range given by a time constant intersects any time
	 * span of the service provider. The constant is converted to an
	 * appropriate time range before the check.
	 * @param day 0 for today, 1 for tomorrow, 2 for the day after tomorrow
	 * @param timeConst time range constant
	 * @return true if an intersection is found, otherwise false
	 */
	public boolean checkAppointmentTime(int day, int timeConst) {
		Calendar calendar = Calendar.getInstance();
		int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// Any day value other than 1 or 2 is treated as today.
		if (day == 1) {
			currentDayOfWeek++;
		}
		else if (day == 2) {
			currentDayOfWeek += 2;
		}
		// The Calendar day, possibly pushed past 7 by the offset above, is mapped into the
		// module's own day numbering.
		currentDayOfWeek = AirDrUtils.convertCalendarDayOfWeek(currentDayOfWeek);
		TimeRange givenTimeSpan = AirDrUtils.getTimeRangeByConst(timeConst);
		// Case 1:	time span doesn't span midnight hour
		if (givenTimeSpan.isValid()) {
			int nHour = calendar.get(Calendar.HOUR_OF_DAY);
			int nMin = calendar.get(Calendar.MINUTE);
			Time currentTime = new Time(nHour, nMin);
			// for today, a time span that has already passed is not checked
			if (day != 0 || !givenTimeSpan.to.before(currentTime)) {
				return checkAppointmentTime(currentDayOfWeek, givenTimeSpan);
			}
		}
		// Case 2:	time span includes midnight hour, so the given time range
		// 			is divided in two parts, one on each day
		else {
			// The span is split at midnight: from its start to 23:59 on the day, and from 00:00 to
			// its end on the next day, wrapped by checkDayOfWeek.
			TimeRange todayTimeRange = new TimeRange(givenTimeSpan);
			todayTimeRange.to = new Time(23,59);
			TimeRange tomorrowTimeRange = new TimeRange(givenTimeSpan);
			tomorrowTimeRange.from = new Time(0,0);
			return checkAppointmentTime(currentDayOfWeek, todayTimeRange)
					|| checkAppointmentTime(AirDrUtils.checkDayOfWeek(currentDayOfWeek + 1), tomorrowTimeRange);
		}
		// Reached only when today's span has already ended.
		return false;
	}
	/**
	 * Check if the given time span intersects any time span of a group
	 * associated to the given day of the week. @see checkAppointmentTime
	 * @param dayOfWeek
	 * @param givenTimeSpan
	 * @return true if an intersection is found, otherwise false
	 */
	private boolean checkAppointmentTime(int dayOfWeek, TimeRange givenTimeSpan) {
		for (AvailabilityGroupItem item : groups) {
			if (item.dayRange.containsDay(dayOfWeek)) {
				for (TimeRange timeSpan : item.timeRanges.getList()) {
					if (timeSpan.intersect(givenTimeSpan)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Check if the given time is contained in a span of the service, taking care
	 * of the day offset (related to the current day).
	 * @param dayOffset
	 * @param time
	 * @return
	 */
	public boolean checkAppointmentTime(int dayOffset, Time time) {
		Calendar calendar = Calendar.getInstance();
		// The offset is added to the Calendar day before conversion, so an offset past the week
		// end relies on the conversion to wrap.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) + dayOffset;
		dayOfWeek = AirDrUtils.convertCalendarDayOfWeek(dayOfWeek);
		for (AvailabilityGroupItem item : groups) {
			if (item.dayRange.containsDay(dayOfWeek)) {
				for (TimeRange timeSpan : item.timeRanges.getList()) {
					if (timeSpan.contains(time)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Check if the service is available at some point between now and the
	 * given offset from now, walking day by day.
	 * @param delta offset from now, divided by 60 before being added to the current minute of the day
	 * @return
	 */
	public boolean checkAppointmentTime(int delta) {
		// Despite its name nHours is delta / 60 and is used as minutes below; a delta under 60
		// gives 0 and returns false at once.
		int nHours = delta / 60;
		Calendar calendar = Calendar.getInstance();
		int nDay = calendar.get(Calendar.DAY_OF_WEEK);
		// Minutes since midnight, e.g. 14:30 gives 870.
		int time = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);
		int newDay = AirDrUtils.convertCalendarDayOfWeek(nDay);
		boolean			result = false;
		while (nHours > 0 && !result) {
			int endTime = time + nHours;
			// check day bounds
			if (endTime > (23*60 + 59)) {
				nHours -= (23*60+59) - time ;
				endTime = (23*60+59);
			}
			else {
				nHours = 0;
			}
			// - check availability on a day
			TimeRange givenTimeSpan = new TimeRange(new Time(time), new Time(endTime));
			result = checkAppointmentTime(newDay, givenTimeSpan);
			// prepare next loop
			newDay++;
			newDay=AirDrUtils.checkDayOfWeek(newDay);
			// Every later day is checked from midnight.
			time=0;
		}
		return result;
	}

	/**
	 * Check if interested day is possible to schedule.
	 * @param day 0 for today, 1 for tomorrow, 2 for the day after tomorrow
	 * @return true if possible, false otherwise
	 */
	public boolean checkAppointmentDay(int day) {
		Calendar calendar = Calendar.getInstance();
		int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// depending on the day passed, add delta to check availability
		if (day == 1) {
			currentDayOfWeek++;
		}
		else if (day == 2) {
			currentDayOfWeek += 2;
		}
		currentDayOfWeek = AirDrUtils.convertCalendarDayOfWeek(currentDayOfWeek);
		int nHour = calendar.get(Calendar.HOUR_OF_DAY);
		int nMin = calendar.get(Calendar.MINUTE);
		Time currentTime = new Time(nHour, nMin);
		for (AvailabilityGroupItem item : groups) {
			if (item.dayRange.containsDay(currentDayOfWeek)) {
				// for today, only spans that have not ended yet count
				if (day==0) {
					for (TimeRange timeSpan : item.timeRanges.getList()) {
						// For today a span counts only while its end is not before the current
						// time.
						if (!timeSpan.to.before(currentTime)) {
							return true;
						}
					}
				}
				else {
					// For a later day any group covering that day is enough.
					return true;
				}
			}
		}
		return false;
	}
}
