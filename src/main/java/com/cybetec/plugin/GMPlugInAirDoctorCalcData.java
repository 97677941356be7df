/*
 * Computes derived display values for doctor and clinic records and returns them as strings,
 * chosen by numeric tag id in getValue. Flag-like tags return "1" for true and null for false. A
 * record with no parent is treated as a doctor, and any other record as a clinic or row beneath
 * one. Ratings average child reviews and map onto a star template list, while the price and clinic
 * checks pick a clinic through fallback chains. Several checks read the shared AirDoctorManager's
 * active tab, user type, selected clinic and appointments, so their results follow the current app
 * state; unhandled ids go to the base plugin.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.services.data.airdr.DoctorClinic;
import com.cybetec.services.data.airdr.DoctorClinics;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.List;

public class GMPlugInAirDoctorCalcData extends GMPlugIn {

    /**
     * Clinics and reviews sit under a parent, so a null parentId is the only doctor test used in
     * this class.
     */
    private static boolean checkDoctor(Data data) {
        return data.parentId == null; // for doctors because they don't have parent
    }

    @Override
    public boolean isDataPlugin() {
        return false;
    }

    @Override
    public GetArticlesResult getArticles(Article article) {
        return null;
    }

    /**
     * Tags 1000 and 1001 share one calculation, which then reads that same tag id from the
     * matching star row.
     */
    @Override
    public String getValue(Data data, int id) {
        switch (id) {
            case 1000:
            case 1001:
                return calcRatingData(data, id);
            case 1002:
                return calcDistance(data);
            case 21:
                return calcSalePrice(data);
            case 1018:
                return calcCategory(data);
            case 1013:
                return calcLanguages(data);
            case 1004:
                return calcClinics(data);
            case 15:
                return calcReviewsCount(data);
            case 1020:
                return calcGender(data);
            case 1011:
                return calcCheckClinic(data);

            case 1024:
                return calcCheckEmergency() ? "1" : null;
            case 1028:
                return calcCheckDentist(data) ? "1" : null;

            case 1014:
                return calcCheckDoctor();
            case 1016:
                return calcCheckAggregator();
        }
        return super.getValue(data, id);
    }

    /**
     * For a doctor, averages tag 8 of each child in the "r" collection, giving -1 when there is no
     * such child; for other records, parses tag 8 of the record itself with -1 as the fallback.
     * Example: reviews rated 4 and 5 give 4.5.
     */
    public float calcRating(Data data) {
        float rating;
        if (checkDoctor(data)) {
            int count = 0;
            float sum = 0;
            List<Data> reviews = mTemplate.getChildArticles(data.id);
            for (Data review : reviews) {
                // Children outside the review collection are skipped so they don't count toward
                // the average.
                if (!review.collections.contains("r")) {
                    continue;
                }
                int reviewRating = ParseUtils.parseInteger(review.getTagValue(8), -1);
                sum += reviewRating;
                count++;
            }
            rating = count > 0 ? sum / count : -1;
        } else {
            rating = ParseUtils.parseInteger(data.getTagValue(8), -1);
        }
        return rating;
    }

    /**
     * The star row is picked by position among the children of "!RatingStars", so that list's
     * order must follow the index scheme of convertRatingToIndex.
     */
    private String calcRatingData(Data data, int tagId) {
        float rating = calcRating(data);
        int index = convertRatingToIndex(rating);
        List<Data> list = mTemplate.getChildArticles(mTemplate.getArticleIdByBaseId("!RatingStars"));
        Data data1 = list.get(index);
        return data1 != null ? data1.getTagValue(tagId, false) : null;
    }

    /**
     * Scales a 0 to 5 rating to 0 to 100 and buckets it in half-star steps offset by one, keeping
     * index 0 for a negative rating. Example: 3.6 gives 72, 7.2 rounds to 7, index 8; -1 gives 0;
     * 0 gives 1; 5 and anything above give 11.
     */
    private static int convertRatingToIndex(float rating) {
        int result = 0;
        float r = rating * 20f;
        if (r < 0) {
            result = 0;
        } else if (r <= 100) {
            result = Math.round(r / 10f) + 1;
        } else {
            result = 11;
        }
        return result;
    }

    /**
     * Returns null rather than "0" when a doctor has no reviews, so the tag reads as absent;
     * non-doctors always get null.
     */
    private String calcReviewsCount(Data data) {
        if (checkDoctor(data)) {
            List<Data> list = mTemplate.getChildArticles("r", data.id);
            int count = list.size();
            if (count > 0) {
                return String.valueOf(count);
            }
        }
        return null;
    }

    /**
     * Tag 10 holds the raw language codes, which the languages plugin turns into display text.
     */
    private String calcLanguages(Data data) {
        if (checkDoctor(data)) {
            String codeList = calcLanguagesCodes(data);
            GMPlugInAirDoctorLanguages languages = getPlugIn(GMPlugInAirDoctorLanguages.class);
            return languages.formatCodes(codeList);
        }
        return null;
    }

    public String calcLanguagesCodes(Data data) {
        return data.getTagValue(10);
    }

    /**
     * The three flags are filled in by DoctorClinics from the doctor's record and then formatted
     * into one title string.
     */
    private String calcClinics(Data data) {
        if (checkDoctor(data)) {
            DoctorClinics clinics = new DoctorClinics(data);
            boolean[] types = new boolean[3];
            clinics.getTypes(types);
            return AirDrUtils.formatClinicsTitle(types);
        }
        return null;
    }

    /**
     * Tag 1017 is lowercased before lookup, so the manager's category mapping sees a single case.
     */
    private String calcCategory(Data data) {
        if (checkDoctor(data)) {
            String specialization = data.getTagValue(1017);
            if (specialization != null) {
                specialization = specialization.toLowerCase();
                AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
                return manager.getDoctorCategory(specialization);
            }
        }
        return null;
    }

    /**
     * A doctor's distance comes from its whole clinic set; any other record is read as a single
     * clinic.
     */
    private String calcDistance(Data data) {
        if (checkDoctor(data)) {
            DoctorClinics doctorClinics = new DoctorClinics(data);
            return String.valueOf(doctorClinics.getDistance());
        } else {
            DoctorClinic clinic = new DoctorClinic(data);
            return String.valueOf(clinic.getDistance());
        }
    }

    /**
     * Picks the clinic whose price is shown. When the wizard page is in the stack, it uses the
     * manager's selected clinic; otherwise it uses the first clinic in the current filtered doctor
     * list. Emergency pricing applies only in the wizard with tab 2 active.
     */
    private String calcSalePrice(Data data) {
        if (checkDoctor(data)) {
            boolean isEmergency = false;
            DoctorClinic doctorClinic;
            Data clinic;
            if (getPageStack().isPagePresented(AirDrConstants.PAGE_WIZARD)) {
                AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
                String clinicId = manager.getSelectedClinic();
                clinic = mTemplate.getData(clinicId);
                isEmergency = manager.getActiveTab() == 2;
            } else {
                GMPlugInAirDoctorDoctors plugInAirDoctorDoctors = getPlugIn(GMPlugInAirDoctorDoctors.class);
                clinic = plugInAirDoctorDoctors.getFirstClinic(data.id);
            }

            // The wizard or the filtered list may yield no clinic, for example before the doctor
            // list is built, so the clinic from getLowestClinic is used instead.
            if (clinic != null) {
                doctorClinic = new DoctorClinic(clinic);
            } else {
                DoctorClinics clinics = new DoctorClinics(data);
                doctorClinic = clinics.getLowestClinic();
            }

            if (doctorClinic != null) {
                return doctorClinic.getPriceStr(isEmergency);
            }
        }
        return null;
    }

    /**
     * Only an explicit "F" in tag 1, in any letter case, clears the flag; a missing tag also
     * yields "1".
     */
    private String calcGender(Data data) {
        String gender = data.getTagValue(1);
        return "F".equalsIgnoreCase(gender) ? null : "1";
    }

    /**
     * Any non-zero user type sets this flag, while calcCheckAggregator needs exactly type 2, so
     * type 2 passes both checks.
     */
    private String calcCheckDoctor() {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        return manager.getUserType() != 0 ? "1" : null;
    }

    private String calcCheckAggregator() {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        return manager.getUserType() == 2 ? "1" : null;
    }

    /**
     * Tries clinic sources in order until one is found: the wizard's selected clinic, the clinic
     * of this record's appointment, the first clinic in the filtered doctor list, and finally the
     * record itself.
     */
    private String calcCheckClinic(Data data) {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        Data clinic = null;
        if (getPageStack().isPagePresented(AirDrConstants.PAGE_WIZARD)) {
            String clinicId = manager.getSelectedClinic();
            clinic = mTemplate.getData(clinicId);
        }
        if (clinic == null) {
            Appointment appointment = manager.getAppointment(data.id);
            if (appointment != null) {
                clinic = appointment.getClinicData();
            }
        }
        if (clinic == null) {
            GMPlugInAirDoctorDoctors plugInAirDoctorDoctors = getPlugIn(GMPlugInAirDoctorDoctors.class);
            clinic = plugInAirDoctorDoctors.getFirstClinic(data.id);
        }
        if (clinic == null) {
            clinic = data;
        }
        return AirDrUtils.isClinic(clinic) ? "1" : null;
    }

    /**
     * Tab 2 is the same tab that switches calcSalePrice to emergency pricing.
     */
    private boolean calcCheckEmergency() {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        return manager.getActiveTab() == 2;
    }

    /**
     * The record counts as dental if it or its parent is in the "dent" collection, or failing
     * both, if its appointment says so; each later step runs only when the earlier ones found
     * nothing.
     */
    private boolean calcCheckDentist(Data data) {
        boolean result = data.belongsToCollection("dent");
        if (!result) {
            Data parent = data.getParentData();
            result = parent != null && parent.belongsToCollection("dent");
        }
        if (!result) {
            Appointment appointment = ((AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR)).getAppointment(data.id);
            if (appointment != null) {
                result = appointment.isDentist();
            }
        }
        return result;
    }

}
