/*
 * Runs the appointment, login and wizard commands that buttons send as a number in the plug-in
 * parameter. action parses that number, looks up the appointment for the article in the
 * AirDoctorManager and routes to private helpers. Most helpers change the appointment or call the
 * manager, then refresh the opened page. Every status change goes through updateStatus, which
 * closes dialogs, shows a dimmed waiting dialog and refreshes only when the manager reports
 * success. Accepting is a chain: accept checks the appointment and may show a dentist disclaimer,
 * then acceptConfirmed asks for confirmation and chooses status 9 or 5.
 */
package com.cybetec.plugin;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.AppMessage;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.services.data.airdr.Insurance;
import com.cybetec.services.data.airdr.SelectDoctorItem;
import com.cybetec.services.data.airdr.UpdateListener;
import com.cybetec.services.data.airdr.extras.ValidationItem;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.data.airdr.utils.Time;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.dialog.ComboBoxDialog;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DateUtils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Works only through action, since getArticles returns null and isDataPlugin is false, so it
 * supplies no data list of its own.
 */
public class GMPlugInAirDoctorAppointmentAction extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article shelfArticle) {
        return null;
    }

    @Override
    public boolean isDataPlugin() {
        return false;
    }

    @Override
    public void action(final String articleId, String plugInParameter, final int pageId) {
        // An unparsable parameter becomes 0, which matches no case, so nothing happens apart from
        // the appointment lookup.
        int commandCode = ParseUtils.parseInteger(plugInParameter, 0);

        final AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        // May be null; the cases that use it check for this, and the login, portal, extras,
        // refresh and patient cases never read it.
        Appointment appointment = airDoctor.getAppointment(articleId);
        switch (commandCode) {
            case 15:
                wizardNext();
                break;
            case 3:
                if (appointment != null) {
                    accept(appointment);
                }
                break;

            case 1:
                // Status moves depend on user type and current status. For type 0, 1 goes to 4, 5
                // to 6, and 9 to 12 only when visit cancellation is available. For any other type,
                // 1 goes to 2, 5 to 8 and 9 to 11. Any other status, or no appointment, does
                // nothing.
                if (airDoctor.getUserType() == 0) {
                    if (appointment != null && appointment.status == 1) {
                        updateStatus(appointment, 4);
                    } else if (appointment != null && appointment.status == 5) {
                        updateStatus(appointment, 6);
                    } else if (appointment != null && appointment.status == 9) {
                        if (appointment.isVisitCancellationAvailable()) {
                            updateStatus(appointment, 12);
                        } else {
                            // Closes open dialogs before showing the message, as updateStatus does
                            // on the other paths.
                            getUI().closeDialogs(false);
                            getUI().openMessageBox(AirDrConstants.AIRDR_APPOINTMENT_TOO_SOON, null);
                        }
                    }
                } else {
                    if (appointment != null && appointment.status == 1) {
                        updateStatus(appointment, 2);
                    } else if (appointment != null && appointment.status == 5) {
                        updateStatus(appointment, 8);
                    } else if (appointment != null && appointment.status == 9) {
                        updateStatus(appointment, 11);
                    }

                }
                break;

            case 2:
                // Applies only to status 9. The visit-confirm check runs first and returns early,
                // so extras are validated only when confirming is available, and success moves the
                // status to 13.
                if (appointment != null && appointment.status == 9) {
                    if (!appointment.availableConfirmVisit()) {
                        getUI().openMessageBox(AirDrConstants.AIRDR_CONFIRM_VISIT, null);
                        return;
                    }
                    //For extras
                    ValidationItem validationItem = appointment.getLocalExtras().validate();
                    if (validationItem.isValid()) {
                        updateStatus(appointment, 13);
                    } else {
                        // Collects the titles of the failing extras separated by commas, for
                        // example both failing gives the notes title, a comma, then the amount
                        // title. If neither flag is false the detail stays null.
                        String errorMessage = null;
                        if (!validationItem.getNotes()) {
                            errorMessage = addTextToExtra(errorMessage, AirDrConstants.TITLE_EXTRA_NOTES);
                        }
                        if (!validationItem.getAmount()) {
                            errorMessage = addTextToExtra(errorMessage, AirDrConstants.TITLE_EXTRA_AMOUNT);
                        }
                        getUI().openMessageBox(AppMessage.CART_FILL, errorMessage);
                    }
                }
                break;

            case 4:
                if (appointment != null) {
                    selectDay(appointment);
                }
                break;

            case 5:
                if (appointment != null) {
                    selectTime(appointment);
                }
                break;

            case 6:
                if (appointment != null && appointment.status == 5) {
                    updateStatus(appointment, 9);
                }
                break;

            case 7:
                if (appointment != null) {
                    getManager().showWaitingDialog(TaskRunMode.DIM);
                    // The waiting dialog closes on both outcomes, but the clicked page is closed
                    // and everything refreshed only on success.
                    airDoctor.editAppointment(appointment, new UpdateListener() {
                        @Override
                        public void onFinished(boolean success) {
                            getManager().closeWaitingDialog();
                            if (success) {
                                getUI().closeClickedPage();
                                getUI().refreshAll();
                            }
                        }
                    });
                }
                break;

            case 8:
                // Preloads the stored review and rating into the shared field and the rating
                // plug-in before the page opens, so the page shows the existing values.
                if (appointment != null) {
                    //review
                    FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_REVIEW).setValue(appointment.review);
                    //Rating
                    GMPlugInAirDoctorRatingStars ratingStars = getPlugIn(GMPlugInAirDoctorRatingStars.class);
                    ratingStars.setRating(appointment.rating);

                    getUI().openPage(pageId, articleId);
                }
                break;

            case 9:
                // Records a plain login, where case 18 records an insurance login. Both use portal
                // 3 and the same success handler.
                airDoctor.setWasInsuranceLogin(false);
                getUI().portalLogin(3, new Portal.ActionListener() {
                    public void onFinished(boolean success) {
                        if (success) {
                            onLoginRegisterSuccess(articleId);

                            // Runs after onLoginRegisterSuccess, so the terms page opens on top of
                            // whatever that method left open.
                            if (airDoctor.needTermsOfUse()) {
                                getUI().openPage(AirDrConstants.PAGE_TERMS_OF_USE, articleId);
                            }
                        }
                    }
                });
                break;

            case 18:
                airDoctor.setWasInsuranceLogin(true);
                getUI().portalLogin(3, new Portal.ActionFullListener() {

                    @Override
                    public AppMessage handleErrorCode(int errorCode) {
                        // Maps HTTP 401 and 403 to the no-insurance message and returns null for
                        // any other code.
                        if (errorCode == 401 || errorCode == 403) { //unauthorized
                            return AirDrConstants.AIRDR_NO_INSURANCE;
                        }
                        return null;
                    }

                    public void onFinished(boolean success) {
                        if (success) {
                            onLoginRegisterSuccess(articleId);
                        }
                    }
                });
                break;

            case 11:
                getUI().portalUpdate(3, new Portal.ActionListener() {
                    public void onFinished(boolean success) {
                        if (success) {
                            getUI().openMessageBox(AirDrConstants.AIRDR_PORTAL_UPDATED, null);
                            scrollAccountPageToStart(articleId);
                        }
                    }
                });
                break;

            case 10:
                getUI().portalRegister(3, 0, new Portal.ActionListener() {
                    @Override
                    public void onFinished(boolean success) {
                        if (success) {
                            onLoginRegisterSuccess(articleId);
                        }
                    }
                });
                break;

            case 12:
                // Cases 12 and 13 edit the extras of the appointment the list plug-in last loaded,
                // not the one looked up here. In case 13 the article id is passed as the id of the
                // extra to remove.
                GMPlugInAirDoctorAppointmentsList airDrAppList = getPlugIn(GMPlugInAirDoctorAppointmentsList.class);
                airDrAppList.addExtra();
                break;

            case 13:
                airDrAppList = getPlugIn(GMPlugInAirDoctorAppointmentsList.class);
                airDrAppList.removeExtra(articleId);
                break;

            case 14:
                airDoctor.refreshAppointments(true);
                break;

            case 16:
                if (appointment != null)
                    selectDoctor(appointment);
                break;

            case 17:
                selectPatient();
                break;
        }
    }

    /**
     * Runs three checks in order and stops at the first failure: the selected hours, then the
     * contact name, then the generic field check.
     */
    private boolean validateWizardField() {
        GMPlugInAirDoctorBookAppointment bookAppointmentPlugin = getPlugIn(GMPlugInAirDoctorBookAppointment.class);

        if (!bookAppointmentPlugin.checkSelectedHours()) {
            return false;
        }

        if (getUI().isFieldVisible(AirDrConstants.FIELD_CONTACT_NAME)) {
            // The contact name is required only when its field is visible and the user has an
            // active insurance.
            if (((AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR)).hasActiveInsurance()) {
                FieldCommon contactField = (FieldCommon) FieldManager.getInstance().getField(AirDrConstants.FIELD_CONTACT_NAME);
                if (contactField.isEmpty()) {
                    getUI().openMessageBox(AppMessage.CART_FILL, AirDrConstants.TITLE_CONTACT);
                    return false;
                }
            }
        }

        // The checked field range is 0 to 2, widened to 0 to 6 when the card number field is
        // visible.
        int fieldObligationFrom = 0;
        int fieldobligationTo = 2;
        if (getUI().isFieldVisible(AirDrConstants.FIELD_CARD_NUMBER)) {
            fieldobligationTo = 6;
        }
        return getUI().checkFields(fieldObligationFrom, fieldobligationTo);
    }

    /**
     * Used after a portal update and after login or registration when the current page is not the
     * doctor page.
     */
    private void scrollAccountPageToStart(final String articleId) {
        saveScroll(AirDrConstants.PAGE_ACCOUNT, 1897540, articleId, 1);
    }

    private void updateStatus(Appointment appointment, int status) {
        final AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        // Dialogs are closed before the waiting dialog is shown, so confirm boxes from the accept
        // chain are gone during the request.
        getUI().closeDialogs(false);
        
        
        getManager().showWaitingDialog(TaskRunMode.DIM);
        // The request is asynchronous. The callback closes the waiting dialog on both outcomes and
        // refreshes the opened page only on success, so a failure leaves the page as it was.
        airDoctor.setAppointmentStatusSafely(appointment, status, new UpdateListener() {
            @Override
            public void onFinished(boolean success) {
                getManager().closeWaitingDialog();

                if (success)
                    getUI().refreshOpenedPage();
            }
        });
    }

    private void selectTime(final Appointment appointment) {
        Time initDate = appointment.getSelectedTime();

        // The picker starts at the appointment's selected time, or 00:00 when none is selected,
        // and uses the app's 24-hour setting.
        Dialog dialog = new TimePickerDialog(getManager().getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                appointment.selectTime(new Time(hourOfDay, minute));
                getUI().refreshOpenedPage();
            }
        }, initDate != null ? initDate.getHours() : 0, initDate != null ? initDate.getMinutes() : 0, DateUtils.sIs24HourFormat);
        dialog.setTitle(AirDrConstants.PICKER_TITLE_TIME);
        getUI().showAppDialog(dialog);
    }

    private void selectDay(final Appointment appointment) {
        List<ComboBoxDialog.ComboItem> items = new ArrayList<ComboBoxDialog.ComboItem>();

        // Offers exactly three day offsets, 0, 1 and 2. Each item's value is the boxed offset that
        // onSelect unboxes and passes to selectDay.
        for (int i = 0; i <= 2; ++i) {
            items.add(new ComboBoxDialog.ComboItem(AirDrUtils.getDayTitle(i, false), i));
        }

        ComboBoxDialog dialog = new ComboBoxDialog(getManager().getContext(), AirDrConstants.PICKER_TITLE_DAY, items, new ComboBoxDialog.OnValueSelectListener() {

            public void onSelect(Object value) {
                int day = ((Integer) value).intValue();
                appointment.selectDay(day);
                getUI().refreshOpenedPage();
            }
        });
        getUI().showAppDialog(dialog);
    }

    private void selectDoctor(final Appointment appointment) {
        final AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        List<SelectDoctorItem> doctorItems = airDoctor.getSelectDoctorItems(appointment);

        // With no doctor items no dialog opens and no message is shown.
        if (doctorItems.size() > 0) {
            List<ComboBoxDialog.ComboItem> items = new ArrayList<ComboBoxDialog.ComboItem>();
            for (final SelectDoctorItem item : doctorItems) {
                items.add(new ComboBoxDialog.ComboItem(item.title, item));
            }

            ComboBoxDialog dialog = new ComboBoxDialog(getManager().getContext(), AirDrConstants.PICKER_TITLE_DOCTOR, items, new ComboBoxDialog.OnValueSelectListener() {

                public void onSelect(Object value) {
                    SelectDoctorItem item = (SelectDoctorItem) value;
                    appointment.selectDoctor(item.doctor, item.clinic);
                    getUI().refreshOpenedPage();
                }
            });
            getUI().showAppDialog(dialog);
        }
    }

    private void accept(final Appointment appointment) {
        // Does nothing unless the status is 1 and a date and time are selected. After that, the
        // doctor check and the past-time check each show their own message and stop.
        if (appointment.status != 1 || !appointment.isDateTimeSelected())//impossible to accept
        {
            return;
        }
        if (!appointment.checkSelectedDoctor()) {
            getUI().openMessageBox(AirDrConstants.AIRDR_VISIT_TYPE_ERROR, null);
            return;
        }

        if (!appointment.isSelectedDateTimeValid()) {
            getUI().openMessageBox(AirDrConstants.AIRDR_APPOINTMENT_IN_THE_PAST, null);
            return;
        }

        final AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        // The dentist disclaimer appears only when an insurance details id is set and the
        // appointment is for a dentist. Confirming it continues to acceptConfirmed, otherwise
        // nothing happens.
        if (appointment.insuranceDetailsId != 0 && appointment.isDentist()) {
            getUI().openConfirmMessageBox(AirDrConstants.AIRDR_DENTIST_DISCLAIMER_DOCTOR, null, new Runnable() {
                public void run() {
                    acceptConfirmed(appointment);
                }
            });
        } else {
            acceptConfirmed(appointment);
        }
    }

    private void acceptConfirmed(final Appointment appointment) {
        final AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        final boolean inTime = airDoctor.matchSelectedInTime(appointment);
        final boolean isDoctorChanged = appointment.isDoctorChanged();

        // The in-time message and status 9 are used only when the selection matches in time and
        // the doctor is unchanged. For example, in time but with a changed doctor gives the
        // out-of-time message and status 5.
        AppMessage message = inTime && !isDoctorChanged ? AirDrConstants.AIRDR_DOCTOR_IN_TIME : AirDrConstants.AIRDR_DOCTOR_OUT_OF_TIME;
        getUI().openConfirmMessageBox(message, null, new Runnable() {
            public void run() {
                updateStatus(appointment, inTime && !isDoctorChanged ? 9 : 5);
            }
        });
    }

    /**
     * A null current text returns the addition alone, otherwise the addition is appended after a
     * comma, so "A" then "B" gives "A,B".
     */
    private String addTextToExtra(String currentText, String add) {
        if (currentText != null) {
            return currentText + "," + add;
        }
        return add;
    }

    private void onLoginRegisterSuccess(String articleId) {
        AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);

        // When login or registration finishes on the doctor page, it closes back to the account
        // page and, for non-doctor users, starts a new appointment for the article. From any other
        // page it only resets the account page scroll.
        if (getPageStack().getCurrentPageId() == AirDrConstants.PAGE_DOCTOR) {
            getUI().closePopPage(AirDrConstants.PAGE_ACCOUNT);
            //skip BookAppointment for doctor
            if (!airDoctor.isDoctor()) {
                GMPlugInAirDoctorBookAppointment bookAppointmentPlugin = getPlugIn(GMPlugInAirDoctorBookAppointment.class);
                bookAppointmentPlugin.newAppointment(articleId);
            }
        } else {
            scrollAccountPageToStart(articleId);
        }
    }

    private void selectPatient() {
        List<ComboBoxDialog.ComboItem> items = new ArrayList<ComboBoxDialog.ComboItem>();

        final AirDoctorManager airDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        // Resolved once here and captured by the listener. Items come from the active insurances
        // only, and an empty list still opens the dialog.
        final GMPlugInAirDoctorBookAppointment bookAppointmentPlugin = ExternalManagers.getPlugIn(GMPlugInAirDoctorBookAppointment.class);
        for (Insurance insurance : airDoctor.getAllInsurances().getActiveInsurances()) {
            items.add(new ComboBoxDialog.ComboItem(insurance.fullName(), insurance));
        }

        ComboBoxDialog dialog = new ComboBoxDialog(getManager().getContext(), AirDrConstants.PICKER_TITLE_PATIENT, items, new ComboBoxDialog.OnValueSelectListener() {

            public void onSelect(Object value) {
                Insurance insurance = (Insurance) value;
                bookAppointmentPlugin.applyInsurance(insurance);
                getUI().refreshOpenedPage();
            }
        });
        getUI().showAppDialog(dialog);
    }

    private void wizardNext() {
        FlipperContainerView wizardFlipper = ContainerUtils.findFlipper(getUI(), AirDrConstants.PANEL_WIZARD);
        // The wizard moves only when its flipper is found and every field check passes.
        if (wizardFlipper != null && validateWizardField()) {
            // The fling direction depends on language: 1 when Hebrew, 0 otherwise.
            int direction = DeviceUtils.isHebrewLang() ? 1 : 0;
            wizardFlipper.fling(direction);
        }
    }

}
