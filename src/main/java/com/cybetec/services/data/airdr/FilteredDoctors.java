/*
 * Filters and ranks a list of doctor Data records, keeping for each doctor only the clinics that
 * pass the current AirDrFilter settings. The constructor wraps each doctor in a DoctorClinics
 * once, keyed by doctor id, then runs filter(), which rebuilds filteredDoctors and
 * filteredClinicsMap from scratch and recounts urgentCounts. Callers read the results through
 * getDoctors and getFirstClinic. Doctors and clinics are ordered by whatever the RADIO_SORT field
 * holds when each sort runs. needUpdate tells a caller whether a new collection name, list or user
 * position calls for a rebuild.
 */
package com.cybetec.services.data.airdr;

import android.location.Location;
import android.text.TextUtils;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.model.data.Currency;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Price;
import com.cybetec.model.data.Template;
import com.cybetec.plugin.GMPlugInAirDoctorCalcData;
import com.cybetec.plugin.GMPlugInRandomLocation;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.filter.AirDrFilter;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.location.LocationService;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilteredDoctors{

	private final Template mTemplate;
	private final String collection;
	private final List<Data> allDoctors;
	private final Map<String, DoctorClinics> allClinicsMap;
	private final List<Data> filteredDoctors;
	private final Map<String, List<Data>> filteredClinicsMap;
	/**
	 * Written by filter(), and read by needUpdate only while byUserLocation is true.
	 */
	private Location userLocation;
	private boolean byUserLocation;
	/**
	 * Set while filter() runs, so a nested call returns at once instead of clearing lists that are
	 * still being filled.
	 */
	private boolean mIsFiltering;
	/**
	 * Number of doctors with at least one clinic marked urgent that got past the clinic-type,
	 * availability, distance and price checks, counted even if no clinic survives the later
	 * visit-time check.
	 */
	public int urgentCounts;

	public FilteredDoctors(Template template, String collection, List<Data> doctors) {
		this.mTemplate = template;
		this.collection = collection;
		this.allDoctors = doctors;
		filteredDoctors = new ArrayList();
		allClinicsMap = new HashMap();
		Iterator iter = allDoctors.iterator();
		while (iter.hasNext()) {
			Data doctor = (Data) iter.next();
			DoctorClinics clinics = new DoctorClinics(doctor);
			// If two doctors share an id, the later one's clinics replace the earlier entry.
			allClinicsMap.put(doctor.id, clinics);
		}
		filteredClinicsMap = new HashMap();
		filter();
	}

	/**
	 * Compares only the collection name, the list size and, when filtering by user location,
	 * whether the current position differs from the stored one. A list of the same size with other
	 * contents counts as unchanged.
	 */
	public boolean needUpdate(String collection, List<Data> list) {
		boolean isLocationChanged = false;
		boolean isSameCollection;
		boolean isSameData;
		if (this.byUserLocation) {
			Location location = LocationService.getCurrentLocation();
			if ((location != null) && !location.equals(this.userLocation)) {
				isLocationChanged = true;
			}
		}

		isSameCollection = TextUtils.equals(collection, this.collection);
		isSameData = list.size() == this.allDoctors.size();
		return !(isSameCollection && isSameData && !isLocationChanged);

	}

	public List<Data> getDoctors() {
		// Returns a new list, so the caller can sort or edit it without touching the filtered
		// results.
		return new ArrayList(this.filteredDoctors);
	}

	/**
	 * Because filter() sorts each clinic list, this is the best clinic for the current sort mode,
	 * or null when the doctor was filtered out.
	 */
	public Data getFirstClinic(String id) {
		List list = (List) this.filteredClinicsMap.get(id);
		if (list != null && list.size() > 0) {
			return (Data) list.get(0);
		}
		return null;
	}

	private void sortClinics(List list) {
		Collections.sort(list, getClinicComparator());
	}

	public void sortDoctors(List<Data> list) {
		Collections.sort(list, getDoctorComparator());
	}

	/**
	 * RADIO_SORT value 0 sorts by rating and 1 by price. Any other value sorts by distance.
	 */
	private Comparator getDoctorComparator() {
		int value = ((FieldRadioButton) FieldManager.getInstance()
				.getField(AirDrConstants.RADIO_SORT)).getSelectedValue();
		if (value == 0) {
			return AirDrUtils.RATING_COMPARATOR;
		}
		if (value == 1) {
			return AirDrUtils.PRICE_COMPARATOR;
		}
		return AirDrUtils.DISTANCE_COMPARATOR;
	}

	/**
	 * Clinics have no rating order, so value 0 falls through to distance like any value other than
	 * 1.
	 */
	private Comparator getClinicComparator() {
		int value = ((FieldRadioButton) FieldManager.getInstance()
				.getField(AirDrConstants.RADIO_SORT)).getSelectedValue();
		if (value == 1) {
			return AirDrUtils.PRICE_COMPARATOR;
		}
		return AirDrUtils.DISTANCE_COMPARATOR;
	}

	public void filter() {
		if (this.mIsFiltering) {
			return;
		}
		this.mIsFiltering = true;
		// The stored results are cleared before the location checks, so an early return leaves
		// both collections empty and urgentCounts at zero.
		this.filteredDoctors.clear();
		this.filteredClinicsMap.clear();
		this.urgentCounts = 0;
		AirDrFilter filter = new AirDrFilter();
		Currency currency = this.mTemplate.getDisplayCurrency();
		// With the location filter on, a selected location is required and the user's position is
		// dropped. Otherwise the current device location is required. Either way, a missing
		// location ends the run with no results.
		if (filter.location.isEnabled()) {
			this.byUserLocation = false;
			this.userLocation = null;
			if (AirDrUtils.getSelectedLocation() == null) {
				this.mIsFiltering = false;
				return;
			}
		} else {
			this.byUserLocation = true;
			this.userLocation = LocationService.getCurrentLocation();
			if (this.userLocation == null) {
				this.mIsFiltering = false;
				return;
			}
		}

		AirDoctorManager airDoctorManager = (AirDoctorManager) ExternalManagers
				.get(ExternalManagers.AIR_DOCTOR);
		GMPlugInRandomLocation randomLocationPlugIn = ExternalManagers
				.getPlugIn(GMPlugInRandomLocation.class);
		// A day of -1 turns the visit-time check off. It is taken from tag 4 of the chosen
		// visit-time entry, and an unparsable value becomes 0.
		int day = -1;
		String filterVisitTimeId = filter.visitTime.getValue();
		Data filterVisitTime = this.mTemplate
				.getDataByBaseId(filterVisitTimeId);
		if (filterVisitTime != null) {
			day = ParseUtils.parseInteger(filterVisitTime.getTagValue(4), 0);
		}

		GMPlugInAirDoctorCalcData calcPlugin = ExternalManagers
				.getPlugIn(GMPlugInAirDoctorCalcData.class);
		Map doctorsByKey = new HashMap();
		Iterator iterator_doctors = allDoctors.iterator();
		while (iterator_doctors.hasNext()) {
			Data doctor = (Data) iterator_doctors.next();
			DoctorClinics doctorClinics = allClinicsMap
					.get(doctor.id);
			List clinicsList = new ArrayList();
			String language = calcPlugin.calcLanguagesCodes(doctor);
			if (!filter.language.getPlugin().pass(language)) {
				continue;
			}
			float rating = calcPlugin.calcRating(doctor);
			// A negative rating skips the rating filter, so the doctor still passes.
			if ((rating >= 0.0F)
					&& !filter.rating.getPlugin().pass(rating)) {
				continue;
			}
			boolean checkUrgent = false;
			Iterator iterator_clinics = doctorClinics.list.iterator();
			while (iterator_clinics.hasNext()) {
				DoctorClinic clinic = (DoctorClinic) iterator_clinics.next();
				if (!clinic.isValid()) {
					continue;
				}
				if (filter.clinic.isEnabled() && clinic.isHomeVisit) {
					continue;
				}
				if (filter.homeVisit.isEnabled() && clinic.isClinic) {
					continue;
				}
				boolean checkToday = airDoctorManager.checkAppointmentDay(clinic.getId(), 0);
				boolean checkTomorrow = airDoctorManager.checkAppointmentDay(clinic.getId(), 1);
				boolean checkTomorrow2 = airDoctorManager.checkAppointmentDay(clinic.getId(), 2);
				// A clinic must have an appointment on day 0, 1 or 2. With the day filter on, at
				// least one selected day must also have one; for example, choosing only tomorrow
				// rejects a clinic open only today.
				if (!checkToday && !checkTomorrow && !checkTomorrow2) {
					continue;
				}
				if (filter.day.isEnabled()) {
					if ((!filter.day.isToday() || !checkToday)
							&& (!filter.day.isTomorrow() || !checkTomorrow)
							&& (!filter.day.isAfterTomorrow() || !checkTomorrow2)) {
						continue;
					}
				}
				float distance = clinic.getDistance();
				// The distance is written onto the clinic data before the distance test, so
				// rejected clinics keep the value too.
				clinic.data.putTagValue(10002,
						String.valueOf(distance));
				if (!filter.distance.getPlugin().pass(distance)) {
					continue;
				}
				Price price = clinic.getPrice();
				float priceValue = price.getRatedValue();
				clinic.data.putTagValue(10001,
						String.valueOf(priceValue));
				// Only clinics priced strictly below the filter value, after conversion to the
				// display currency, are kept: a limit of 100 rejects a price of exactly 100.
				if (filter.price.isEnabled()
						&& (filter.price.getValue() <= price.convertTo(currency))) {
					continue;
				}
				if (clinic.urgent) {
					checkUrgent = true;
				}
				if ((day >= 0)
						&& !airDoctorManager.checkVisitTime(clinic.data, day)) {
					continue;
				}

				// These doctor tags are overwritten for each kept clinic, so they end up holding
				// the values of the last clinic that passed.
				doctor.putTagValue(33,
						clinic.currencyCode);

				String locationStr = randomLocationPlugIn.fixLocation(
						clinic.getId(), clinic.location);
				doctor.putTagValue(30, locationStr);
				doctor.putTagValue(10001,
						String.valueOf(priceValue));
				clinicsList.add(clinic.data);
			}

			if (checkUrgent) {
				this.urgentCounts = (1 + this.urgentCounts);
			}
			if (clinicsList.size() == 0) {
				continue;
			}
			// hasUrgent looks at all of the doctor's clinics, not only the ones kept in
			// clinicsList.
			String urgent = doctorClinics.hasUrgent() ? "1" : null;
			doctor.putTagValue(20, urgent);
			doctor.putTagValue(10002,
					doctor.getTagValue(1002));
			// doctors sharing this key are treated as duplicates
			String doctorKey = doctor.getTagValue(4)
					+ "_" + doctor.getTagValue(19);
			Data tmpDoctor = (Data) doctorsByKey.get(doctorKey);
			if (tmpDoctor != null) {
				// A later doctor with the same key is added only when the comparator ranks it
				// strictly ahead of the stored one; the map then points to the new doctor.
				int value = getDoctorComparator().compare(doctor, tmpDoctor);
				if (value >= 0) {
					continue;
				}
			}

			doctorsByKey.put(doctorKey, doctor);
			this.filteredDoctors.add(doctor);
			this.filteredClinicsMap.put(doctor.id, clinicsList);
			// Sorting after storing the list still works, because the map holds the same list
			// object.
			sortClinics(clinicsList);
		}

		sortDoctors(this.filteredDoctors);
		// drop later doctors whose tag 1021 value repeats, ignoring case
		Set seenValues = new HashSet();
		iterator_doctors = this.filteredDoctors.iterator();
		while (iterator_doctors.hasNext()) {
			Data d = (Data) iterator_doctors.next();
			String emails = d.getTagValue(1021);
			// Doctors with an empty tag 1021 value are never removed. Since the list is already
			// sorted, the first doctor in sort order keeps each value.
			if (!StringUtils.isNotEmpty(emails)) {
				continue;
			}
			emails = emails.toLowerCase();
			if (seenValues.contains(emails)) {
				iterator_doctors.remove();
			}
			seenValues.add(emails);
		}
		this.mIsFiltering = false;
	}
}
