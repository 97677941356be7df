/*
 * A new Template, registered with ExternalManagers, and a new AirDoctorManager are built for every
 * test. article() adds ExternalData whose tag values come from a map, so each test sets only the
 * tags it needs. Clinics are opened on days written relative to today through day(), and those
 * days are checked by the visit-time filter and the appointment-day check. The remaining tests
 * cover token normalisation by Availability, tab and clinic selection, the static status, type and
 * tip helpers, and matchSelectedInTime on Appointments built from JSON.
 */
package com.cybetec.services.data.airdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.availability.Availability;
import com.cybetec.services.data.airdr.availability.AvailabilityCallback;
import com.cybetec.services.data.airdr.availability.AvailabilityItem;
import com.cybetec.services.data.airdr.utils.Time;
import com.cybetec.util.device.DateUtils;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The clinic-booking rules that need no server: which clinics the visit-time and day filters let
 * through, the booking wizard's tabs, status changes and whether a chosen time matches a request.
 * Times are the real clock, as the code reads it; the availability is built around it.
 */
@RunWith(RobolectricTestRunner.class)
public class AirDoctorManagerTest {

	/**
	 * An availability range covering the whole day, in the token's from-to form.
	 */
	private static final String ALL_DAY = "0:00-23:59";

	private Template mTemplate;
	private AirDoctorManager mManager;

	@Before
	public void setUp() {
		mTemplate = new Template();
		ExternalManagers.updateEditionModel(mTemplate);
		mManager = new AirDoctorManager();
		mManager.setTemplateModel(mTemplate);
	}

	/** An article in collection c (clinic) or h (home visit) under parent, with tag/value pairs. */
	private Data article(String id, String parent, String collection, Object... tags) {
		// tags alternate Integer tag and String value. An odd count overruns the array, and other
		// types fail the casts.
		final Map<Integer, String> values = new HashMap<Integer, String>();
		for (int i = 0; i < tags.length; i += 2) {
			values.put((Integer) tags[i], (String) tags[i + 1]);
		}
		// getExternalTagData answers from the map, so a tag never set returns null.
		Data data = new ExternalData(id) {
			@Override
			protected String getExternalTagData(int tag) {
				return values.get(tag);
			}
		};
		data.parentId = parent;
		if (collection != null) {
			// Doctor articles pass null and belong to no collection.
			data.collections.add(collection);
		}
		// Adding the article to the template lets the manager find it by id.
		mTemplate.addExternalData(data);
		return data;
	}

	/** A priced clinic open as the availability token says. */
	private Data clinic(String id, String availability) {
		// Sets tag 21 to "100" and puts the availability token in tag 1.
		return article(id, null, "c", 21, "100", 1, availability);
	}

	/** The module's day number (Monday 1 .. Sunday 7) of today plus offset days. */
	private static int day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		// Calendar counts Sunday 1 to Saturday 7. Monday (2) gives 7 % 7 + 1 = 1, Sunday (1) gives
		// 6 + 1 = 7, and Saturday (7) gives 12 % 7 + 1 = 6.
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
	}

	@Test
	public void visitTimeFilterChecksUrgentAnytimeAndSlots() {
		Data emergency = article("e", null, "c", 20, "1");
		Data closed = article("x", null, "c", 21, "100");
		// The article with tag 20 passes filter 13 with no availability. The one with only a price
		// passes none of 13, 0 and 2.
		assertTrue(mManager.checkVisitTime(emergency, 13));
		assertFalse(mManager.checkVisitTime(closed, 13));
		assertFalse(mManager.checkVisitTime(closed, 0));
		assertFalse(mManager.checkVisitTime(closed, 2));
		assertTrue("no time chosen", mManager.checkVisitTime(closed, 14));

		Data always = clinic("a", "1-7=" + ALL_DAY);
		assertTrue(mManager.checkVisitTime(always, 13));
		assertTrue(mManager.checkVisitTime(always, 0));
		// Within PARAM_ANYTIME (3 days) but not PARAM_ASAP_TIME (5 hours).
		Data dayAfter = clinic("d2", day(2) + "=" + ALL_DAY);
		assertTrue(mManager.checkVisitTime(dayAfter, 0));
		assertFalse(mManager.checkVisitTime(dayAfter, 13));
		// Four days ahead fails even filter 0.
		assertFalse(mManager.checkVisitTime(clinic("d4", day(4) + "=" + ALL_DAY), 0));

		// Value = range index + 1; index = slot * 3 + day, slots 7-12, 12-17, 17-22, 22-7.
		Data mornings = clinic("m", day(1) + "=7:00-12:00");
		// Value 2 is index 1: slot 0 (7-12), day 1. Value 3 is index 2, day 2. Value 5 is index 4:
		// slot 1 (12-17), day 1. Value 11 is index 10: slot 3 (22-7), day 1.
		assertTrue("tomorrow morning", mManager.checkVisitTime(mornings, 2));
		assertFalse("the day after", mManager.checkVisitTime(mornings, 3));
		assertFalse("tomorrow noon, touching ends", mManager.checkVisitTime(mornings, 5));
		assertFalse("tomorrow night", mManager.checkVisitTime(mornings, 11));
		assertTrue("tomorrow night reaches 7:00 the day after",
				mManager.checkVisitTime(clinic("n", day(2) + "=6:00-8:00"), 11));
	}

	@Test
	public void availabilityTokensKeepRangesInOrder() {
		// The callback ignores added and removed items; only the token output is checked.
		AvailabilityCallback callback = new AvailabilityCallback() {
			@Override
			public void addAvailabilityItem(AvailabilityItem item) {
			}

			@Override
			public void removeAvailabilityItem(AvailabilityItem item) {
			}
		};
		DateUtils.sIs24HourFormat = false; // tokens stay 24-hour
		// The "!" line is dropped and the blank range is skipped, while 9:05 sorts before 16:00.
		// Day 3 gets its own line for its extra 8:00-9:00 range, and days with equal ranges are
		// grouped as 1,2,4,5.
		Availability availability = new Availability("!comment\n1-5=16:00-19:00, ,9:05-13:00\n6,7=12:00-14:00\n3=8:00-9:00",
				callback);
		assertEquals("1,2,4,5=9:05-13:00,16:00-19:00\n3=8:00-9:00,9:05-13:00,16:00-19:00\n6,7=12:00-14:00",
				availability.convertItemsToToken());
		assertEquals("touching ends", "1,2=9:00-12:00\n3=9:00-12:00,12:00-14:00",
				new Availability("1-3=9:00-12:00\n3=12:00-14:00", callback).convertItemsToToken());

		// Overlapping or reversed ranges are not sent.
		assertFalse(mManager.saveChanges(clinic("o", "1-3=9:00-13:00\n3-5=12:00-14:00").id, null));
		assertFalse(mManager.saveChanges(clinic("r", "1=13:00-9:00").id, null));
	}

	@Test
	public void appointmentDayFollowsTheWeekdays() {
		String tomorrow = clinic("t", day(1) + "=" + ALL_DAY).id;
		// A clinic open only on day(1) passes offset 1 alone. A clinic open every day passes 0,
		// and an unknown id fails.
		assertFalse(mManager.checkAppointmentDay(tomorrow, 0));
		assertTrue(mManager.checkAppointmentDay(tomorrow, 1));
		assertFalse(mManager.checkAppointmentDay(tomorrow, 2));
		assertTrue(mManager.checkAppointmentDay(clinic("a", "1-7=" + ALL_DAY).id, 0));
		assertFalse("unknown clinic", mManager.checkAppointmentDay("none", 1));
	}

	@Test
	public void tabFallsBackToOfferedOneAndPicksItsClinic() {
		// Doctor d1 offers only the home visit h1. Doctor d2 offers clinic c2, which also carries
		// tag 20, and the home visit h2, which carries only tag 20.
		article("d1", null, null);
		Data home = article("h1", "d1", "h", 21, "80");
		article("d2", null, null);
		Data clinic = article("c2", "d2", "c", 21, "100", 20, "120");
		Data urgentHome = article("h2", "d2", "h", 20, "150");

		// d1 has no clinic, so the request falls back to the home tab and selects h1. The call
		// returns true because the selection changed.
		assertTrue(mManager.selectTab("d1", AirDrConstants.TAB__CLINIC));
		assertEquals(AirDrConstants.TAB__HOME, mManager.getActiveTab());
		assertEquals(home.id, mManager.getSelectedClinic());
		assertFalse("nothing changed", mManager.selectTab("d1", AirDrConstants.TAB__URGENT));
		assertFalse(mManager.hasTabValue(AirDrConstants.TAB__URGENT));

		assertTrue(mManager.selectTab("d2", AirDrConstants.TAB__URGENT));
		// c2 comes first, as it was added before h2.
		assertEquals("first urgent one", clinic.id, mManager.getSelectedClinic());
		assertTrue(mManager.setUrgentClinic(urgentHome.id));
		assertEquals(urgentHome.id, mManager.getSelectedClinic());
		assertTrue(mManager.isUrgentClinic(urgentHome.id));
		assertTrue(mManager.selectTab("d2", AirDrConstants.TAB__CLINIC));
		assertEquals(clinic.id, mManager.getSelectedClinic());
		assertFalse(mManager.isUrgentClinic(clinic.id));
		mManager.selectTab("d1", AirDrConstants.TAB__HOME);
		mManager.selectTab("d2", AirDrConstants.TAB__URGENT);
		// Going to d1 and back to d2 drops h2 as the urgent choice, so c2 is selected again.
		assertEquals("a new doctor drops the urgent choice", clinic.id, mManager.getSelectedClinic());
	}

	@Test
	public void statusChangesAndRequestTypes() {
		// isAccept holds for 1 to 5 and 1 to 9, not for 1 to 4 or 5 to 9.
		assertTrue(AirDoctorManager.isAccept(1, 5));
		assertTrue(AirDoctorManager.isAccept(1, 9));
		assertFalse(AirDoctorManager.isAccept(1, 4));
		assertFalse(AirDoctorManager.isAccept(5, 9));

		boolean[] ranges = new boolean[AirDrConstants.RANGES_SIZE];
		// With no range set the type is regular. With range 9 set it is out of hours, unless the
		// urgent flag is passed, which gives urgent.
		assertEquals(AirDrConstants.TYPE_REGULAR, AirDoctorManager.getAppointmentType(false, ranges));
		ranges[9] = true;
		assertEquals(AirDrConstants.TYPE_OUT_OF_HOURS, AirDoctorManager.getAppointmentType(false, ranges));
		assertEquals(AirDrConstants.TYPE_URGENT, AirDoctorManager.getAppointmentType(true, ranges));

		long day = 24 * 60 * 60 * 1000L;
		// A first argument of 0 is due at once. Otherwise the tip is due only once a full day has
		// passed: from 86,400,000 it is not due at 172,799,999 and is due at 172,800,000.
		assertTrue(AirDoctorManager.isTipDue(0, 5));
		assertFalse(AirDoctorManager.isTipDue(day, 2 * day - 1));
		assertTrue(AirDoctorManager.isTipDue(day, 2 * day));
	}

	private static Appointment request(int type, String ranges) throws Exception {
		// Builds a request with id 1, status 1, the given type and ranges, and today's date in
		// DATE_FORMAT; true is passed as the constructor's second argument.
		return new Appointment(new JSONObject().put("appointmentId", 1).put("status", 1)
				.put("appointmentType", type).put("ranges", ranges)
				.put("date", AirDrConstants.DATE_FORMAT.format(new Date())), true);
	}

	@Test
	public void selectedTimeMatchesTheRequestedRanges() throws Exception {
		// Asked for tomorrow morning (index 1) only.
		Appointment appointment = request(0, "010000000000");
		// Index 1 of the twelve flags is slot 0 (7-12) on day 1. So 9:30 on day 1 matches, 12:00
		// falls at the slot's end, and day 0 has no requested slot.
		appointment.selectDay(1);
		appointment.selectTime(new Time(9, 30));
		assertTrue(mManager.matchSelectedInTime(appointment));
		appointment.selectTime(new Time(12, 0));
		assertFalse(mManager.matchSelectedInTime(appointment));
		appointment.selectDay(0);
		appointment.selectTime(new Time(9, 30));
		assertFalse(mManager.matchSelectedInTime(appointment));
		appointment.selectTime(null);
		assertFalse("nothing chosen", mManager.matchSelectedInTime(appointment));

		// Urgent: the chosen time must be within PARAM_ASAP_TIME.
		Appointment urgent = request(1, null);
		assertTrue("the next full hour is taken at first", mManager.matchSelectedInTime(urgent));
		urgent.selectDay(2);
		// Day 2 puts the chosen time beyond the five-hour limit.
		assertFalse(mManager.matchSelectedInTime(urgent));
	}
}
