package com.cybetec.services.data.airdr.availability;

/**
 * Interface defining the calls from the data model back to the controller
 * when availability items are added or removed
 *
 */
public interface AvailabilityCallback {

    /**
     * Called each time an item gets its external data, so the controller can attach a presenter.
     */
    public abstract void addAvailabilityItem(AvailabilityItem item);

    public abstract void removeAvailabilityItem(AvailabilityItem item);
}
