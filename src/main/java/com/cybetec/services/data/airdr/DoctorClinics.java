/*
 * Collects a doctor's child articles from the data model and keeps at most one valid clinic entry
 * and one valid home-visit entry, in article order. The kept entries feed the urgency check, the
 * type flags, the cheaper-option choice and the nearest-distance lookup.
 */
package com.cybetec.services.data.airdr;

import com.cybetec.model.data.Data;

import java.util.ArrayList;
import java.util.List;

public class DoctorClinics {

    public final Data data;
    public final List<DoctorClinic> list;
    public final DoctorClinic clinic, home;

    public DoctorClinics(Data data) {
        this.data = data;
        list = new ArrayList<>();
        DoctorClinic clinic = null, home = null;
        List<Data> clinics = data.model.getChildArticles(data.id);
        for (Data article : clinics) {
            DoctorClinic physicClinic = new DoctorClinic(article);
            if (physicClinic.isValid()) {
                // A valid article fills the clinic slot when it is a clinic and that slot is
                // empty, otherwise the home slot when it is a home visit and that slot is empty;
                // all others are dropped, so the list holds at most two entries.
                if (physicClinic.isClinic && clinic == null) {
                    clinic = physicClinic;
                    list.add(physicClinic);
                } else if (physicClinic.isHomeVisit && home == null) {
                    home = physicClinic;
                    list.add(physicClinic);
                }
            }
        }
        this.clinic = clinic;
        this.home = home;
    }

    public boolean hasUrgent() {
        for (DoctorClinic clinic : list)
            if (clinic.urgent) return true;
        return false;
    }

    /**
     * The caller's array needs at least three entries.
     */
    public void getTypes(boolean[] types) {
        types[0] = clinic != null;
        types[1] = home != null;
        types[2] = hasUrgent();
    }

    public DoctorClinic getLowestClinic() {
        DoctorClinic lowestClinic;
        if (clinic != null && home != null) {
            // The clinic wins only when strictly cheaper, so equal prices pick home; with neither
            // entry the result is null.
            lowestClinic = (clinic.getPrice().getRatedValue() < home.getPrice().getRatedValue()) ?
                    clinic : home;
        } else if (home != null)
            lowestClinic = home;
        else
            lowestClinic = clinic;
        return lowestClinic;
    }

    public float getDistance() {
        float minDistance = 0;
        for (DoctorClinic item : list) {
            float distance = item.getDistance();
            // Distances of zero or less are skipped and 0 means none found, so 3.2, 0 and 1.5 give
            // 1.5.
            if (distance > 0 && (minDistance == 0 || distance < minDistance))
                minDistance = distance;
        }
        return minDistance;
    }

}
