package com.cybetec.services.data.airdr.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The time ranges of one availability row, kept in order of their start time. They read from and
 * print to tokens like "9:00-13:00,16:00-19:00".
 */
public class TimeRanges {

	private List<TimeRange> list = new ArrayList<TimeRange>();

	public TimeRanges() {
	}

	/**
	 * Parts are separated by ','; blank parts are skipped, and a part without '-' throws.
	 */
	public TimeRanges(String s) {
		for (String part : s.split(",")) {
			part = part.trim();
			if (part.length() > 0) {
				addTimeRange(new TimeRange(part));
			}
		}
	}

	/**
	 * Inserts the range after every range that does not start later, so "16:00-19:00" added before
	 * "9:00-13:00" still prints second.
	 */
	public void addTimeRange(TimeRange range) {
		int i = 0;
		while (i < list.size() && !range.from.before(list.get(i).from)) {
			i++;
		}
		list.add(i, range);
	}

	public List<TimeRange> getList() {
		return list;
	}

	public String toToken() {
		StringBuilder sb = new StringBuilder();
		for (TimeRange range : list) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(range.toToken());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (TimeRange range : list) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(range);
		}
		return sb.toString();
	}

}
