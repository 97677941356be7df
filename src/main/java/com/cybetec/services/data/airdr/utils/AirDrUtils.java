/*
 * Holds static helpers for appointment slots, titles and clinic sorting. Twelve range indexes form
 * a grid of three day offsets from today (0, 1, 2) by four time-of-day constants, with index =
 * timeIndex * 3 + day. A selection is stored as a 12-character token of '0' and '1'. Title lookups
 * read arrays that updateTitlesArrays must set first; before that they return null. Three
 * comparators order Data records by rating, price or distance, and on a tie put clinics first.
 */
package com.cybetec.services.data.airdr.utils;

import com.cybetec.field.FieldManager;
import com.cybetec.model.data.Data;
import com.cybetec.plugin.GMPlugInAirDoctorPushHandler;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.filter.LocationFilter;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.device.LocationUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class AirDrUtils {
	
	/**
	 * Highest rating first, from tag 8 parsed as an integer with -1 as the fallback.
	 */
	public static final Comparator<Data> RATING_COMPARATOR = new ClinicComparator() {
		
		@Override
		protected int compareData(Data dt1, Data dt2) {
			int a = getValue(dt1);
			int b = getValue(dt2);
			return b - a;
		}
		
		private int getValue(Data data) {
			return ParseUtils.parseInteger(data.getTagValue(8), -1);
		}
		
	};

	/**
	 * Ascending price from tag 10001, fallback 0; explicit comparison avoids the truncation an int
	 * cast of a float difference would cause.
	 */
	public static final Comparator<Data> PRICE_COMPARATOR = new ClinicComparator() {
		
		@Override
		protected int compareData(Data dt1, Data dt2) {
			float p1 = getValue(dt1);
			float p2 = getValue(dt2);
			return p1 > p2 ? 1 : (p1 == p2 ? 0 : -1); 
		}
		
		private float getValue(Data data) {
			return ParseUtils.parseFloat(data.getTagValue(10001), 0);
		}
		
	};

	/**
	 * Nearest first by tag 10002, fallback 0, compared the same explicit way as price.
	 */
	public static final Comparator<Data> DISTANCE_COMPARATOR = new ClinicComparator() {
		
		@Override
		protected int compareData(Data dt1, Data dt2) {
			float d1 = getValue(dt1);
			float d2 = getValue(dt2);
			return d1 > d2 ? 1 : (d1 == d2 ? 0 : -1); 
		}
		
		private float getValue(Data data) {
			return ParseUtils.parseFloat(data.getTagValue(10002), 0);
		}
	};
	
	private static String[] sDayOfWeekTitles;
	private static String[] sStatusTitles;
	private static String[] sTimeOfDayTitles;
	private static String[] sDayTitles;
	private static String[] sClinicTitles;
	private static String[] sFilterTitles;

	/**
	 * For example, day 1 at 18:30 has time constant 2, so the index is 2 * 3 + 1 = 7; a day
	 * outside 0..2 gives -1.
	 */
	public static int getRangeIndexByTime(int day, Time time) {
		int timeIndex = getTimeConstByTime(time);
		return getRangeIndexByConst(day, timeIndex);
	}
	
	/**
	 * Tries morning, afternoon and evening in order, with each end exclusive. So 12:00 returns 1,
	 * and 22:00 or any time before 7:00 falls through to the night constant 3.
	 */
	public static int getTimeConstByTime(Time time) {
		TimeRange r = getTimeRangeByConst(0);
		if (r.contains(time)) {
			return 0;
		}
		r = getTimeRangeByConst(1);
		if (r.contains(time)) {
			return 1;
		}
		r = getTimeRangeByConst(2);
		if (r.contains(time)) {
			return 2;
		}
		return 3;
	}
	
	public static void updateTitlesArrays(String[] dayOfWeekTitles, String[] statusTitles, String[] timeTitles, String[] dayTitles, String[] clinicTitles, String[] filterTitles) {
		sDayOfWeekTitles = dayOfWeekTitles;
		sStatusTitles = statusTitles;
		sTimeOfDayTitles = timeTitles;
		sDayTitles = dayTitles;
		sClinicTitles = clinicTitles;
		sFilterTitles = filterTitles;
	}
	
	private static String getArrayValue(String[] array, int index) {
		if (array != null && index >= 0 && index < array.length) {
			return array[index];
		}
		return null;
	}
	
	/**
	 * Day-of-week indexes run 1..7, hence the shift by one; status indexes are shifted the same
	 * way.
	 */
	public static String getDayOfWeekTitle(int index) {
		return getArrayValue(sDayOfWeekTitles, index - 1);
	}

	public static String getClinicsTitle(int index) {
		return getArrayValue(sClinicTitles, index);
	}

	public static String getFilterTitle(int index) {
		return getArrayValue(sFilterTitles, index);
	}

	public static String getTimeOfDayTitle(int index) {
		return getArrayValue(sTimeOfDayTitles, index);
	}

	public static String getStatusTitle(int index) {
		return getArrayValue(sStatusTitles, index - 1);
	}
	
	/**
	 * A titled day can have its date appended. An offset without a title, or titles not yet set,
	 * falls back to the plain date of today plus index days.
	 */
	public static String getDayTitle(int index, boolean withDate) {
		String dayStr = getArrayValue(sDayTitles, index);
		if (dayStr != null) {
			if (withDate) {
				dayStr = String.format("%s, %s", dayStr, getDayDateString(index));
			}
		} else {
			dayStr = getDayDateString(index);
		}
		return dayStr;
	}
	
	private static String getDayDateString(int index) {
		Date date = getDateByOffset(index);
		return DeviceUtils.sDateFormat.format(date); 
	}

	/**
	 * Keeps the current time of day; getDateByDateTime then replaces its hours and minutes with
	 * the given time.
	 */
	public static Date getDateByOffset(int index) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, index);
		return c.getTime();
	}

	public static Date getDateByDateTime(int index, Time time) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, index);
		time.setToCalendar(c);
		return c.getTime();
	}
	
	/**
	 * A null token, or one not exactly 12 characters long, yields all false; otherwise only '1'
	 * sets a slot.
	 */
	public static boolean[] parseRanges(String token) {
		boolean[] res = new boolean[12];
		if (token != null && token.length() == res.length) {
			for (int i=0; i<res.length; i++) {
				res[i] = token.charAt(i) == '1';
			}
		}
		return res;
	}
	
	/**
	 * Inverse of parseRanges; for example, slots 0 and 4 set give 100010000000.
	 */
	public static String convertRangesToToken(boolean[] ranges) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<ranges.length; i++) {
			sb.append(ranges[i] ? 1 : 0);
		}
		return sb.toString();
	}
	
	/**
	 * Calendar numbers Sunday as 1, so Sunday becomes 0 and wraps to 7, while Monday becomes 1.
	 */
	public static int convertCalendarDayOfWeek(int day) {
		return AirDrUtils.checkDayOfWeek(day - 1);
	}

	/**
	 * The command path is the push handler's simple class name followed by dialogType;pos, for
	 * example 2;5.
	 */
	public static String createPushCommandUrl(int dialogType, int pos) {
		String command = GMPlugInAirDoctorPushHandler.class.getSimpleName();
		String params = dialogType + ";" + pos; 
		return Utils.buildUrl("cmd", command + "/" + params);
	}
	
	/**
	 * Indexes 9 to 11 are the night slots (time constant 3).
	 */
	public static boolean isRangeIndexOutOfHours(int index) {
		return index >= 9;
	}
	
	/**
	 * Returns the day of the lowest selected slot, or 0 when none is set; for example, a first
	 * selection at index 4 gives day 1.
	 */
	public static int getDayOffsetFromRanges(boolean[] ranges) {
		int res = 0;
		for (int i=0; i<ranges.length; i++) {
			if (ranges[i]) {
				int day = getDayByRange(i);
				if (day == 1) {
					res = 1;
				} else if (day == 2) {
					res = 2;
				}
				break;
			}
		}
		return res;
	}

	/**
	 * Clinic and home-visit kinds come from the independent 'c' and 'h' collection codes, so a
	 * record may match both or neither.
	 */
	public static boolean isClinic(Data data) {
		return data.collections.contains("c");
	}

	public static boolean isHomeVisit(Data data) {
		return data.collections.contains("h");
	}

	/**
	 * Any non-null tag 20 marks an emergency, even an empty string.
	 */
	public static boolean isEmergency(Data data) {
		return data.getTagValue(20) != null; 
	}

	public static boolean isMale(String code) {
		return "M".equalsIgnoreCase(code);
	}

	/**
	 * Anything but a case-insensitive "M", including null, maps to 1.
	 */
	public static int getGenderValue(String code) {
		return isMale(code) ? 0 : 1;
	}
	
	public static String getSelectedLocation() {
		return FieldManager.getInstance().getCommonMultiField(AirDrConstants.FIELD_LOCATION, 1).getString();
	}

	/**
	 * Unknown coordinates give -1. With the location filter enabled, distance is measured from the
	 * user-selected location; otherwise the one-argument distanceToObject is used.
	 */
	public static float getDistance(String coords) {
		LocationFilter f = new LocationFilter();
		String selectedCoords = f.isEnabled() ? getSelectedLocation() : null;
		if (coords == null) {
			// unknown distance
			return -1;
		} else if (selectedCoords != null) {
			return LocationUtils.distanceToObject(selectedCoords, coords, false);
		} else {
			return LocationUtils.distanceToObject(coords, false);
		}
	}

	/**
	 * Builds 22:00 and 7:00 on the current calendar day and treats after the first or before the
	 * second as night, so the span crosses midnight without date arithmetic.
	 */
	public static boolean isNightHours() {
		Date date = new Date();
		// 22:00
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 22);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		Date from = new Date(c.getTimeInMillis());
		// 7:00
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 7);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		Date to = new Date(c.getTimeInMillis());
		return date.after(from) || date.before(to);
	}

	
	/**
	 * On a tie, a clinic ranks before a non-clinic.
	 */
	private static abstract class ClinicComparator implements Comparator<Data> {

		@Override
		public int compare(Data dt1, Data dt2) {
			// The clinic tiebreak applies only when the subclass order returns 0; two clinics or
			// two non-clinics stay tied.
			int res = compareData(dt1, dt2);
			if (res == 0) {
				// prefer clinic to at patient home
				boolean cl1 = dt1.collections.contains("c");
				boolean cl2 = dt2.collections.contains("c");
				if (cl1 && !cl2) {
					res = -1;
				} else if (cl2 && !cl1) {
					res = 1;
				}
			}
			return res;
		}
		
		protected abstract int compareData(Data dt1, Data dt2);
	};	
	
	private static int getRangeIndexByConst(int day, int timeIndex) {
		return day >= 0 && day < 3 ? (timeIndex * 3 + day) : -1;
	}
	
	/**
	 * A negative index gives a negative remainder and falls through the default label to 2.
	 */
	public static int getDayByRange(int rangeIndex) {
		int day = rangeIndex % 3;
		switch (day) {
		case 0:
			return 0;
		case 1:
			return 1;
		default:
		case 2:
			return 2;
		}
	}
	
	/**
	 * Orders by day first, then time constant; for example, range 6 (day 0, evening) comes before
	 * range 1 (day 1, morning).
	 */
	public static boolean isDayTimeRangeBefore(int range1, int range2) {
		int day1 = getDayByRange(range1);
		int day2 = getDayByRange(range2);
		if (day1 < day2) {
			return true;
		} else if (day1 == day2) {
			int time1 = getTimeByRange(range1);
			int time2 = getTimeByRange(range2);
			return time1 < time2;
		}
		return false;
	}
	
	/**
	 * Indexes 0..8 map to index / 3; anything else, including night indexes 9..11 and negatives,
	 * gives 3.
	 */
	public static int getTimeByRange(int rangeIndex) {
		switch (rangeIndex) {
		default:
			return 3;
		case 0:
		case 1:
		case 2:
			return 0;
		case 3:
		case 4:
		case 5:
			return 1;
		case 6:
		case 7:
		case 8:
			return 2;
		}
	}

	/**
	 * The night range wraps past midnight, and contains is end-exclusive, so it never matches any
	 * time; getTimeConstByTime reaches 3 by elimination instead.
	 */
	public static TimeRange getTimeRangeByConst(int timeConst) {
		String sRange;
		switch (timeConst) {
		case 0: 
			sRange = "7:00-12:00"; 
			break;
		case 1: 
			sRange = "12:00-17:00"; 
			break;
		case 2: 
			sRange = "17:00-22:00"; 
			break;
		default: 
			sRange = "22:00-7:00"; 
			break;
		}
		return new TimeRange(sRange);
	}

	/**
	 * Wraps by one step only: 0 gives 7, 9 gives 2, and any value below 1, such as -3, also gives
	 * 7.
	 */
	public static int checkDayOfWeek(int day) {
		// check range 1..7
		if (day < 1) {
			day = 7;
		} else if (day > 7) {
			day -= 7;
		}
		return day;
	}
	
	/**
	 * Writes one line per day 0..2 that has selected slots. With dayValue 0 the line starts with
	 * the day title; otherwise it starts with the date dayValue + i days from today. A day with
	 * all four slots selected shows only its prefix, and nothing selected returns null.
	 */
	public static String formatAppointmentTime(boolean[] selectedHours, int dayValue) {
		StringBuilder sb = null;
		for (int i=0; i<3; i++) {
			String dayString = getAppointmentDayTimeString(selectedHours, i);
			if (dayString != null) {
				String dayPrefix;
				if (dayValue == 0) {
					dayPrefix = getDayTitle(i, false);
				} else {
					dayPrefix = getDayDateString(i + dayValue);
				}
				if (!dayString.isEmpty()) {
					dayPrefix = String.format("%s: %s", dayPrefix, dayString);
				}
				if (sb == null) {
					sb = new StringBuilder(dayPrefix);
				} else {
					sb.append('\n');
					sb.append(dayPrefix);
				}
			}
		}
		return sb != null ? sb.toString() : null;
	}

	/**
	 * Joins the clinic titles of the selected indexes with " | "; returns null when nothing is
	 * selected.
	 */
	public static String formatClinicsTitle(boolean[] selection) {
		StringBuilder sb = null;
		for (int i=0; i<selection.length; i++) {
			if (selection[i]) {
				String title = getClinicsTitle(i);
				if (sb == null) {
					sb = new StringBuilder(title);
				} else {
					sb.append(" | ");
					sb.append(title);
				}
			}
		}
		return sb != null ? sb.toString() : null;
	}

	/**
	 * Collects the day's selected time titles in slot order; a count of 4 means the whole day and
	 * returns an empty string. list must hold at least 12 entries.
	 */
	private static String getAppointmentDayTimeString(boolean[] list, int day) {
		String res = null;
		int cnt = 0;
		for (int i=0; i<12; i++) {
			if (AirDrUtils.getDayByRange(i) == day && list[i]) {
				cnt++;
				String str = getTimeOfDayTitle(AirDrUtils.getTimeByRange(i));
				if (res == null) {
					res = str;
				} else {
					res = String.format("%s, %s", res, str);
				}
			}
		}
		if (cnt == 4) {
			res = ""; // allways
		}
		return res;
	}

}
