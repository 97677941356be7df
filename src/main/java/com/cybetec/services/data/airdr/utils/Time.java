/*
 * Holds an hour and minute with no date, built from "H:mm" text, a minute count or a Calendar, and
 * compares times by total minutes. Formatting goes through toDate, which applies the fields to
 * today's date. A shared device setting picks 24- or 12-hour output.
 */
package com.cybetec.services.data.airdr.utils;

import com.cybetec.util.device.DateUtils;
import com.cybetec.util.parser.ParseUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Time {

	private static final SimpleDateFormat TIME_24_FORMAT = new SimpleDateFormat("H:mm", Locale.getDefault());
	private static final SimpleDateFormat TIME_12_FORMAT = new SimpleDateFormat("h:mm a", Locale.getDefault());
	
	private int hours = 0;
	private int minutes = 0;
	
	public Time() {
	}

	/**
	 * Missing or unparsable parts become 0, so "9" gives 9:00.
	 */
	public Time(String s) {
		String[] p = s.split(":");
		hours = ParseUtils.parseInteger(p[0], 0);
		if (p.length > 1) {
			minutes = ParseUtils.parseInteger(p[1], 0);
		}
	}

	public Time(Time t) {
		hours = t.hours;
		minutes = t.minutes;
	}

	public Time(int h, int m) {
		hours = h;
		minutes = m;
	}
	
	/**
	 * Takes minutes from midnight; for example, 605 gives 10:05.
	 */
	public Time(int value) {
		hours = value / 60;
		minutes = value % 60;
	}
	
	String toToken() {
		return TIME_24_FORMAT.format(toDate());
	}
	
	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}
	
	public void set(int h, int m) {
		hours = h;
		minutes = m;
	}
	
	public void toNow() {
		Calendar c = Calendar.getInstance();
		fromCalendar(c);
	}

	/**
	 * Seconds are cleared, but milliseconds keep the calendar's current value.
	 */
	public void setToCalendar(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, hours);
		c.set(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
	}

	public void fromCalendar(Calendar c) {
		hours = c.get(Calendar.HOUR_OF_DAY);
		minutes = c.get(Calendar.MINUTE);
	}

	public Date toDate() {
		Calendar c = Calendar.getInstance();
		setToCalendar(c);
		return c.getTime();
	}

	int toMinutes() {
		return hours * 60 + minutes;
	}

	@Override
	public String toString() {
		return (DateUtils.sIs24HourFormat ? TIME_24_FORMAT : TIME_12_FORMAT).format(toDate());
	}

	public boolean after(Time t) {
		return toMinutes() > t.toMinutes();
	}

	public boolean before(Time t) {
		return toMinutes() < t.toMinutes();
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections and equals(Object) calls still
	 * compare identity.
	 */
	public boolean equals(Time t) {
		return toMinutes() == t.toMinutes();
	}

}
