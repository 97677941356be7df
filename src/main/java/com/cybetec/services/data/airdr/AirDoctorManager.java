/*
 * Connects the booking screens to the services host: it loads the user's insurances, appointments
 * and messages, sends bookings, edits, status changes and availability, and keeps the results in
 * memory for the UI and the data fetch layer. Each request is built by a method of its own and
 * sent through createTask with the same credentials. Each answer updates this object's lists and
 * caches and then ends in an UpdateListener, a callback or a FetchListener. The template model
 * links everything: appointments keep only those whose doctor article exists, and availabilities
 * are read from clinic articles. When the model is replaced, both are rebuilt. The booking
 * wizard's doctor, tab and urgent clinic are kept as plain fields, which selectTab and
 * setUrgentClinic change and getSelectedClinic reads.
 */
package com.cybetec.services.data.airdr;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cybetec.Config;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.MediaPickData;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.model.AppMessage;
import com.cybetec.model.Expiration;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpJsonArrayListener;
import com.cybetec.network.client.HttpJsonListener;
import com.cybetec.network.client.HttpStatusListener;
import com.cybetec.network.client.HttpTaskListener;
import com.cybetec.network.client.PreparePartsCallback;
import com.cybetec.network.client.part.ImagePart;
import com.cybetec.network.client.part.Part;
import com.cybetec.network.request.RequestAbstract;
import com.cybetec.network.request.RequestGet;
import com.cybetec.network.request.RequestPost;
import com.cybetec.plugin.GMPlugInAirDoctorBookHours;
import com.cybetec.plugin.GMPlugInAirDoctorRatingStars;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.airdr.availability.Availability;
import com.cybetec.services.data.airdr.availability.AvailabilityCallback;
import com.cybetec.services.data.airdr.availability.AvailabilityItem;
import com.cybetec.services.data.airdr.availability.AvailabilitySingleItem;
import com.cybetec.services.data.airdr.extras.ExtraItem;
import com.cybetec.services.data.airdr.filter.LocationFilter;
import com.cybetec.services.data.airdr.filter.VisitTimeFilter;
import com.cybetec.services.data.airdr.message.MessageData;
import com.cybetec.services.data.airdr.search.AirDrSearch;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.location.LocationService;
import com.cybetec.services.portal.PaymentTokenListener;
import com.cybetec.services.portal.PaymentToken;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The clinic-booking side of the app: the user's insurances, appointments and messages from the
 * services host, the doctor and visit-place tab of the booking wizard, the availability of
 * clinics (read from their articles, edited by doctors) and the AirDoctor settings of the
 * template.
 *
 * Server paths, all on {services} with Basic auth of the services user; every answer but 200 is a
 * failure. Requests for the signed-in user carry subscriberId (the portal field SubscriberID).
 * <ul>
 * <li>POST /airdoctor/insurances, form username, password → [Insurance JSON]; 401/403 = none.</li>
 * <li>GET /airdoctor/appointments?subscriberId= → {"userType": 0 patient | 1 doctor | 2 aggregator,
 * "doctorIds": [doctor article baseIds of the user], "appointments": [Appointment JSON]}.</li>
 * <li>GET /airdoctor/appointment?subscriberId=&amp;appointmentId= → Appointment JSON.</li>
 * <li>POST /airdoctor/appointment/create, form subscriberId, doctorArticleId, clinicArticleId
 * (baseIds), appointmentType, ranges (12 × 0|1), notes, patientFirstName, patientLastName,
 * patientPhone, patientEmail, patientBirthday (yyyy/MM/dd), patientGender (M|F), address, careOf,
 * paymentDetailsSaved (0|1), paymentToken, paymentCardSuffix, insuranceDetailsId; picked photos as
 * multipart image parts (the form fields are then parts, not URL-encoded) → 200.</li>
 * <li>POST /airdoctor/appointment/edit, form subscriberId, appointmentId and either the fields of
 * create (a patient changes a request) or rating (1-5) and review → 200.</li>
 * <li>POST /airdoctor/appointment/status, form subscriberId, appointmentId, status; when a request
 * (status 1) is accepted (to 5 or 9) also date (yyyy/MM/dd), time (HH:mm), doctorArticleId,
 * clinicArticleId; when marked visited (13) also extras = [{"notes", "amount"}] → 200.</li>
 * <li>GET /airdoctor/messages?subscriberId= → [MessageData JSON].</li>
 * <li>POST /airdoctor/availability, form subscriberId, clinicArticleId (baseId), availability
 * (token "days=H:mm-H:mm,…" one line per group) → 200.</li>
 * </ul>
 * Card tokens come from the portal's payment endpoint (Portal.getPaymentToken).
 *
 * Template data: a clinic's availability token is its tag 1. The children of the article
 * AirDrConstants.ARTICLE_APPOINTMENT_SETTINGS are settings: tag 3 names a non-final int or String
 * field of AirDrConstants (PAGE_*, PANEL_*, TITLE_*, PICKER_TITLE_*, PARAM_*) or one of the title
 * lists of AirDrUtils (DAY_OF_WEEK_TITLES, STATUS_TITLES, TIME_OF_DAY_TITLES, DAY_TITLES,
 * CLINIC_TITLES, FILTER_TITLES, values separated by ';'), tag 1 holds the value.
 */
public class AirDoctorManager extends BaseDataManager {

	/**
	 * Compared with FetchRequest.methodId in fetchData; every other method id is answered at once
	 * with createUpdate(false).
	 */
	public static int FETCH_MESSAGES;

	private static final int TAG_AVAILABILITY = 1;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	private static final long TIP_PERIOD = 24 * 60 * 60 * 1000L;
	/**
	 * The order matters: index i of this list fills titles[i] in loadSettings, and the six arrays
	 * are passed to AirDrUtils.updateTitlesArrays in this same order.
	 */
	private static final List<String> TITLE_LISTS = Arrays.asList("DAY_OF_WEEK_TITLES", "STATUS_TITLES",
			"TIME_OF_DAY_TITLES", "DAY_TITLES", "CLINIC_TITLES", "FILTER_TITLES");

	private final InsurancesList mInsurances = new InsurancesList();
	private final List<Appointment> mAppointments = new ArrayList<Appointment>();
	/**
	 * Raw text of the last appointments answer. Each new answer is compared with it to skip
	 * rebuilding, and it is parsed again when the template changes.
	 */
	private String mAppointmentsJson;
	/**
	 * Reset to PATIENT at every rebuild of the list, so without an answer the user counts as a
	 * patient.
	 */
	private int mUserType = AirDrConstants.PATIENT;
	/**
	 * Base ids of the doctor articles the user acts for; null when the answer has none or no user
	 * is signed in.
	 */
	private String[] mDoctorIds;
	private final Messages mMessages = new Messages();

	/**
	 * Availabilities built so far, keyed by clinic article id; filled lazily by getAvailability
	 * and emptied when the template changes.
	 */
	private final Map<String, Availability> mAvailabilities = new HashMap<String, Availability>();
	/**
	 * The last saved token of each clinic, either as read from the article or as last accepted by
	 * the server; resetChanges returns to it.
	 */
	private final Map<String, String> mAvailabilityTokens = new HashMap<String, String>();
	/**
	 * Every availability item of every cached clinic, keyed by item id, kept current by
	 * mAvailabilityCallback.
	 */
	private final Map<String, AvailabilityItem> mAvailabilityItems = new HashMap<String, AvailabilityItem>();

	/**
	 * An article id, looked up with getData rather than by base id.
	 */
	private String mSelectedDoctorId;
	private int mActiveTab = AirDrConstants.TAB__CLINIC;
	/**
	 * Only meaningful in the urgent tab; cleared when the doctor changes or a non-urgent
	 * appointment is selected.
	 */
	private String mUrgentClinicId;
	private boolean mWasInsuranceLogin;
	private AirDrSearch mSearch;

	/**
	 * Bound to the main looper, so the timed refresh and the notification handling run on the main
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reschedules itself after each run, forming one chain that onApplicationOpen restarts and
	 * onApplicationClose stops.
	 */
	private final Runnable mRefreshTask = new Runnable() {
		@Override
		public void run() {
			refreshAppointments(false);
			mHandler.postDelayed(this, AirDrConstants.APPOINTMENTS_REFRESH_PERIOD);
		}
	};

	public AirDoctorManager() {
	}

	@Override
	public void setTemplateModel(Template model) {
		super.setTemplateModel(model);
		if (model != null) {
			// Settings are applied as soon as a model arrives; a null model leaves the constants
			// as they were.
			loadSettings(model);
		}
	}

	@Override
	public void clearCache() {
		// Only messages are dropped; appointments, insurances and availabilities stay.
		mMessages.clear();
	}

	/**
	 * Availabilities are read again from the new articles, and appointments are linked to them.
	 */
	@Override
	protected List<Data> onTemplateModelUpdated() {
		// Every cached availability is destroyed and both caches are emptied. The next
		// getAvailability then builds it again from the new article's tag, so unsaved edits are
		// lost.
		for (Availability availability : new ArrayList<Availability>(mAvailabilities.values())) {
			availability.destroy();
		}
		mAvailabilities.clear();
		mAvailabilityTokens.clear();
		// The last answer is parsed again so appointments link to the new doctor and clinic
		// articles; appointments whose doctor article is gone now drop out.
		String json = mAppointmentsJson;
		mAppointmentsJson = null;
		updateAppointments(json);
		return mMessages.getData();
	}

	@Override
	public void fetchData(FetchRequest request, FetchListener listener) {
		if (request.methodId == FETCH_MESSAGES) {
			mMessages.fetchData(listener);
		} else {
			listener.onFetchFinished(FetchResult.createUpdate(false));
		}
	}

	// settings

	private void loadSettings(Template model) {
		// Without the settings article, the constants and title arrays keep their current values.
		Data settings = model.getDataByBaseId(AirDrConstants.ARTICLE_APPOINTMENT_SETTINGS);
		if (settings == null) {
			return;
		}
		String[][] titles = new String[TITLE_LISTS.size()][];
		for (Data item : model.getChildArticles(settings.id)) {
			String name = item.getTagValue(3);
			String value = item.getTagValue(1);
			// Example: an item with tag 3 "STATUS_TITLES" and tag 1 "A;B;C" sets titles[1] to
			// {"A","B","C"}. String.split drops trailing empty strings, so "A;B;" gives {"A","B"}.
			int index = TITLE_LISTS.indexOf(name);
			if (index >= 0) {
				titles[index] = value != null ? value.split(";") : null;
			} else if (name != null) {
				// Any other named item is treated as a field of AirDrConstants; items without a
				// name are skipped.
				setConstant(name, value);
			}
		}
		// A list that no item provides is passed as null.
		AirDrUtils.updateTitlesArrays(titles[0], titles[1], titles[2], titles[3], titles[4], titles[5]);
	}

	/**
	 * Final fields and fields of other types are left alone; an int keeps its value when the text
	 * is not a number.
	 */
	static void setConstant(String name, String value) {
		try {
			// getField finds only public fields; an unknown name throws NoSuchFieldException,
			// which the catch below turns into a log line.
			Field field = AirDrConstants.class.getField(name);
			if (Modifier.isFinal(field.getModifiers())) {
				return;
			}
			// Only int and String fields change; for any other type nothing happens.
			if (field.getType() == int.class) {
				field.setInt(null, ParseUtils.parseInteger(value, field.getInt(null)));
			} else if (field.getType() == String.class) {
				field.set(null, value);
			}
		} catch (Exception e) {
			// Also reached when the field is not static or cannot be set; every such failure is
			// logged the same way and the setting is skipped.
			LogSystem.e("AirDoctor: unknown setting " + name);
		}
	}

	// user

	private String getSubscriberId() {
		FieldManager fields = FieldManager.getInstance();
		// Null before FieldManager is initialised; callers then either skip the request or send it
		// without a subscriberId.
		return fields.isInit() ? fields.getCommonField(FieldName.SUBSCRIBER_ID).getString() : null;
	}

	private boolean isLogged() {
		return Portal.getInstance().isLogged();
	}

	public int getUserType() {
		return mUserType;
	}

	public boolean isDoctor() {
		// Any user type other than PATIENT counts, so aggregators are treated as doctors too.
		return mUserType != AirDrConstants.PATIENT;
	}

	public String[] getDoctorIds() {
		return mDoctorIds;
	}

	private AirDrPreferences getPrefs() {
		// A new wrapper on each call; the values themselves live in the template preferences.
		return new AirDrPreferences(Preferences.getInstance().getTemplatePrefs());
	}

	public boolean needTermsOfUse() {
		String id = getSubscriberId();
		// Acceptance is stored per subscriber id, so a different account on the same device is
		// asked again.
		return isLogged() && id != null && !getPrefs().getTermsOfUse(id);
	}

	public void acceptTermsOfUse() {
		String id = getSubscriberId();
		if (id != null) {
			getPrefs().saveTermsOfUse(id);
		}
	}

	/**
	 * Refreshes at once and then every APPOINTMENTS_REFRESH_PERIOD until the app closes.
	 */
	public void onApplicationOpen(boolean wasClosed, String source) {
		// Removing first keeps a single refresh chain when open is called twice without a close.
		mHandler.removeCallbacks(mRefreshTask);
		// Posted rather than run directly, so the first refresh also runs on the main thread in a
		// later loop pass.
		mHandler.post(mRefreshTask);
		if (isLogged()) {
			// Without a login no insurance request is made here.
			refreshInsurance(false, null);
		}
	}

	public void onApplicationClose() {
		mHandler.removeCallbacks(mRefreshTask);
	}

	/**
	 * After a login through the insurance path an empty insurance list tells the user so; a logout
	 * drops everything of the user. The messages are read again for whoever is signed in.
	 */
	public void onPortalLoginChange() {
		if (isLogged()) {
			mMessages.clear();
			refreshAppointments(false);
			// The flag is read now and cleared at once, because the listener runs only after the
			// answer, and a later login must not see it.
			final boolean insuranceLogin = mWasInsuranceLogin;
			mWasInsuranceLogin = false;
			refreshInsurance(false, new UpdateListener() {
				@Override
				public void onFinished(boolean success) {
					if (insuranceLogin && !hasActiveInsurance()) {
						showMessage(AirDrConstants.AIRDR_NO_INSURANCE);
					}
				}
			});
		} else {
			mWasInsuranceLogin = false;
			// On logout the insurance list, appointments, user type, doctor ids and messages are
			// all emptied without any request.
			mInsurances.clear();
			updateAppointments(null);
			mMessages.clear();
		}
	}

	public void onNotificationReceived(int appointmentId, String data) {
		// Posted to the main-looper handler so the clearing and the refresh run on the main
		// thread, as the timed refresh does.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mMessages.clear();
				refreshAppointments(false);
			}
		});
	}

	// insurance

	public void setWasInsuranceLogin(boolean wasInsuranceLogin) {
		mWasInsuranceLogin = wasInsuranceLogin;
	}

	public InsurancesList getAllInsurances() {
		return mInsurances;
	}

	public Insurance getActiveInsurance() {
		return mInsurances.getActiveInsurance(-1);
	}

	public boolean hasActiveInsurance() {
		return getActiveInsurance() != null;
	}

	/**
	 * Asks with the portal user name and password; 401 or 403 means the user has no insurance.
	 */
	public void refreshInsurance(final boolean showDialog, final UpdateListener listener) {
		FieldManager fields = FieldManager.getInstance();
		String userName = fields.getCommonField(FieldName.USER_NAME).getString();
		String password = fields.getCommonField(FieldName.PASSWORD).getString();
		// Without stored credentials the list is emptied, no request is sent and the listener gets
		// false.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			mInsurances.clear();
			finish(listener, false);
			return;
		}
		RequestPost request = new RequestPost(getUrl("insurances"));
		request.addParam("username", userName);
		request.addParam("password", password);
		showWaiting(showDialog);
		send(request, new HttpJsonArrayListener() {
			@Override
			public void onHttpTaskSuccess(JSONArray json) {
				closeWaiting(showDialog);
				boolean success = true;
				try {
					// If parsing fails the listener gets false, but the expiry check still runs on
					// the list as it stands.
					mInsurances.update(json);
				} catch (JSONException e) {
					e.printStackTrace();
					success = false;
				}
				checkInsuranceExpired();
				finish(listener, success);
			}

			@Override
			public void onHttpTaskFailure(int code, String message) {
				closeWaiting(showDialog);
				// Any other failure code keeps the previous list, so a failed request does not by
				// itself remove the user's insurances.
				if (code == 401 || code == 403) {
					mInsurances.clear();
				}
				finish(listener, false);
			}
		});
	}

	/**
	 * The expiry message shows once while the user has policies and none is active; an active
	 * policy, or none at all, arms it again.
	 */
	private void checkInsuranceExpired() {
		AirDrPreferences prefs = getPrefs();
		// Example: the user has policies, none is active and the flag is unset, so the message
		// shows once and the flag is set. Later refreshes in the same state show nothing, and once
		// a policy is active again the flag is reset.
		if (mInsurances.isEmpty() || hasActiveInsurance()) {
			prefs.insExpiredShowed(false);
		} else if (!prefs.isInsExpiredShowed()) {
			prefs.insExpiredShowed(true);
			showMessage(AirDrConstants.AIRDR_INSURANCE_EXPIRED);
		}
	}

	// appointments

	public void refreshAppointments(boolean showDialog) {
		refreshAppointments(showDialog, null);
	}

	/**
	 * Without a portal login the list is emptied and no request is made. An answer equal to the
	 * last one keeps the appointments as they are, with the choices made on them.
	 */
	public void refreshAppointments(final boolean showDialog, final UpdateListener listener) {
		String subscriberId = getSubscriberId();
		// Both a portal login and a subscriber id are needed; otherwise the listener gets false.
		if (!isLogged() || subscriberId == null) {
			updateAppointments(null);
			finish(listener, false);
			return;
		}
		RequestGet request = new RequestGet(getUrl("appointments"));
		request.addParam("subscriberId", subscriberId);
		showWaiting(showDialog);
		send(request, new HttpJsonListener() {
			@Override
			public void onHttpTaskSuccess(JSONObject json) {
				closeWaiting(showDialog);
				// When the text matches, nothing is rebuilt, so the appointment objects keep the
				// day, time and doctor chosen on them. The page is refreshed only when a UI is
				// attached.
				if (!TextUtils.equals(json.toString(), mAppointmentsJson)) {
					updateAppointments(json.toString());
					if (getUI() != null) {
						getUI().refreshNormalPage();
					}
				}
				// The listener gets true whether or not the content changed.
				finish(listener, true);
			}

			@Override
			public void onHttpTaskFailure(int code, String message) {
				closeWaiting(showDialog);
				finish(listener, false);
			}
		});
	}

	/**
	 * Appointments whose doctor article is not in the template are left out. The list is kept
	 * newest (highest id) first.
	 */
	private void updateAppointments(String text) {
		// Old appointments release their data before the list is dropped.
		for (Appointment appointment : mAppointments) {
			appointment.destroyData();
		}
		mAppointments.clear();
		mAppointmentsJson = text;
		// Reset before parsing, so a null or unreadable answer leaves a patient with no doctor
		// ids.
		mUserType = AirDrConstants.PATIENT;
		mDoctorIds = null;
		if (text == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(text);
			// Must be read before the appointments, since parseAppointment builds each one with
			// isDoctor(), which depends on this value.
			mUserType = json.optInt("userType", AirDrConstants.PATIENT);
			JSONArray ids = json.optJSONArray("doctorIds");
			if (ids != null) {
				mDoctorIds = new String[ids.length()];
				for (int i = 0; i < ids.length(); i++) {
					mDoctorIds[i] = ParseUtils.optString(ids, i);
				}
			}
			JSONArray list = json.optJSONArray("appointments");
			for (int i = 0; list != null && i < list.length(); i++) {
				Appointment appointment = parseAppointment(list.getJSONObject(i));
				if (appointment != null) {
					mAppointments.add(appointment);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Example: ids 7, 12, 9 end up as 12, 9, 7. getFirstAppointment and
		// getNextActionAppointment rely on this order.
		Collections.sort(mAppointments, new Comparator<Appointment>() {
			@Override
			public int compare(Appointment lhs, Appointment rhs) {
				return rhs.appointmentId - lhs.appointmentId;
			}
		});
		// init runs only after the sort, on the final list.
		for (Appointment appointment : mAppointments) {
			appointment.init();
		}
	}

	private Appointment parseAppointment(JSONObject json) throws JSONException {
		Appointment appointment = new Appointment(json, isDoctor());
		// The doctor is looked up by base id; the clinic lookup result is passed as it comes, even
		// when no article matches.
		Data doctor = mModel != null ? mModel.getDataByBaseId(appointment.doctorArticleId) : null;
		if (doctor == null) {
			return null;
		}
		appointment.setData(doctor, mModel.getDataByBaseId(appointment.clinicArticleId));
		return appointment;
	}

	public Appointment getAppointment(String articleId) {
		for (Appointment appointment : mAppointments) {
			// Matches the article id of the appointment's data, not the server's appointmentId.
			if (appointment.getId().equals(articleId)) {
				return appointment;
			}
		}
		return null;
	}

	public boolean isAppointmentExists(String articleId) {
		return getAppointment(articleId) != null;
	}

	public Appointment getFirstAppointment() {
		// The newest appointment, because of the sort in updateAppointments.
		return mAppointments.isEmpty() ? null : mAppointments.get(0);
	}

	/**
	 * The type is one of AirDrConstants.APPOINTMENTS_*, as Appointment.passFilter takes it.
	 */
	public List<Data> getAppointmentList(int type) {
		List<Data> list = new ArrayList<Data>();
		for (Appointment appointment : mAppointments) {
			if (appointment.passFilter(type)) {
				list.add(appointment.getData());
			}
		}
		return list;
	}

	public boolean hasAppointments(int type) {
		for (Appointment appointment : mAppointments) {
			if (appointment.passFilter(type)) {
				return true;
			}
		}
		return false;
	}

	public int getActiveAppointmentsCount() {
		int count = 0;
		for (Appointment appointment : mAppointments) {
			if (appointment.isActive()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A doctor acts first on a new request, then on a confirmed visit due within the hour; a
	 * patient first on a proposed time, then on rating a visit.
	 */
	public Appointment getNextActionAppointment() {
		boolean doctor = isDoctor();
		for (Appointment appointment : mAppointments) {
			// The first pass runs over the newest-first list, so the newest request (for a doctor)
			// or proposed time (for a patient) wins over anything found in the second pass.
			if (appointment.status == (doctor ? AirDrConstants.STATUS_REQUESTED : AirDrConstants.STATUS_CONFIRM_TIME)) {
				return appointment;
			}
		}
		for (Appointment appointment : mAppointments) {
			// A doctor's visit needs a set time and availableConfirmVisit; a patient's visit must
			// be in status VISITED and still active.
			if (doctor ? appointment.status == AirDrConstants.STATUS_VISIT_CONFIRMED && appointment.time != null
					&& appointment.availableConfirmVisit()
					: appointment.status == AirDrConstants.STATUS_VISITED && appointment.isActive()) {
				return appointment;
			}
		}
		return null;
	}

	/**
	 * The user's doctors that offer the kind of visit the appointment asks for (clinic or home),
	 * with that clinic.
	 */
	public List<SelectDoctorItem> getSelectDoctorItems(Appointment appointment) {
		List<SelectDoctorItem> items = new ArrayList<SelectDoctorItem>();
		// Without doctor ids or a template the list is empty.
		if (mDoctorIds == null || mModel == null) {
			return items;
		}
		Data appointmentClinic = appointment.getClinicData();
		// An appointment without clinic data counts as a clinic visit.
		boolean clinicVisit = appointmentClinic == null || AirDrUtils.isClinic(appointmentClinic);
		for (String doctorId : mDoctorIds) {
			Data doctor = mModel.getDataByBaseId(doctorId);
			if (doctor == null) {
				continue;
			}
			DoctorClinics clinics = new DoctorClinics(doctor);
			// Doctors without a place of the needed kind are skipped.
			DoctorClinic clinic = clinicVisit ? clinics.clinic : clinics.home;
			if (clinic == null) {
				continue;
			}
			SelectDoctorItem item = new SelectDoctorItem();
			item.doctor = doctor;
			item.clinic = clinic.data;
			item.doctorName = doctor.getTagValue(3);
			item.clinicName = clinic.data.getTagValue(3);
			// Example: doctor title "Dr A" and clinic title "Main St" give "Dr A, Main St"; a
			// clinic without a title gives the doctor's title alone.
			item.title = item.clinicName != null ? item.doctorName + ", " + item.clinicName : item.doctorName;
			items.add(item);
		}
		return items;
	}

	/**
	 * Whether the day and time chosen on a request fall in a range the patient asked for; for an
	 * urgent request, whether they are at most PARAM_ASAP_TIME seconds from now.
	 */
	public boolean matchSelectedInTime(Appointment appointment) {
		if (!appointment.isDateTimeSelected()) {
			return false;
		}
		if (appointment.isUrgent()) {
			Date date = AirDrUtils.getDateByDateTime(appointment.getSelectedDay(), appointment.getSelectedTime());
			// Example: with PARAM_ASAP_TIME 3600, a chosen time up to 3,600,000 ms ahead passes. A
			// time already past gives a negative difference and passes as well.
			return date.getTime() - System.currentTimeMillis() <= AirDrConstants.PARAM_ASAP_TIME * 1000L;
		}
		// The range index is negative when the time lies in no range, which gives false; otherwise
		// the result is the patient's flag for that range.
		int index = AirDrUtils.getRangeIndexByTime(appointment.getSelectedDayWithOffset(), appointment.getSelectedTime());
		return index >= 0 && appointment.ranges[index];
	}

	public void retrieveAppointment(int appointmentId, final AppointmentCallback callback) {
		RequestGet request = new RequestGet(getUrl("appointment"));
		String subscriberId = getSubscriberId();
		// Without a subscriber id the request is still sent, just without that parameter.
		if (subscriberId != null) {
			request.addParam("subscriberId", subscriberId);
		}
		request.addParam("appointmentId", appointmentId);
		send(request, new HttpJsonListener() {
			@Override
			public void onHttpTaskSuccess(JSONObject json) {
				Appointment appointment = null;
				try {
					appointment = parseAppointment(json);
					// When the doctor article is not in the template, an unlinked appointment is
					// built from the same JSON so its status can still be read. A JSON error
					// leaves null.
					if (appointment == null) {
						appointment = new Appointment(json, isDoctor());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.onFinished(appointment);
			}

			@Override
			public void onHttpTaskFailure(int code, String message) {
				callback.onFinished(null);
			}
		});
	}

	/**
	 * The change is sent only if the server still holds the status the user saw; otherwise the
	 * user is told of the conflict and the list is reloaded.
	 */
	public void setAppointmentStatusSafely(final Appointment appointment, final int status, final UpdateListener listener) {
		retrieveAppointment(appointment.appointmentId, new AppointmentCallback() {
			@Override
			public void onFinished(Appointment current) {
				// A null result means the fetch failed; nothing is sent.
				if (current == null) {
					finish(listener, false);
				} else if (current.status != appointment.status) {
					showMessage(AirDrConstants.AIRDR_DATA_CONFLICT);
					refreshAppointments(false, null);
					finish(listener, false);
				} else {
					setAppointmentStatus(appointment, status, listener);
				}
			}
		});
	}

	public void setAppointmentStatus(final Appointment appointment, final int status, final UpdateListener listener) {
		RequestPost request = new RequestPost(getUrl("appointment/status"));
		addParam(request, "subscriberId", getSubscriberId(), true);
		request.addParam("appointmentId", appointment.appointmentId);
		request.addParam("status", status);
		// Date, time, doctor and clinic are sent only when a request is accepted and a day and
		// time were chosen; other changes carry the status alone, plus extras for a visit.
		if (isAccept(appointment.status, status) && appointment.isDateTimeSelected()) {
			// The selected day is an offset from today; getDateByOffset turns it into a date,
			// which DATE_FORMAT writes out.
			request.addParam("date", AirDrConstants.DATE_FORMAT.format(AirDrUtils.getDateByOffset(appointment.getSelectedDay())));
			request.addParam("time", AirDrConstants.TIME_FORMAT.format(appointment.getSelectedTime().toDate()));
			addParam(request, "doctorArticleId", appointment.getSelectedDoctorArticle(), true);
			addParam(request, "clinicArticleId", appointment.getSelectedClinicArticle(), true);
		}
		if (status == AirDrConstants.STATUS_VISITED) {
			request.addParam("extras", getExtrasJson(appointment).toString());
		}
		send(request, new HttpStatusListener() {
			@Override
			public void onHttpTaskSuccess() {
				if (status == AirDrConstants.STATUS_VISITED) {
					// Local extras are cleared only after the server took them, so a failed send
					// keeps them for another try.
					appointment.getLocalExtras().clear();
				}
				refreshAfterChange(listener);
			}

			@Override
			public void onHttpTaskFailure(int code, String message) {
				finish(listener, false);
			}
		});
	}

	/**
	 * Accepting a request is the change from status 1 to 5 (new time proposed) or 9 (confirmed).
	 */
	static boolean isAccept(int fromStatus, int toStatus) {
		return fromStatus == AirDrConstants.STATUS_REQUESTED
				&& (toStatus == AirDrConstants.STATUS_CONFIRM_TIME || toStatus == AirDrConstants.STATUS_VISIT_CONFIRMED);
	}

	private JSONArray getExtrasJson(Appointment appointment) {
		JSONArray extras = new JSONArray();
		try {
			for (ExtraItem item : appointment.getLocalExtras().getList()) {
				JSONObject extra = new JSONObject();
				extra.put("notes", item.notes());
				// The price of each extra is sent under the key "amount".
				extra.put("amount", item.price());
				extras.put(extra);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return extras;
	}

	/**
	 * A doctor cannot book, and a patient cannot hold two active appointments with one doctor.
	 */
	public void createAppointment(Data clinic, PaymentToken token, Insurance insurance, UpdateListener listener) {
		// The check uses the user type from the last appointments answer.
		if (isDoctor()) {
			showMessage(AirDrConstants.AIRDR_DOCTOR_CANNOT_REQUEST);
			finish(listener, false);
			return;
		}
		Data doctor = clinic.getParentData();
		for (Appointment appointment : mAppointments) {
			// Skipped when the clinic has no parent doctor; only active appointments with the same
			// doctor base id block a new booking.
			if (doctor != null && appointment.isActive() && TextUtils.equals(appointment.doctorArticleId, doctor.baseId)) {
				showMessage(AirDrConstants.AIRDR_CONCURRENT_APPOINTMENTS);
				finish(listener, false);
				return;
			}
		}
		List<MediaPickData> photos = FieldManager.getInstance().getAllPickedMedia(AirDrConstants.FIELD_PHOTO);
		// encode is true only when no photo is picked; the same flag goes to every text field, so
		// all fields match the body format.
		boolean encode = photos.isEmpty();
		RequestPost request = new RequestPost(getUrl("appointment/create"));
		fillAppointment(request, clinic, encode);
		if (token != null) {
			addParam(request, "paymentToken", token.getToken(), encode);
			addParam(request, "paymentCardSuffix", token.getSuffix(), encode);
		}
		if (insurance != null) {
			// Sent only when an insurance is given; a card token and an insurance can both go in
			// one request.
			request.addParam("insuranceDetailsId", insurance.detailsId);
		}
		sendChange(request, photos, listener);
	}

	/**
	 * A patient changes a request: the fields of a new booking, for the given clinic.
	 */
	public void editAppointment(Appointment appointment, Data clinic, UpdateListener listener) {
		List<MediaPickData> photos = FieldManager.getInstance().getAllPickedMedia(AirDrConstants.FIELD_PHOTO);
		boolean encode = photos.isEmpty();
		RequestPost request = new RequestPost(getUrl("appointment/edit"));
		request.addParam("appointmentId", appointment.appointmentId);
		fillAppointment(request, clinic, encode);
		sendChange(request, photos, listener);
	}

	/**
	 * Sends the rating and review the user gave the visit.
	 */
	public void editAppointment(Appointment appointment, UpdateListener listener) {
		RequestPost request = new RequestPost(getUrl("appointment/edit"));
		addParam(request, "subscriberId", getSubscriberId(), true);
		request.addParam("appointmentId", appointment.appointmentId);
		GMPlugInAirDoctorRatingStars stars = ExternalManagers.getPlugIn(GMPlugInAirDoctorRatingStars.class);
		// The rating comes from the rating-stars plug-in when it exists; otherwise the
		// appointment's current rating is sent.
		request.addParam("rating", stars != null ? stars.getRating() : appointment.rating);
		addParam(request, "review", FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_REVIEW).getString(), true);
		// An empty photo list keeps this a plain form with no parts callback.
		sendChange(request, new ArrayList<MediaPickData>(), listener);
	}

	private void fillAppointment(RequestPost request, Data clinic, boolean encode) {
		FieldManager fields = FieldManager.getInstance();
		// The clinic's parent article is the doctor; without one, doctorArticleId is left out.
		Data doctor = clinic.getParentData();
		addParam(request, "subscriberId", getSubscriberId(), encode);
		addParam(request, "doctorArticleId", doctor != null ? doctor.baseId : null, encode);
		addParam(request, "clinicArticleId", clinic.baseId, encode);
		// The urgent tab sends an all-false array of RANGES_SIZE; otherwise the ranges picked in
		// the book-hours plug-in for this clinic are sent.
		boolean urgent = mActiveTab == AirDrConstants.TAB__URGENT;
		boolean[] ranges = urgent ? new boolean[AirDrConstants.RANGES_SIZE]
				: ExternalManagers.getPlugIn(GMPlugInAirDoctorBookHours.class, true).getRanges(clinic.id);
		request.addParam("appointmentType", getAppointmentType(urgent, ranges));
		request.addParam("ranges", AirDrUtils.convertRangesToToken(ranges));
		addParam(request, "notes", fields.getCommonField(AirDrConstants.FIELD_NOTES).getString(), encode);
		addParam(request, "patientFirstName", fields.getCommonField(AirDrConstants.FIELD_PATIENT_FIRST_NAME).getString(), encode);
		addParam(request, "patientLastName", fields.getCommonField(AirDrConstants.FIELD_PATIENT_LAST_NAME).getString(), encode);
		addParam(request, "patientPhone", fields.getCommonField(AirDrConstants.FIELD_PATIENT_PHONE).getString(), encode);
		addParam(request, "patientEmail", fields.getCommonField(AirDrConstants.FIELD_PATIENT_EMAIL).getString(), encode);
		addParam(request, "address", fields.getCommonField(AirDrConstants.FIELD_ADDRESS).getString(), encode);
		addParam(request, "careOf", fields.getCommonField(AirDrConstants.FIELD_CONTACT_NAME).getString(), encode);
		// An unset birthday leaves patientBirthday out.
		Date birthday = ((FieldPicker) fields.getField(AirDrConstants.FIELD_PATIENT_BIRTHDAY)).getDate();
		if (birthday != null) {
			request.addParam("patientBirthday", AirDrConstants.DATE_FORMAT.format(birthday));
		}
		int gender = ((FieldRadioButton) fields.getField(AirDrConstants.RADIO_GENDER)).getSelectedValue();
		// Radio value 0 sends MALE; any other value sends FEMALE.
		request.addParam("patientGender", gender == 0 ? AirDrConstants.MALE : AirDrConstants.FEMALE);
		boolean saveCard = ((FieldCheckBox) fields.getField(AirDrConstants.CHECKBOX_PRESERVE)).isChecked();
		request.addParam("paymentDetailsSaved", saveCard ? 1 : 0);
	}

	/**
	 * Urgent wins; otherwise a request with any night range (index 9-11) is out of hours.
	 */
	static int getAppointmentType(boolean urgent, boolean[] ranges) {
		if (urgent) {
			return AirDrConstants.TYPE_URGENT;
		}
		// Example: not urgent and only index 10 chosen gives TYPE_OUT_OF_HOURS if
		// isRangeIndexOutOfHours(10) holds. Only regular ranges, or none at all, give
		// TYPE_REGULAR.
		for (int i = 0; i < ranges.length; i++) {
			if (ranges[i] && AirDrUtils.isRangeIndexOutOfHours(i)) {
				return AirDrConstants.TYPE_OUT_OF_HOURS;
			}
		}
		return AirDrConstants.TYPE_REGULAR;
	}

	private void sendChange(RequestPost request, final List<MediaPickData> photos, final UpdateListener listener) {
		// Built through createTask, so it carries the same credentials as send.
		HttpClientTask task = createTask(request);
		if (!photos.isEmpty()) {
			// The parts are built only when the task asks for them, each photo sized to
			// Portal.UPLOAD_PICTURE_SIZE. Photos for which ImagePart.create gives null are
			// skipped, and the request still goes.
			task.setPartsCallback(new PreparePartsCallback() {
				@Override
				public List<Part> prepareParts() {
					List<Part> parts = new ArrayList<Part>();
					for (MediaPickData photo : photos) {
						ImagePart part = ImagePart.create(photo.path, photo.name, Portal.UPLOAD_PICTURE_SIZE);
						if (part != null) {
							parts.add(part);
						}
					}
					return parts;
				}
			});
		}
		task.start(new HttpStatusListener() {
			@Override
			public void onHttpTaskSuccess() {
				refreshAfterChange(listener);
			}

			@Override
			public void onHttpTaskFailure(int code, String message) {
				finish(listener, false);
			}
		});
	}

	/**
	 * A change that the server took counts as done once the list has been reloaded, whatever the
	 * reload gives.
	 */
	private void refreshAfterChange(final UpdateListener listener) {
		refreshAppointments(false, new UpdateListener() {
			@Override
			public void onFinished(boolean success) {
				// The listener gets true even when the reload fails, because the change itself was
				// accepted.
				finish(listener, true);
			}
		});
	}

	/**
	 * Card number and expiry come from the payment fields; without them the user is told and no
	 * request is made.
	 */
	public void getPaymentToken(PaymentTokenListener listener) {
		FieldManager fields = FieldManager.getInstance();
		String number = fields.getCommonField(AirDrConstants.FIELD_CARD_NUMBER).getString();
		// The expiry comes from the common EXPIRATION picker, not from a field of AirDrConstants.
		Expiration expiration = ((FieldPicker) fields.getField(FieldName.EXPIRATION)).getExpiration();
		if (TextUtils.isEmpty(number) || expiration == null) {
			showMessage(AirDrConstants.AIRDR_NO_PAYMENT_DETAILS);
			// The listener gets a null error and the portal is never asked.
			listener.onTokenError(null);
			return;
		}
		Portal.getInstance().getPaymentToken(number, expiration, listener);
	}

	/**
	 * For an appointment: whether it is paid by insurance; for any other article: whether the user
	 * is insured now.
	 */
	public boolean checkCustomVisibility(String articleId) {
		Appointment appointment = getAppointment(articleId);
		if (appointment != null) {
			// An insuranceDetailsId of 0 means the appointment carries no insurance.
			return appointment.insuranceDetailsId != 0;
		}
		return hasActiveInsurance();
	}

	// messages

	public List<Data> getMessages() {
		return mMessages.getData();
	}

	private class Messages extends FetchDataTask implements HttpJsonArrayListener {

		@Override
		protected void doFetchData() {
			String subscriberId = getSubscriberId();
			if (!isLogged() || subscriberId == null) {
				// With no user, an empty list is reported and no request is sent.
				onFetchFinished(new ArrayList<Data>());
				return;
			}
			RequestGet request = new RequestGet(getUrl("messages"));
			request.addParam("subscriberId", subscriberId);
			send(request, this);
		}

		@Override
		public void onHttpTaskSuccess(JSONArray json) {
			try {
				List<Data> list = new ArrayList<Data>();
				for (int i = 0; i < json.length(); i++) {
					// Each message gets a fresh article id from ExternalManagers and is added to
					// the model as external data before the list is reported.
					MessageData message = new MessageData(ExternalManagers.getNextArticleId(), json.getJSONObject(i));
					mModel.addExternalData(message);
					list.add(message);
				}
				onFetchFinished(list);
			} catch (JSONException e) {
				e.printStackTrace();
				// Both a parse failure and an HTTP failure report null, unlike the empty list
				// reported when no user is signed in.
				onFetchFinished(null);
			}
		}

		@Override
		public void onHttpTaskFailure(int code, String message) {
			onFetchFinished(null);
		}
	}

	// doctor, clinic and visit-place tab of the booking wizard

	private boolean[] getTabTypes(String doctorId) {
		// Three flags filled by DoctorClinics.getTypes and indexed like the tabs; all false when
		// the doctor or template is unknown.
		boolean[] types = new boolean[3];
		Data doctor = (mModel != null && doctorId != null) ? mModel.getData(doctorId) : null;
		if (doctor != null) {
			new DoctorClinics(doctor).getTypes(types);
		}
		return types;
	}

	/**
	 * A tab the doctor does not offer gives way to the first one it does. Returns whether the
	 * doctor or the tab changed; a new doctor drops the chosen urgent clinic.
	 */
	public boolean selectTab(String doctorId, int tab) {
		boolean[] types = getTabTypes(doctorId);
		// Example: types {true, false, true} with tab 1 gives tab 0. If no flag is true, the tab
		// is kept as given.
		if (tab < 0 || tab >= types.length || !types[tab]) {
			for (int i = 0; i < types.length; i++) {
				if (types[i]) {
					tab = i;
					break;
				}
			}
		}
		// Two nulls count as equal, so clearing an already empty selection changes nothing.
		boolean doctorChanged = !TextUtils.equals(doctorId, mSelectedDoctorId);
		boolean changed = doctorChanged || tab != mActiveTab;
		if (doctorChanged) {
			mUrgentClinicId = null;
		}
		mSelectedDoctorId = doctorId;
		mActiveTab = tab;
		return changed;
	}

	/**
	 * Takes the appointment's doctor, and its clinic as the tab: urgent, home visit or clinic.
	 */
	public void selectTab(Appointment appointment) {
		mSelectedDoctorId = appointment.getDoctorArticleId();
		Data clinic = appointment.getClinicData();
		if (appointment.isUrgent()) {
			mActiveTab = AirDrConstants.TAB__URGENT;
			mUrgentClinicId = appointment.getClinicArticleId();
		} else {
			// A place that is both a home visit and a clinic opens the clinic tab, and so does an
			// appointment without clinic data.
			mActiveTab = (clinic != null && AirDrUtils.isHomeVisit(clinic) && !AirDrUtils.isClinic(clinic))
					? AirDrConstants.TAB__HOME : AirDrConstants.TAB__CLINIC;
			mUrgentClinicId = null;
		}
	}

	public int getActiveTab() {
		return mActiveTab;
	}

	public boolean hasTabValue(int tab) {
		// With no selected doctor all flags are false.
		return getTabTypes(mSelectedDoctorId)[tab];
	}

	/**
	 * The clinic of the active tab; in the urgent tab the chosen urgent clinic, or the doctor's
	 * first urgent one.
	 */
	public String getSelectedClinic() {
		Data doctor = (mModel != null && mSelectedDoctorId != null) ? mModel.getData(mSelectedDoctorId) : null;
		if (doctor == null) {
			return null;
		}
		DoctorClinics clinics = new DoctorClinics(doctor);
		switch (mActiveTab) {
		case AirDrConstants.TAB__CLINIC:
			return clinics.clinic != null ? clinics.clinic.getId() : null;
		case AirDrConstants.TAB__HOME:
			return clinics.home != null ? clinics.home.getId() : null;
		default:
			String first = null;
			// In the urgent tab, mUrgentClinicId is returned only while it is one of the doctor's
			// urgent clinics; otherwise the first urgent clinic in list order, or null when there
			// is none.
			for (DoctorClinic clinic : clinics.list) {
				if (clinic.urgent) {
					if (clinic.getId().equals(mUrgentClinicId)) {
						return mUrgentClinicId;
					}
					if (first == null) {
						first = clinic.getId();
					}
				}
			}
			return first;
		}
	}

	public boolean setUrgentClinic(String clinicId) {
		// The result tells whether the choice changed; the same id returns false.
		if (TextUtils.equals(clinicId, mUrgentClinicId)) {
			return false;
		}
		mUrgentClinicId = clinicId;
		return true;
	}

	public boolean isUrgentClinic(String clinicId) {
		// True only in the urgent tab and only for the clinic getSelectedClinic currently resolves
		// to.
		return mActiveTab == AirDrConstants.TAB__URGENT && TextUtils.equals(clinicId, getSelectedClinic());
	}

	/**
	 * The title of the first specialty under "!Specialties" in the given collection.
	 */
	public String getDoctorCategory(String specialization) {
		if (mModel == null) {
			return null;
		}
		// The children of the article with base id "!Specialties" are checked in order; the first
		// that belongs to the collection gives its tag 3.
		for (Data specialty : mModel.getChildArticles(mModel.getArticleIdByBaseId("!Specialties"))) {
			if (specialty.belongsToCollection(specialization)) {
				return specialty.getTagValue(3);
			}
		}
		return null;
	}

	public AirDrSearch getSearch() {
		// Created once on first use with the application instance.
		if (mSearch == null) {
			mSearch = new AirDrSearch(GaiaApp.getInstance());
		}
		return mSearch;
	}

	/**
	 * True when doctors can be ranked by distance: a current location, or a picked address with the
	 * location filter on.
	 */
	public boolean hasLocation() {
		// A current location is enough on its own; a picked address counts only while the location
		// filter is enabled.
		return LocationService.getCurrentLocation() != null
				|| (new LocationFilter().isEnabled() && AirDrUtils.getSelectedLocation() != null);
	}

	/**
	 * Opens the tip page with the article of the given base id, at most once per TIP_PERIOD.
	 */
	public void showTip(String tipBaseId) {
		String articleId = mModel != null ? mModel.getArticleIdByBaseId(tipBaseId) : null;
		if (articleId == null || getUI() == null) {
			return;
		}
		AirDrPreferences prefs = getPrefs();
		long now = System.currentTimeMillis();
		if (!isTipDue(prefs.getTipLastTime(tipBaseId), now)) {
			return;
		}
		// The time is stored per tip base id before the page opens.
		prefs.setTipLastTime(tipBaseId, now);
		getUI().openPage(AirDrConstants.PAGE_TIP, articleId);
	}

	static boolean isTipDue(long lastTime, long now) {
		// Example: lastTime 0 is due at once. Shown 23 h ago gives 82,800,000 < 86,400,000, so it
		// is not due; after 25 h it is due.
		return lastTime == 0 || now - lastTime >= TIP_PERIOD;
	}

	// availability

	private final AvailabilityCallback mAvailabilityCallback = new AvailabilityCallback() {
		@Override
		public void addAvailabilityItem(AvailabilityItem item) {
			// One index across all clinics, keyed by item id, so getAvailabilityItem and
			// removeAvailabilityItem find an item without knowing its clinic.
			mAvailabilityItems.put(item.id, item);
		}

		@Override
		public void removeAvailabilityItem(AvailabilityItem item) {
			mAvailabilityItems.remove(item.id);
		}
	};

	/**
	 * Built on first use from the clinic's tag; null for an unknown article.
	 */
	private Availability getAvailability(String articleId) {
		Availability availability = mAvailabilities.get(articleId);
		if (availability == null && mModel != null && articleId != null) {
			Data data = mModel.getData(articleId);
			if (data != null) {
				String token = data.getTagValue(TAG_AVAILABILITY);
				// An empty tag is handled the same as a missing one.
				if (TextUtils.isEmpty(token)) {
					token = null;
				}
				availability = new Availability(token, mAvailabilityCallback);
				mAvailabilities.put(articleId, availability);
				// The token read from the article becomes the saved baseline for resetChanges.
				mAvailabilityTokens.put(articleId, token);
			}
		}
		return availability;
	}

	/**
	 * The day groups (as shown to patients) or the editable single ranges.
	 */
	public List<Data> getAvailabilityList(String articleId, boolean groups) {
		List<Data> list = new ArrayList<Data>();
		Availability availability = getAvailability(articleId);
		if (availability != null) {
			for (AvailabilityItem item : groups ? availability.groups : availability.items) {
				list.add(item.data);
			}
		}
		return list;
	}

	public AvailabilitySingleItem getAvailabilityItem(String itemId) {
		AvailabilityItem item = mAvailabilityItems.get(itemId);
		// Ids of items that are not single ranges, such as groups, give null.
		return item instanceof AvailabilitySingleItem ? (AvailabilitySingleItem) item : null;
	}

	public boolean addNewAvailabilityItem(String articleId) {
		Availability availability = getAvailability(articleId);
		return availability != null && availability.addNewItem();
	}

	public boolean removeAvailabilityItem(String itemId) {
		AvailabilitySingleItem item = getAvailabilityItem(itemId);
		return item != null && item.removeSelf();
	}

	/**
	 * Goes back to the last saved (or published) availability.
	 */
	public boolean resetChanges(String articleId) {
		Availability availability = getAvailability(articleId);
		if (availability == null) {
			return false;
		}
		// Rebuilds the items from the baseline token; getAvailability has just created one if none
		// was cached.
		availability.update(mAvailabilityTokens.get(articleId));
		return true;
	}

	/**
	 * Returns false, sending nothing, when ranges are invalid or overlap; otherwise the listener
	 * gets the outcome.
	 */
	public boolean saveChanges(final String articleId, final UpdateListener listener) {
		final Availability availability = getAvailability(articleId);
		final String token = availability != null ? availability.convertItemsToToken() : null;
		if (token == null) {
			return false;
		}
		RequestPost request = new RequestPost(getUrl("availability"));
		addParam(request, "subscriberId", getSubscriberId(), true);
		// The server gets the clinic's base id, while the caches here are keyed by article id.
		addParam(request, "clinicArticleId", mModel.getArticleBaseId(articleId), true);
		request.addParam("availability", token);
		send(request, new HttpStatusListener() {
			@Override
			public void onHttpTaskSuccess() {
				// The baseline moves only after a 200, so a reset after a failed save returns to
				// the previous saved token.
				mAvailabilityTokens.put(articleId, token);
				availability.update(token);
				finish(listener, true);
			}

			@Override
			public void onHttpTaskFailure(int code, String message) {
				finish(listener, false);
			}
		});
		// True means the request was sent, not that it was saved.
		return true;
	}

	public boolean checkAppointmentDay(String clinicId, int day) {
		Availability availability = getAvailability(clinicId);
		return availability != null && availability.checkAppointmentDay(day);
	}

	public boolean checkAppointmentTime(String clinicId, int day, int timeConst) {
		Availability availability = getAvailability(clinicId);
		return availability != null && availability.checkAppointmentTime(day, timeConst);
	}

	/**
	 * The value is tag 4 of the chosen "!TimeRange" article: INDEX_ANYTIME (0) means some time in
	 * the next PARAM_ANYTIME seconds, INDEX_URGENT (13) an emergency clinic or some time in the next
	 * PARAM_ASAP_TIME seconds, 1-12 the range index plus one; other values do not restrict.
	 */
	public boolean checkVisitTime(Data clinic, int value) {
		Availability availability = getAvailability(clinic.id);
		if (value == VisitTimeFilter.INDEX_URGENT) {
			return AirDrUtils.isEmergency(clinic)
					|| (availability != null && availability.checkAppointmentTime(AirDrConstants.PARAM_ASAP_TIME));
		}
		if (value == VisitTimeFilter.INDEX_ANYTIME) {
			return availability != null && availability.checkAppointmentTime(AirDrConstants.PARAM_ANYTIME);
		}
		// Example: value 3 checks range index 2, using the day from getDayByRange(2) and the time
		// from getTimeByRange(2).
		if (value > 0 && value <= AirDrConstants.RANGES_SIZE) {
			int index = value - 1;
			return availability != null && availability.checkAppointmentTime(AirDrUtils.getDayByRange(index),
					AirDrUtils.getTimeByRange(index));
		}
		// Values outside all the cases above never filter a clinic out.
		return true;
	}

	// requests

	private static String getUrl(String path) {
		// Example: "appointment/status" gives the services URL followed by
		// "/airdoctor/appointment/status".
		return Config.getServicesURL() + "/airdoctor/" + path;
	}

	private static void addParam(RequestPost request, String key, String value, boolean encode) {
		// A null value leaves the field out of the request rather than sending it empty.
		if (value != null) {
			request.addParam(key, value, encode);
		}
	}

	private HttpClientTask createTask(RequestAbstract request) {
		HttpClientTask task = new HttpClientTask(request);
		// send and sendChange both build their tasks here, so every request of the class carries
		// these credentials.
		task.useCredentials(Config.SERVICES_USER, Config.SERVICES_PASSWORD);
		return task;
	}

	private void send(RequestAbstract request, HttpTaskListener listener) {
		createTask(request).start(listener);
	}

	private static void finish(UpdateListener listener, boolean success) {
		// A null listener is allowed everywhere; the result is then dropped.
		if (listener != null) {
			listener.onFinished(success);
		}
	}

	private void showWaiting(boolean show) {
		// showWaiting and closeWaiting take the same flag, so a dialog opened for a request is
		// closed on both success and failure.
		if (show) {
			getManager().showWaitingDialog(TaskRunMode.DIM);
		}
	}

	private void closeWaiting(boolean show) {
		if (show) {
			getManager().closeWaitingDialog();
		}
	}

	private void showMessage(AppMessage message) {
		// With no UI attached the message is dropped silently.
		if (getUI() != null) {
			getUI().openMessageBox(message, null);
		}
	}
}
