/*
 * Groups one instance of each search filter so callers can read a filter by its field, clear all
 * of them in one call, or walk most of them as BaseFilter. Every filter is built along with this
 * object, which is when each filter looks up the field or plug-in it wraps.
 */
package com.cybetec.services.data.airdr.filter;

public class AirDrFilter {
    public final LanguageFilter language = new LanguageFilter();
    public final RatingFilter rating = new RatingFilter();
    public final DistanceFilter distance = new DistanceFilter();
    public final LocationFilter location = new LocationFilter();
    public final ClinicFilter clinic = new ClinicFilter();
    public final HomeVisitFilter homeVisit = new HomeVisitFilter();
    public final VisitTimeFilter visitTime = new VisitTimeFilter();
    public final PriceFilter price = new PriceFilter();
    public final SortFilter sort = new SortFilter();
    public final DayFilter day = new DayFilter();

    public void reset() {
        language.reset();
        rating.reset();
        distance.reset();
        clinic.reset();
        homeVisit.reset();
        visitTime.reset();
        price.reset();
        location.reset();
        sort.reset();
        day.reset();
    }

    /**
     * Lists nine filters in a fixed order; sort is cleared by reset but is not part of this array.
     */
    public BaseFilter[] getAllFilters() {
        return new BaseFilter[]{
                distance,
                language,
                price,
                rating,
                clinic,
                homeVisit,
                visitTime,
                location,
                day,
        };
    }

    /**
     * Resets through a fresh instance, whose filters look up their fields and plug-ins when built.
     */
    public static void resetFilter() {
        new AirDrFilter().reset();
    }
}
