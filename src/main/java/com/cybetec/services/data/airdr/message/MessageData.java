/*
 * Builds one message record from a JSON object, keeping its appointment id, text, error text and
 * formatted time, and answers numeric tag lookups from them. Doctor and patient names are not
 * stored; on each request they are looked up from the appointment held by the air doctor manager.
 */
package com.cybetec.services.data.airdr.message;

import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.Date;

import org.json.JSONObject;

public class MessageData extends ExternalData {
    public final int appointmentId;
    private final String message;
    private final String errorMessage;
    private final String timeString;

    public MessageData(String messageId, JSONObject json) {
        super(messageId);
        // A missing appointmentId becomes 0, and a missing timestamp becomes 0, which is still
        // formatted as time zero rather than left empty.
        appointmentId = json.optInt("appointmentId", 0);
        long timestamp = json.optLong("timestamp", 0);
        timeString = DeviceUtils.sDateTimeFormat.format(new Date(timestamp));
        message = ParseUtils.optString(json, "message");
        errorMessage = ParseUtils.optString(json, "errorMessage");
    }

    @Override
    public String getExternalTagData(int key) {
        // Any key other than 1, 10, 8, 19 or 20 falls through and returns null.
        switch (key) {
            case 1: // patient name
                return getPatientName();
            case 10: // doctor name
                return getDoctorName();
            case 8: // date
                return timeString;
            case 19:
                return message;
            case 20:
                return errorMessage;
        }
        return null;
    }

    private String getDoctorName() {
        // 10 = air doctor manager
        AirDoctorManager manager = (AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
        // Returns null when the manager has no appointment for the article id derived from this
        // appointmentId, for example when the id defaulted to 0 and nothing matches.
        Appointment appointment = manager.getAppointment(Appointment.getArticleId(appointmentId));
        return appointment != null ? appointment.getDoctorName() : null;
    }

    private String getPatientName() {
        AirDoctorManager manager = (AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
        Appointment appointment = manager.getAppointment(Appointment.getArticleId(appointmentId));
        return appointment != null ? appointment.getPatientName() : null;
    }
}
