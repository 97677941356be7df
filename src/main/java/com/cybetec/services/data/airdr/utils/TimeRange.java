/*
 * Holds a from/to pair of Time values parsed from "H:mm-H:mm" text. contains treats from as
 * inclusive and to as exclusive, and checkValid replaces an end not after the start with 23:59.
 */
package com.cybetec.services.data.airdr.utils;

public class TimeRange {

	public Time from;
	public Time to;

	public TimeRange() {
		from = new Time();
		to = new Time();
	}

	public TimeRange(String s) {
		String[] p = s.split("-");
		from = new Time(p[0]);
		to = new Time(p[1]);
	}

	public TimeRange(TimeRange r) {
		from = new Time(r.from);
		to = new Time(r.to);
	}

	/**
	 * Keeps the given Time objects rather than copies, unlike the copy constructor, so later
	 * changes to them show through.
	 */
	public TimeRange(Time t0, Time t1) {
		from = t0;
		to = t1;
	}

	String toToken() {
		return from.toToken() + "-" + to.toToken();
	}

	@Override
	public String toString() {
		return from + " - " + to;
	}

	public boolean intersect(TimeRange r) {
		if (from.before(r.from) && !to.after(r.from)) {
			return false;
		} else if (!from.before(r.to) && to.after(r.to)) {
			return false;
		}
		return true;
	}

	public boolean isValid() {
		return to.after(from);
	}

	public void checkValid() {
		if (!isValid()) {
			to = new Time(23, 59);
		}
	}

	public boolean contains(Time time) {
		return !time.before(from) && time.before(to);
	}

}
