/*
 * Supplies appointment list data and per-appointment tag values, and forwards app open, app close
 * and portal login changes to the AirDoctorManager. getArticles serves the extras of the
 * appointment whose id equals the shelf article id, and remembers that appointment in
 * mLastAppointment. Otherwise it serves the manager's list for the appointment type parsed from
 * the plug-in parameter. addExtra and removeExtra, called by the action plug-in, edit the
 * remembered appointment's extras and refresh the page, so they depend on getArticles having
 * loaded an appointment first.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.ArticleModel;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInAirDoctorAppointmentsList extends GMPlugIn {

    /**
     * Set only when getArticles is given an appointment's shelf, and replaced by the next such
     * call.
     */
    private Appointment mLastAppointment;


    @Override
    public GetArticlesResult getArticles(Article shelfArticle) {
        GetArticlesResult result = new GetArticlesResult();
        AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);

        Appointment appointment = airDoctor.getAppointment(shelfArticle.id);
        if (appointment != null) {
            mLastAppointment = appointment;
            result.datas = appointment.getExtrasList();

        } else {
            ArticleModel model = shelfArticle.m;
            // An unparsable parameter becomes type 0.
            int appointmentsType = ParseUtils.parseInteger(model.plugInParameter, 0);
            result.datas = airDoctor.getAppointmentList(appointmentsType);
        }
        return result;
    }

    @Override
    public String getValue(Data data, int tag) {

        switch (tag) {
            case 26:
                String text = getAppointmentDataTagValue(data.id, tag);
                // Tag 26 falls back to "14" when there is no appointment or it has no value. The
                // other listed tags pass through as they are, and any unlisted tag gives null.
                if (text == null)
                    return "14";
                return text;

            case 1009:
            case 1003:
            case 1015:
            case 17:
            case 33:
            case 1027:
                return getAppointmentDataTagValue(data.id, tag);
        }

        return null;
    }

    private String getAppointmentDataTagValue(String dataId, int tag) {
        AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        Appointment appointment = airDoctor.getAppointment(dataId);

        // Returns null when the data id matches no appointment.
        return appointment != null ? appointment.getDataTagValue(tag) : null;
    }

    @Override
    public boolean isButtonFocused(String articleId, String plugInParameter) {
        int appointmentsType = ParseUtils.parseInteger(plugInParameter, 0);
        AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        // Uses the same type parsing as getArticles, so focus and showActionButton both follow
        // whether that type has appointments.
        return airDoctor.hasAppointments(appointmentsType);
    }

    @Override
    public CheckButtonResult showActionButton(String articleId, String plugInParameter) {
        CheckButtonResult result;
        int appointmentsType = ParseUtils.parseInteger(plugInParameter, 0);
        AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);

        result = new GMPlugIn.CheckButtonResult(airDoctor.hasAppointments(appointmentsType));
        return result;
    }

    @Override
    public void onApplicationOpen(boolean wasClosed, String source) {
        AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        airDoctor.onApplicationOpen(wasClosed, source);
    }

    @Override
    public void onApplicationClose() {
        AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        airDoctor.onApplicationClose();
    }

    @Override
    public void onPortalLoginChange() {
        AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        airDoctor.onPortalLoginChange();
    }

    void addExtra() {
        mLastAppointment.getLocalExtras().add();
        getUI().refreshOpenedPage();
    }

    void removeExtra(String id) {
        mLastAppointment.getLocalExtras().remove(id);
        getUI().refreshOpenedPage();
    }

}
