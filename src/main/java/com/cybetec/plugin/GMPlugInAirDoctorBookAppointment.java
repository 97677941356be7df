/*
 * Drives booking an appointment: the page reads tag values from a lazily built data object,
 * numbered button actions switch tabs or start, edit and submit appointments, and the booking
 * itself goes through AirDoctorManager. newAppointment and editAppointment both prefill the shared
 * FieldManager form fields before opening the wizard page. editAppointment also stores its
 * appointment in mEditAppointment, which makes a later booking edit that appointment instead of
 * creating one. Slot choice comes from GMPlugInAirDoctorBookHours and doctor counts from
 * GMPlugInAirDoctorDoctors.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.services.data.airdr.Insurance;
import com.cybetec.services.data.airdr.UpdateListener;
import com.cybetec.services.data.airdr.filter.AirDrFilter;
import com.cybetec.services.data.airdr.filter.BaseFilter;
import com.cybetec.services.data.airdr.filter.VisitTimeFilter;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.portal.PaymentToken;
import com.cybetec.services.portal.PaymentTokenListener;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

import java.util.ArrayList;

public class GMPlugInAirDoctorBookAppointment extends GMPlugIn {
	/**
	 * Built on the first getArticles call and registered with ExternalManagers once, then returned
	 * again on every later call.
	 */
	private ExternalData data;
	/**
	 * Set only by editAppointment and cleared by newAppointment or after an edit is submitted;
	 * while it is set, booking edits this appointment.
	 */
	private Appointment mEditAppointment;

	@Override
	public GetArticlesResult getArticles(Article articleTemplate) {
		GetArticlesResult result;

		result = new GetArticlesResult();
		result.datas = new ArrayList<>();
		if (data == null) {
			data = new ExternalData(ExternalManagers.getNextArticleId()) {
				@Override
				protected String getExternalTagData(int key) {
					String res;
					int i;

					res = null;
					// Each key maps to one value shown on the page; a null result stands for an
					// empty count or an empty selection, and unknown keys also give null.
					switch (key) {
						case 1:
							String clinicId;

							clinicId = ((AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR)).getSelectedClinic();
							// With no selected clinic there is no hours text at all.
							res = clinicId == null? null : getClinicHoursString(clinicId);
							break;
						case 2:
							res = getEnabledFilters();
							break;
						case 3:
							int count = ((AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR)).getActiveAppointmentsCount();
							res = count > 0? String.valueOf(count) : null;
							break;
						case 4:
							i = getEnabledFiltersCount();
							res = i > 0? String.valueOf(i) : null;
							break;
						case 27:
							// Doctors for the current page's collection are reloaded first, so the
							// count reflects that clinic.
							updateDoctors();
							i = getPlugIn(GMPlugInAirDoctorDoctors.class).getFilteredDoctorsCount();
							res = i > 0? String.valueOf(i) : null;
							break;
						case 9:
							i = getPlugIn(GMPlugInAirDoctorDoctors.class).getFilteredUrgentDoctorsCount();
							res = i > 0 ? String.valueOf(i) : null;
							break;
						case 20:
							// Gives "1" when the visit time filter is urgent, otherwise null.
							res = new VisitTimeFilter().isUrgent()? "1" : null;
							break;
					}
					return res;
				}
			};
			ExternalManagers.addExternalData(data);
		}
		result.datas.add(data);
		return result;
	}

	private void updateDoctors() {
		GMPlugInAirDoctorDoctors plugIn = getPlugIn(GMPlugInAirDoctorDoctors.class);
		String clinicId = getPageStack().getCurrentPage().collection;

		if (StringUtils.isNotEmpty(clinicId)) {
			plugIn.updateDoctors(clinicId);
		}
	}

	/**
	 * Builds a comma list of enabled filter titles with the title at index 0 placed in front, for
	 * example enabled filters A and B give "T0, A, B" where T0 is that first title. Gives null
	 * when no filter is enabled, and a missing title becomes a single space so its slot in the
	 * list is kept.
	 */
	private String getEnabledFilters() {
		BaseFilter[] filters;
		String res;

		filters = new AirDrFilter().getAllFilters();
		res = null;
		for (BaseFilter filter : filters) {
			if (filter.isEnabled()) {
				String name;

				name = AirDrUtils.getFilterTitle(filter.getTitleIndex());
				if (name == null)
					name = " ";
				res = res == null? name : String.format("%s, %s", res, name);
			}
		}
		if (res != null)
			res = String.format("%s, %s", AirDrUtils.getFilterTitle(0), res);
		return res;
	}

	private int getEnabledFiltersCount() {
		BaseFilter[] filters;
		int res;

		filters = new AirDrFilter().getAllFilters();
		res = 0;
		for (BaseFilter filter : filters)
			if (filter.isEnabled())
				res ++;
		return res;
	}

	@Override
	public void action(String articleId, String value, int buttonId) {
		// Values that don't parse or match a case leave the click with no effect.
		int type = ParseUtils.parseInteger(value, 0);
		AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		Appointment appointment;

		switch (type) {
			// Types 2 and 3 both lead to editAppointment, with the button id used as the page to
			// open.
			case 1:// new appointment
				newAppointment(articleId);
				break;
			case 2:// edit appointment
			case 3:
				editAppointment(articleId, buttonId);
				break;
			case 4:// book appointment
				scheduleAppointment(articleId);
				break;
			case 6:// goto doctor article
				appointment = manager.getAppointment(articleId);
				if (appointment != null) {
					// The doctor's tab 0 is selected before its page opens.
					manager.selectTab(appointment.getDoctorArticleId(), 0);
					getUI().openPage(buttonId, appointment.getDoctorArticleId());
				}
				break;
			case 8:// tab normal
				// Tabs 0, 1 and 2 are normal, now and urgent; the whole UI is refreshed only when
				// selectTab reports a change.
				if (manager.selectTab(articleId, 0))
					getUI().refreshAll();
				break;
			case 9:// tab now
				if (manager.selectTab(articleId, 1))
					getUI().refreshAll();
				break;
			case 10:// tab urgent
				if (manager.selectTab(articleId, 2))
					getUI().refreshAll();
				break;
			case 11:// urgent clinic
				if (manager.setUrgentClinic(articleId))
					getUI().refreshAll();
				break;
		}
	}

	@Override
	public boolean isButtonFocused(String articleId, String action) {
		int type = ParseUtils.parseInteger(action, 0);
		AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		boolean res;

		res = false;
		// Only the tab and urgent clinic buttons can show as focused; every other action gives
		// false.
		switch (type) {
			case 8:// tab normal
				res = manager.getActiveTab() == 0;
				break;
			case 9:// tab now
				res = manager.getActiveTab() == 1;
				break;
			case 10:// tab urgent
				res = manager.getActiveTab() == 2;
				break;
			case 11:// urgent clinic
				res = manager.isUrgentClinic(articleId);
				break;
		}
		return res;
	}

	@Override
	public CheckButtonResult showActionButton(String articleId, String action) {
		int type = ParseUtils.parseInteger(action, 0);
		AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		boolean res;

		// Buttons other than the three tabs always show; a tab button shows only when the manager
		// has a value for that tab.
		res = true;
		switch (type) {
			case 8:// tab normal
				res = manager.hasTabValue(0);
				break;
			case 9:// tab now
				res = manager.hasTabValue(1);
				break;
			case 10:// tab urgent
				res = manager.hasTabValue(2);
				break;
		}
		return new CheckButtonResult(res);
	}

	private String getClinicHoursString(String articleId) {
		AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		boolean[] ranges;

		// The urgent tab has no hour slots, so a fixed title is shown in place of times.
		if (manager.getActiveTab() == 2)
			return AirDrConstants.TITLE_URGENT;
		GMPlugInAirDoctorBookHours plugIn = getPlugIn(GMPlugInAirDoctorBookHours.class);
		// The ranges are already filtered to slots still open for this clinic, so a stale
		// selection is left out of the text.
		ranges = plugIn.getRanges(articleId);
		return AirDrUtils.formatAppointmentTime(ranges, 0);
	}

	/**
	 * Prepares the form and opens the wizard page for a new appointment, either from an existing
	 * appointment id (the urgent path) or from a doctor article after slots have been picked. It
	 * returns without opening anything when the appointment can't be found, no slot is picked off
	 * the urgent tab, or no clinic is selected.
	 */
	void newAppointment(String articleId) {
		AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		boolean isUrgent = Appointment.isAppointment(articleId);
		int scrollIndex;
		Appointment firstAppointment, appointment;
		Insurance activeInsurance;

		if (isUrgent) {
			appointment = manager.getAppointment(articleId);
			if (appointment == null)
				return;
			// From here on the doctor's id is used as the article, so the wizard opens on the
			// doctor and not on the appointment.
			articleId = appointment.getDoctorData().id;
			manager.selectTab(appointment);
			// The scroll index is the wizard step that saveScroll stores below: 1 on the urgent
			// path, 2 otherwise.
			scrollIndex = 1;
		} else {
			if (!checkSelectedHours())
				return;
			scrollIndex = 2;
		}
		if (manager.getSelectedClinic() == null)
			return;

		FieldManager fields = FieldManager.getInstance();
		activeInsurance = manager.getActiveInsurance();
		firstAppointment = manager.getFirstAppointment();
		// When the first appointment saved its payment details, the card suffix is filled in and
		// the saved card panel is shown; otherwise that panel is hidden.
		if (firstAppointment != null && firstAppointment.paymentDetailsSaved) {
			fields.getCommonField(AirDrConstants.FIELD_CARD_SUFFIX).setValue(firstAppointment.paymentCardSuffix);
			mTemplate.hiddenPanels.show(AirDrConstants.PANEL_SAVED_CARD, null, null);
		} else {
			mTemplate.hiddenPanels.hide(AirDrConstants.PANEL_SAVED_CARD, null, null);
		}

		if (DeviceUtils.isHebrewLang())
			fields.getCommonField(AirDrConstants.FIELD_NOTES).clear();// notes
		FieldCommon contactNameField = (FieldCommon)fields.getField(AirDrConstants.FIELD_CONTACT_NAME);
		FieldCommon patientFirstNameField = (FieldCommon)fields.getField(AirDrConstants.FIELD_PATIENT_FIRST_NAME);
		FieldCommon patientLastNameField = (FieldCommon)fields.getField(AirDrConstants.FIELD_PATIENT_LAST_NAME);
		FieldRadioButton genderField = (FieldRadioButton)fields.getField(AirDrConstants.RADIO_GENDER);
		// With an active insurance the payment panel is hidden and the patient fields come from
		// the insurance. Without one, each empty field is filled from the user's own profile name
		// and gender, so values the user already typed are kept.
		if (activeInsurance != null) {
            mTemplate.hiddenPanels.hide(AirDrConstants.PANEL_PAYMENT, null, null);
		    applyInsurance(activeInsurance);
			contactNameField.clear();
		} else {
            mTemplate.hiddenPanels.show(AirDrConstants.PANEL_PAYMENT, null, null);
            String name1 = ((FieldCommon)fields.getField(FieldName.FIRST_NAME)).getString();
            String name2 = ((FieldCommon)fields.getField(FieldName.LAST_NAME)).getString();
            int genderIndex = ((FieldRadioButton)fields.getField(FieldName.GENDER)).getSelectedValue();
            if (contactNameField.isEmpty())
				contactNameField.setValue(name1);
			if (patientFirstNameField.isEmpty())
            	patientFirstNameField.setValue(name1);
            if (patientLastNameField.isEmpty())
            	patientLastNameField.setValue(name2);
            if (genderField.isEmpty())
				genderField.select(genderIndex);
		}
		// All five photo slots are emptied so no pictures carry over from an earlier form.
		for (int i = 1; i <= 5;i ++)
			fields.getCommonMultiField(AirDrConstants.FIELD_PHOTO, i).clear();

		getUI().openPage(AirDrConstants.PAGE_WIZARD, articleId);
		// The wizard scroll is stored only after the page is open, under the same page, panel and
		// article id.
		saveScroll(AirDrConstants.PAGE_WIZARD, AirDrConstants.PANEL_WIZARD, articleId, scrollIndex);
		// The payment types panel is set to position 3 when a saved card exists;
		// scheduleNewAppointment requests a payment token only when that panel is at position 1.
		if (firstAppointment != null && firstAppointment.paymentDetailsSaved)
			saveScroll(AirDrConstants.PAGE_WIZARD, AirDrConstants.PANEL_PAYMENT_TYPES, articleId, 3);
        // A new appointment always cancels any pending edit, so booking from this form creates and
        // does not edit.
        mEditAppointment = null;
	}

	/**
	 * Overwrites the patient name, gender and birthday fields with the insurance holder's data,
	 * whatever they held before; the birthday is stored as the text of its number.
	 */
	public void applyInsurance(Insurance insurance) {
		FieldManager fields = FieldManager.getInstance();
		FieldCommon firstNameField = (FieldCommon)fields.getField(AirDrConstants.FIELD_PATIENT_FIRST_NAME);
		FieldCommon lastNameField = (FieldCommon)fields.getField(AirDrConstants.FIELD_PATIENT_LAST_NAME);
		FieldRadioButton gender = (FieldRadioButton)fields.getField(AirDrConstants.RADIO_GENDER);
		FieldPicker birthday = (FieldPicker)fields.getField(AirDrConstants.FIELD_PATIENT_BIRTHDAY);

		firstNameField.setValue(insurance.firstName);
		lastNameField.setValue(insurance.lastName);
		gender.select(AirDrUtils.getGenderValue(insurance.gender));
		birthday.setValue(String.valueOf(insurance.birthday));
	}
	
	/**
	 * Fills the form from an existing appointment and opens pageId on that appointment's doctor.
	 * It does nothing when the appointment id is unknown.
	 */
	private void editAppointment(String articleId, int pageId) {
		AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		FieldManager fields = FieldManager.getInstance();
		Appointment appointment = manager.getAppointment(articleId);

		if (appointment != null) {
			articleId = appointment.getDoctorArticleId();
			manager.selectTab(appointment);
			FieldRadioButton gender = (FieldRadioButton)fields.getField(AirDrConstants.RADIO_GENDER);
			gender.select(AirDrUtils.getGenderValue(appointment.patientGender));
			fields.getCommonField(AirDrConstants.FIELD_PATIENT_FIRST_NAME).setValue(appointment.patientFirstName);
			fields.getCommonField(AirDrConstants.FIELD_PATIENT_LAST_NAME).setValue(appointment.patientLastName);
			fields.getCommonField(AirDrConstants.FIELD_PATIENT_PHONE).setValue(appointment.patientPhone);
			if (!TextUtils.isEmpty(appointment.patientEmail))
				fields.getCommonField(AirDrConstants.FIELD_PATIENT_EMAIL).setValue(appointment.patientEmail);
			fields.getCommonField(AirDrConstants.FIELD_CONTACT_NAME).setValue(appointment.careOf);
			fields.getCommonField(AirDrConstants.FIELD_ADDRESS).setValue(appointment.address);
			fields.getCommonField(AirDrConstants.FIELD_REVIEW).setValue(appointment.review);
			fields.getCommonField(AirDrConstants.FIELD_PATIENT_BIRTHDAY).setValue(String.valueOf(appointment.patientBirthday));
			fields.getCommonField(AirDrConstants.FIELD_NOTES).setValue(appointment.notes);
			Data clinicData = appointment.getClinicData();
			// Restores the appointment's slot selection into the shared BookHours state for its
			// clinic.
			getPlugIn(GMPlugInAirDoctorBookHours.class).setRanges(clinicData.id, appointment.ranges);
			mTemplate.hiddenPanels.hide(AirDrConstants.PANEL_PAYMENT, null, null);
			for (int i = 1; i <= 5; i++)
				fields.getCommonMultiField(AirDrConstants.FIELD_PHOTO, i).clear();
			getUI().openPage(pageId, articleId);
			// Edit mode is switched on only after the page has opened.
			mEditAppointment = appointment;
			// Up to five pictures are restored, picture i going into photo slot i + 1, after all
			// slots were cleared above; extra pictures are dropped.
			for (int i = 0; i < appointment.getPicturesCount() && i < 5; i ++)
				fields.getCommonMultiField(AirDrConstants.FIELD_PHOTO, i + 1).setValue(appointment.getPictureUrl(i));
		}
	}

	/**
	 * With an active insurance and a target in the "dent" collection, the user must confirm a
	 * disclaimer before booking goes on; any other case books at once.
	 */
	private void scheduleAppointment(final String id) {
		Data data;
		boolean isDent = false;

		AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		if (manager.hasActiveInsurance()) {
			data = mTemplate.getData(id);
			isDent = data != null && data.belongsToCollection("dent");
			if (isDent) {// payment=insurance
				getUI().openConfirmMessageBox(AirDrConstants.AIRDR_DENTIST_DISCLAIMER_PATIENT, null, new Runnable() {
					@Override
					public void run() {
						scheduleAppointmentConfirmed(id);
					}
				});
				return;
			}
		}
		scheduleAppointmentConfirmed(id);
	}

	private void scheduleAppointmentConfirmed(String id) {
		if (mEditAppointment == null)
			scheduleNewAppointment(id);
		else {
			scheduleEditAppointment(mEditAppointment);
			// Edit mode is cleared as soon as the edit request is sent, whatever its result.
			mEditAppointment = null;
		}
	}

	private void scheduleNewAppointment(String id) {
		AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		// The clinic comes from the manager's selected clinic; when no data matches it, nothing is
		// booked.
		final Data clinic = mTemplate.getData(manager.getSelectedClinic());
		Insurance insurance;

		if (clinic == null)
			return;
		insurance = manager.getActiveInsurance();
		if (insurance != null)
			createAppointment(clinic, null, insurance);
		else
		{
			// Without insurance, payment types panel position 1 first fetches a payment token and
			// books once one is returned, while any other position books with neither a token nor
			// an insurance.
			if (getPageStack().getCurrentPage().findSavedScrollPosition(AirDrConstants.PANEL_PAYMENT_TYPES, id).scroll == 1)
				manager.getPaymentToken(new PaymentTokenListener() {
					@Override
					public void onTokenSuccess(PaymentToken paymentToken) {
						createAppointment(clinic, paymentToken, null);
					}

					@Override
					public void onTokenError(String errorMessage) {

					}
				});
			else
				createAppointment(clinic, null, null);
		}
	}

	/**
	 * Shows a dimmed waiting dialog while the manager creates the appointment and always closes it
	 * when the manager reports back. On failure nothing else happens.
	 */
	private void createAppointment(final Data clinic, PaymentToken token, Insurance insurance) {
		final AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);

		getManager().showWaitingDialog(TaskRunMode.DIM);
		manager.createAppointment(clinic, token, insurance, new UpdateListener() {
			@Override
			public void onFinished(boolean success) {
				getManager().closeWaitingDialog();
				if (success) {
					MainPageStack pageStack;
					CompleteListener cb;

					pageStack = getPageStack();
					cb = new CompleteListener() {
						@Override
						public void complete() {
							int dynamicPageId;

							// The page opened afterwards for the clinic depends on
							// AirDrUtils.isNightHours.
							dynamicPageId = AirDrUtils.isNightHours()? 10047 : 10022;
							getUI().openPage(dynamicPageId, clinic.id);
						}
					};
					// When the appointments or category page is in the stack, that page reopens on
					// a cleared stack and the listener opens the follow-up page. Otherwise the
					// clicked page closes, everything refreshes and the follow-up page opens at
					// once.
					if (pageStack.hasPageInStack(AirDrConstants.PAGE_APPOINTMENTS))
						getUI().openPage(OpenPageBody.newBuilder(AirDrConstants.PAGE_APPOINTMENTS).clearStack().setListener(cb).build());
					else if (pageStack.hasPageInStack(AirDrConstants.PAGE_CATEGORY))
						getUI().openPage(OpenPageBody.newBuilder(AirDrConstants.PAGE_CATEGORY).clearStack().setListener(cb).build());
					else {
						getUI().closeClickedPage();
						getUI().refreshAll();
						cb.complete();
					}
				}
			}
		});
	}

	private void scheduleEditAppointment(Appointment appointment) {
		AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		// The appointment is looked up again by id; when it no longer exists the page just closes
		// and no request is sent.
		Appointment cancelAppointment = manager.getAppointment(appointment.getId());
		Data clinic;

		if (cancelAppointment == null) {
			getUI().closeClickedPage();
			return;
		}
		clinic = mTemplate.getData(manager.getSelectedClinic());
		// Falls back to the appointment's own clinic when the selected clinic has no data.
		if (clinic == null)
			clinic = cancelAppointment.getClinicData();
		getManager().showWaitingDialog(TaskRunMode.DIM);
		manager.editAppointment(cancelAppointment, clinic, new UpdateListener() {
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

	/**
	 * At least one slot must be picked that is still open for the clinic; with twelve slots the
	 * upper bound of 999 is never reached.
	 */
	private boolean areHoursSelected(String clinicId) {
        GMPlugInAirDoctorBookHours plugIn = ExternalManagers.getPlugIn(GMPlugInAirDoctorBookHours.class);
        int selectedHoursCount = plugIn.getSelectedRangesCount(clinicId);
        return selectedHoursCount >= 1 && selectedHoursCount <= 999;
    }

	boolean checkSelectedHours() {
		// The urgent tab (2) needs no slots, so the check passes there; on other tabs a missing
		// selection shows a message and gives false.
		if (((AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR)).getActiveTab() != 2) {
			if (!areHoursSelected(((AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR)).getSelectedClinic())) {
				getUI().openMessageBox(AirDrConstants.AIRDR_MISSING_SLOTS_SELECTION, null);
				return false;
			}
		}
		return true;
	}
}
