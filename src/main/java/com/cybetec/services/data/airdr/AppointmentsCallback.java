/*
 * Receives the list of appointments when an asynchronous load finishes.
 */
package com.cybetec.services.data.airdr;

import java.util.List;

public interface AppointmentsCallback {
    void onFinished(List<Appointment> appointments);
}
