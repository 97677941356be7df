/*
 * Holds one insurance record read from a JSON object, with its policy dates parsed using
 * AirDrConstants.DATE_FORMAT. isActive tests a date against a window that reaches one day past
 * each policy date, and fullName joins the holder's first and last names with a space.
 */
package com.cybetec.services.data.airdr;

import com.cybetec.util.device.DateUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.Date;

import org.json.JSONObject;

public class Insurance{

	/**
	 * 86,400,000 ms, a fixed 24 hours with no calendar or time-zone adjustment.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;
	public final String id;
	public final int company;
	public final String policyNumber;
	public final String firstName;
	public final String lastName;
	public final String phoneNumber;
	public final String email;
	public final String gender;
	public final Date startDate;
	public final Date endDate;
	public final Date startInsuranceDate;
	public final Date endInsuranceDate;
	public final boolean headOfHousehold;
	public final int detailsId;
	public final long birthday;

	public Insurance(JSONObject json) {
		// optInt yields 0 when the key is missing or is not a number, and the same holds for
		// company.
		detailsId = json.optInt("insuranceDetailsId");
		id = ParseUtils.optString(json, "id");
		policyNumber = ParseUtils.optString(json, "policyNumber");
		company = json.optInt("insuranceCompany");
		firstName = ParseUtils.optString(json, "firstName");
		lastName = ParseUtils.optString(json, "lastName");
		email = ParseUtils.optString(json, "email");
		gender = ParseUtils.optString(json, "gender");
		String birthdayStr = ParseUtils.optString(json, "birthday");
		birthday = DateUtils.parseDateMillis(
				AirDrConstants.DATE_FORMAT, birthdayStr);
		phoneNumber = ParseUtils.optString(json, "phoneNumber");
		headOfHousehold = json.optBoolean("headOfHousehold");
		String startDateStr = ParseUtils.optString(json, "startDate");
		startDate = DateUtils.parseDate(AirDrConstants.DATE_FORMAT,
				startDateStr);
		// Opening the window one day before startDate and closing it one day after endDate lets
		// isActive use strict after and before checks. For example, an end date parsed to midnight
		// still counts as active until just before the next midnight.
		startInsuranceDate = startDate != null ? new Date(startDate.getTime()
				- ONE_DAY) : null;
		String endDateStr = ParseUtils.optString(json, "endDate");
		endDate = DateUtils.parseDate(AirDrConstants.DATE_FORMAT, endDateStr);
		endInsuranceDate = endDate != null ? new Date(
				endDate.getTime() + ONE_DAY) : null;
	}

	/**
	 * Returns false when either date failed to parse. A date exactly on a window edge is not
	 * active.
	 */
	public boolean isActive(Date date) {
		return (startInsuranceDate != null) && (endInsuranceDate != null)
				&& date.after(startInsuranceDate)
				&& date.before(endInsuranceDate);
	}

	public String fullName() {
		return firstName + " " + lastName;
	}
}
