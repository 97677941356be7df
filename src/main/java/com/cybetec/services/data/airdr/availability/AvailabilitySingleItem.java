package com.cybetec.services.data.airdr.availability;

import com.cybetec.services.data.airdr.utils.DayRange;
import com.cybetec.services.data.airdr.utils.Time;
import com.cybetec.services.data.airdr.utils.TimeRange;

/**
 * Item pairing a day range with exactly one time range, the unit that is edited, validated and
 * serialised.
 */
public class AvailabilitySingleItem extends AvailabilityItem {

	TimeRange	timeRange;

	/**
	 * Prepares empty day range and empty time range.
	 * @param parent
	 */
	AvailabilitySingleItem(Availability parent) {
		super(parent);
		init(new DayRange(), new TimeRange());
	}

	/**
	 * Prepares the item with copies of the given day range and time range.
	 *
	 * @param parent
	 * @param dayRange
	 * @param timeRange
	 */
	AvailabilitySingleItem(Availability parent, DayRange dayRange, TimeRange timeRange) {
        super(parent);
		init(dayRange, timeRange);
	}

	/**
	 * common creation steps
	 * @param dayRange
	 * @param timeRange
	 */
	private void init(DayRange dayRange, TimeRange timeRange) {
		// Stores copies so that editing this item leaves the group or caller it came from
		// untouched.
		this.dayRange = new DayRange(dayRange);
		this.timeRange = new TimeRange(timeRange);
		// Registers the item only after its ranges exist, because the data reads them on demand.
		super.init();
	}

	/**
	 * Return the data specific to the tag. For a single item, the day
	 * information is not relevant, we may want to extract the from and
	 * to time information instead.
	 *
	 * @param tag
	 * @return
	 */
	@Override
	String getDataTagValue(int tag)
	{
		// Tag 1 gives the start time and tag 13 the end time; the day range is never exposed
		// through tags.
		switch(tag) {
			case 1:
				return timeRange.from.toString();

			case 13:
				return timeRange.to.toString();
		}

		return null;
	}

	/**
	 * Simply call our parent to remove us from the item list
	 */
	public boolean removeSelf() {
		parent.removeItem(this);
		return true;
	}

	public boolean containsDay(int day) {
		return dayRange.containsDay(day);
	}

	public boolean toggleDay(int nDay) {
		return dayRange.toggleDay(nDay);
	}

	public Time getStartTime() {
		return timeRange.from;
	}

	public Time getEndTime() {
		return timeRange.to;
	}

	/**
	 * Check that expected values (day and time ranges) are valid
	 * @return
	 */
	boolean isValid() {
		// An item with no days passes whatever its time range holds.
		return (dayRange.isEmpty() || timeRange.isValid());
	}

	boolean intersect(AvailabilitySingleItem item) {
		// Both the days and the times must overlap for two items to conflict.
		return (dayRange.intersect(item.dayRange) && timeRange.intersect(item.timeRange));
	}
}
