/*
 * Receives one appointment when an asynchronous appointment operation finishes.
 */
package com.cybetec.services.data.airdr;

public interface AppointmentCallback {
    void onFinished(Appointment appointment);
}
