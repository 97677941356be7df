package com.cybetec.services.data.airdr.availability;

import com.cybetec.services.data.airdr.utils.DayRange;
import com.cybetec.services.data.airdr.utils.TimeRanges;

/**
 * Model item, representing each row of the availability token.
 * It is composed by a Day Range part (at left hand side) and
 * a list of time ranges
 *
 */
public class AvailabilityGroupItem extends AvailabilityItem {

	TimeRanges		timeRanges;

	/**
	 * Build a new Model item from a text String representation of
	 * the pair (day range,time ranges).
	 *
	 * @param parent
	 * @param data
	 * @throws Exception
	 */
	public AvailabilityGroupItem(Availability parent, String data) throws Exception {
		super(parent);
		// Text left of '=' is the day range, the right part the time ranges; a missing part gives
		// an empty range, and any part after a second '=' is ignored.
		String[] dataparts = data.split("=");
		if (dataparts.length>=1) {
			dayRange = new DayRange(dataparts[0]);
		}
		else {
			dayRange = new DayRange();
		}
		if (dataparts.length>=2) {
			timeRanges = new TimeRanges(dataparts[1]);
		}
		else {
			timeRanges = new TimeRanges();
		}
		// init() must come after both ranges are set, because it registers the item with the
		// callback.
		init();
	}

	@Override
	String getDataTagValue(int tag) {
		// Tag 1 gives the time ranges and tag 3 the day range; other tags give null.
		switch (tag) {
		case	1:
			return timeRanges.toString();

		case	3:
			return dayRange.toString();
		}
		return null;
	}
}
