/*
 * Central table of shared values for the appointment feature. It holds localized text keys, screen
 * and panel ids, and integer codes for tabs, visit types, statuses, filters, tags and payment
 * methods. It also holds form-field aliases, date formats and prebuilt user messages. Every member
 * is static, so values are set when the class is first loaded: final members never change, while
 * non-final ones keep Java's defaults (null for strings, 0 for ints) until some code assigns them.
 * Codes in different groups reuse the same small integers, so a value only has meaning together
 * with its group.
 */
package com.cybetec.services.data.airdr;

import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;
import com.cybetec.util.device.DeviceUtils;

import java.text.SimpleDateFormat;

public class AirDrConstants {
	
	/**
	 * Not final and not initialized, so these read as null until assigned at runtime.
	 */
	public static String PICKER_TITLE_DAY;
	public static String PICKER_TITLE_TIME;
	
	public static String PICKER_TITLE_DOCTOR;
	public static String PICKER_TITLE_PATIENT;
	public static String PICKER_TITLE_INSURANCE;
	
	/**
	 * The language check runs once, during class initialization, and the result is stored in a
	 * static final, so a later change of device language leaves the chosen key unchanged for the
	 * life of the loaded class.
	 */
	public static final String ARTICLE_PICKER_TITLES = DeviceUtils.isHebrewLang() ? 
			"!Strings-36" : "!Strings-5";
	
	public static final String ARTICLE_APPOINTMENT_SETTINGS = DeviceUtils.isHebrewLang() ? 
			"!Strings-37" : "!Strings-6";
	
	public static final String ARTICLE_FILTER_DESCRIPTION = DeviceUtils.isHebrewLang() ? 
			"!Strings-38" : "!Strings-8";
	
	/**
	 * Hex RGB string with no alpha component.
	 */
	public static final String SEARCH_HIGHLIGHT_COLOR = "#3796D1";

	/**
	 * These ids start at 0 and must be assigned before use; while unassigned they all equal 0, so
	 * a page check against one would also match any other unassigned page.
	 */
	public static int PAGE_DOCTOR;
	public static int PAGE_APPOINTMENTS;
	public static int PAGE_CATEGORY;
	
	public static int PAGE_WIZARD;

	public static int PAGE_TIME_RANGE;

	public static int PAGE_ACCEPT;

	public static int PAGE_ACCOUNT;

	public static int PAGE_TERMS_OF_USE;
	
	/**
	 * Unlike the assignable pages above, these ids are fixed, and they lie outside the 1000 to
	 * 1030 tag range below.
	 */
	public static final int PAGE_APPOINTMENT_CREATED_DAY = 10022;
	public static final int PAGE_TIP = 10043;
	public static final int PAGE_APPOINTMENT_CREATED_NIGHT = 10047;
	
	public static int PANEL_PAYMENT;

	public static int PANEL_PAYMENT_TYPES;

	public static int PANEL_DOCTORS;

	public static int PANEL_SAVED_CARD;

	public static int PANEL_APPOINTMENTS_PATIENT;
	
	public static int PANEL_APPOINTMENTS_DOCTOR;
	
	public static int PANEL_WIZARD;

	
	public static String TITLE_URGENT;
	public static String TITLE_ADDRESS;
	public static String TITLE_CONTACT;
	public static String TITLE_VISIT_TIME;
	public static String TITLE_TIME_SLOTS;
	public static String TITLE_EXTRA_NOTES;
	public static String TITLE_EXTRA_AMOUNT;

	public static int PANEL_TAB_CLINIC;
	public static int PANEL_TAB_HOME;
	public static int PANEL_TAB_URGENT;

	
	/**
	 * Zero-based tab positions, whereas the appointment tabs below start at 1.
	 */
	public static final int TAB__CLINIC = 0;
	public static final int TAB__HOME = 1;
	public static final int TAB__URGENT = 2;
	
	public static final int TAB_APPOINTMENTS_ACTIVE = 1;
	public static final int TAB_APPOINTMENTS_PAST = 2;
	
	public static final int TYPE_REGULAR = 0;
	public static final int TYPE_URGENT = 1;
	public static final int TYPE_OUT_OF_HOURS = 2;
	
	// appointment normal schedule statuses
	public static final int STATUS_REQUESTED = 1;
	/**
	 * Codes run from 1 to 15 without gaps; 0 is not a status, so an int field left at its default
	 * matches none of them.
	 */
	public static final int STATUS_DOCTOR_REFUSED = 2;
	public static final int STATUS_REQUEST_EXPIRED = 3;
	public static final int STATUS_REQUEST_CANCELLED = 4;
	public static final int STATUS_CONFIRM_TIME = 5;
	public static final int STATUS_TIME_REFUSED = 6;
	public static final int STATUS_CONFIRMATION_EXPIRED = 7;
	public static final int STATUS_DOCTOR_CANCELLED_REQUEST = 8;
	public static final int STATUS_VISIT_CONFIRMED = 9;
	public static final int STATUS_AUTOMATICALLY_CANCELLED = 10;
	public static final int STATUS_DOCTOR_CANCELLED_APPOINTMENT = 11;
	public static final int STATUS_PATIENT_CANCELLED_APPOINTMENT = 12;
	public static final int STATUS_VISITED = 13;
	public static final int STATUS_NOT_SCHEDULED = 14;
	public static final int STATUS_PAYMENT_FAILED = 15;
	
	public static final int CUSTOM_TAG_RATED_PRICE = 10001;
	public static final int CUSTOM_TAG_DISTANCE = 10002;
	
	public static final int RANGES_SIZE = 12;
	  
	public static final String CLINIC_COLLECTION = "c";
	public static final String RATING_COLLECTION = "r";
	public static final String HOME_VISIT_COLLECTION = "h";
	
	/**
	 * Initialized but not final, so these defaults can be replaced at runtime, and every reader
	 * sees the latest value.
	 */
	public static int PARAM_ANYTIME = 259200;
	
	public static int PARAM_ASAP_TIME = 18000;
	
	public static int PARAM_RATE_US_RETENTION = 2592000;
	
	public static int PARAM_APPOINTMENT_CANCELLATION = 21600;
	
	/**
	 * For example, 1 means DOCTOR here, but HOME_VISIT and TYPE_URGENT in the other groups.
	 */
	public static final int DOCTOR = 1;
	public static final int CLINIC = 0;

	
	public static final int AGGREGATOR = 2;
	
	public static final String COLLECTION_DENTIST = "dent";
	
	public static final int HOME_VISIT = 1;

	public static final int EMERGENCY = 2;
	public static final int PATIENT = 0;
	/**
	 * Gender is kept as a one-letter string, unlike the int codes around it.
	 */
	public static final String MALE = "M";
	public static final String FEMALE = "F";
	
	/**
	 * Filter codes run from 0 to 8 with no gaps.
	 */
	public static final int FILTER_TITLE = 0;
	public static final int FILTER_DISTANCE = 1;
	public static final int FILTER_GENDER = 2;
	public static final int FILTER_LANGUAGE = 3;
	public static final int FILTER_PRICE = 4;
	public static final int FILTER_RATING = 5;
	public static final int FILTER_HOME_VISIT = 6;

	public static final int FILTER_CLINIC = 7;

	public static final int FILTER_VISIT_TIME = 8;
	
	/**
	 * Aliases that map feature-specific roles onto generic FieldName slots; they are not final, so
	 * a slot can be remapped at runtime and every reader of the alias follows the change.
	 */
	public static FieldName FIELD_PATIENT_FIRST_NAME = FieldName.SHIPPING_FIRST_NAME;
	
	public static FieldName FIELD_PATIENT_LAST_NAME = FieldName.SHIPPING_LAST_NAME;
	
	public static FieldName FIELD_CONTACT_NAME = FieldName.EDIT_3;
	
	public static FieldName FIELD_PATIENT_PHONE = FieldName.PHONE;
	
	public static FieldName FIELD_PATIENT_EMAIL = FieldName.EMAIL;
	
	public static FieldName FIELD_PATIENT_BIRTHDAY = FieldName.BIRTHDAY;
	
	public static FieldName FIELD_NOTES = FieldName.MEMO_3;
	
	public static FieldName FIELD_REVIEW = FieldName.MEMO_2;
	
	public static FieldName FIELD_ADDRESS = FieldName.MEMO_1;
	
	public static FieldName FIELD_PHOTO = FieldName.PHOTO;
	
	public static FieldName FIELD_LOCATION = FieldName.LOCATION_MULTI;
	
	public static FieldName FIELD_SEARCH = FieldName.EDIT_4;
	
	public static FieldName RADIO_SORT = FieldName.RADIO_2;
	
	public static FieldName RADIO_LOCATION = FieldName.RADIO_3; 
	
	public static FieldName RADIO_GENDER = FieldName.RADIO_4;
	
	public static FieldName CHECKBOX_TODAY = FieldName.CHECKBOX_1;
	
	public static FieldName CHECKBOX_TOMORROW = FieldName.CHECKBOX_2;
	
	public static FieldName CHECKBOX_AFTER_TOMORROW = FieldName.CHECKBOX_3;
	
	public static FieldName CHECKBOX_PRESERVE = FieldName.CHECKBOX_5;

	public static FieldName FIELD_CARD_NUMBER = FieldName.CARD_NUMBER;
	
	public static FieldName FIELD_CARD_FIRST_NAME = FieldName.CARD_FIRST_NAME;
	
	public static FieldName FIELD_CARD_LAST_NAME = FieldName.CARD_LAST_NAME;
	
	public static FieldName FIELD_CARD_CVV = FieldName.CARD_CVV;

	public static FieldName FIELD_CARD_SUFFIX = FieldName.NUMBER_3;
	
	public static FieldName FIELD_CARD_EX_DATE = FieldName.EXPIRATION;
	
	public static FieldName FIELD_PRICE = FieldName.NUMBER_1;

	public static FieldName FIELD_EXTRA_AMOUNT = FieldName.ITEM_PRICE;
	
	public static FieldName FIELD_EXTRA_NOTES = FieldName.ITEM_NOTES;
	
	/**
	 * Both this and FIELD_EXTRA_NOTES resolve to ITEM_NOTES, so reading or writing one reads or
	 * writes the same field as the other.
	 */
	public static FieldName FIELD_DOCTOR_NOTES = FieldName.ITEM_NOTES;
	
	public static FieldName RADIO_VISIT_PLACE = FieldName.RADIO_5;
	
	public static final String TEXT_TIP_CATEGORY_PAGE = "!AirDrMessages-29-1";
	
	public static final String TEXT_TIP_DOCTOR_PAGE = "!AirDrMessages-29-2";

	public static final int PUSH_ACTION_OPEN = 0;
	
	public static final int PUSH_ACTION_ACCEPT = 1;
	
	public static final int APPOINTMENTS_ALL = 0;
	
	public static final int APPOINTMENTS_OLD = 1;
	
	public static final int APPOINTMENTS_TODAY = 2;
	
	public static final int APPOINTMENTS_TOMORROW = 3;
	
	public static final int APPOINTMENTS_AFTER_TOMORROW = 4;
	
	public static final int APPOINTMENTS_NOT_ACTIVE = 5;
	
	/**
	 * The values follow the order of the day, MORNING 0 through NIGHT 3, not the declaration
	 * order.
	 */
	public static final int AFTERNOON = 1;
	
	public static final int MORNING = 0;
	
	public static final int EVENING = 2;
	
	public static final int NIGHT = 3;
	
	public static final int TODAY = 0;
	public static final int TOMORROW = 1;
	public static final int DAY_AFTER = 2;
	
	/**
	 * Tag ids span 1000 to 1030 with gaps (1010, 1022, 1026 and 1029 are unused), and the last
	 * block is declared in descending order; a new tag needs a value not listed here to stay
	 * distinct.
	 */
	public static final int TAG_RATING_1 = 1000;
	public static final int TAG_RATING_2 = 1001;
	public static final int TAG_DISTANCE = 1002;
	public static final int TAG_REMAINING_TIME = 1003;
	public static final int TAG_CLINICS = 1004;
	public static final int TAG_PICTURE_1 = 1005;
	public static final int TAG_PICTURE_2 = 1006;
	public static final int TAG_PICTURE_3 = 1007;
	public static final int TAG_PICTURE_4 = 1008;
	public static final int TAG_VISIT_TIME = 1009;
	public static final int TAG_CHECK_CLINIC = 1011;
	public static final int TAG_CARE_OF = 1012;
	public static final int TAG_LANGUAGES = 1013;	
	public static final int TAG_CHECK_DOCTOR = 1014;
	public static final int TAG_OFF_DUTY = 1015;
	public static final int TAG_CHECK_AGGREGATOR = 1016;
	public static final int TAG_CATEGORY_KEY = 1017;
	public static final int TAG_CATEGORY = 1018;
	public static final int TAG_SELECTED_DOCTOR = 1019;
	public static final int TAG_GENDER = 1020;
	public static final int TAG_LICENSE = 1021;
	public static final int TAG_HEBREW = 1030;
	public static final int TAG_IS_DENTIST = 1028;
	public static final int TAG_CLINIC_PHONE = 1027;
	public static final int TAG_OFF_HOURS_FEE = 1025;
	public static final int TAG_IS_URGENT = 1024;
	public static final int TAG_IS_LATE = 1023;
	
	/**
	 * In milliseconds: 1000 * 60 * 60 = 3,600,000.
	 */
	public static final int TIME_CONFIRM_VISIT_AVAILABLE = (1000 * 60 * 60); // 1 hour
	
	/**
	 * Each formatter is built with the default locale when the class loads. SimpleDateFormat holds
	 * mutable state, so one instance must not be used by two threads at once.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
	
	public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	
	/**
	 * HH is the 0 to 23 hour, so a quarter past nine in the evening prints as 21:15.
	 */
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	
	public static final int TIME_SLOTS_MAX = 999;
	public static final int TIME_SLOTS_MIN = 1;
	
	/**
	 * Payment codes are not in declaration order: 1 new card, 2 PayPal, 3 saved card.
	 */
	public static final int NEW_CARD = 1;
	public static final int SAVED_CARD = 3;
	public static final int PAYPAL = 2;
	  
	public static final int APPOINTMENTS_REFRESH_PERIOD = 30000;
	
	// messages
	  
	public static final AppMessage AIRDR_UPDATED = new AppMessage(
			0, "!AirDrMessages-1");
	
	/**
	 * Each message pairs a code (0, 1 or 2 in this set) with a localized text key; the instances
	 * are created once and shared by every caller.
	 */
	public static final AppMessage AIRDR_OVERLAP = new AppMessage(
			0, "!AirDrMessages-2");
	
	public static final AppMessage AIRDR_DOCTOR_OUT_OF_TIME = new AppMessage(
			2, "!AirDrMessages-8");
	
	public static final AppMessage AIRDR_DOCTOR_IN_TIME = new AppMessage(
			2, "!AirDrMessages-9");
	
	public static final AppMessage AIRDR_DOCTOR_CANNOT_REQUEST = new AppMessage(
			0, "!AirDrMessages-12");
	
	public static final AppMessage AIRDR_APPOINTMENT_TOO_SOON = new AppMessage(
			0, "!AirDrMessages-13");
	
	public static final AppMessage AIRDR_NO_PAYMENT_DETAILS = new AppMessage(
			0, "!AirDrMessages-14");
	
	public static final AppMessage AIRDR_DOCTOR_OUT_OF_TIME_OFF_DUTY = new AppMessage(
			2, "!AirDrMessages-16");
	
	public static final AppMessage AIRDR_DOCTOR_IN_TIME_OFF_DUTY = new AppMessage(
			2, "!AirDrMessages-17");
	
	public static final AppMessage AIRDR_DATA_CONFLICT = new AppMessage(
			2, "!AirDrMessages-19");
	
	public static final AppMessage AIRDR_MISSING_SLOTS_SELECTION = new AppMessage(
			0, "!AirDrMessages-20");
	
	public static final AppMessage AIRDR_CONCURRENT_APPOINTMENTS = new AppMessage(
			0, "!AirDrMessages-21");
	
	public static final AppMessage AIRDR_VISIT_TYPE_ERROR = new AppMessage(
			0, "!AirDrMessages-23");
	
	public static final AppMessage AIRDR_PORTAL_UPDATED = new AppMessage(
			1, "!AirDrMessages-24");
	
	public static final AppMessage AIRDR_APPOINTMENT_IN_THE_PAST = new AppMessage(
			0, "!AirDrMessages-25");
	
	public static final AppMessage AIRDR_CONFIRM_VISIT = new AppMessage(
			0, "!AirDrMessages-28");
	
	public static final AppMessage AIRDR_INSURANCE_EXPIRED = new AppMessage(
			0, "!AirDrMessages-31");
	
	public static final AppMessage AIRDR_NO_INSURANCE = new AppMessage(
			0, "!AirDrMessages-32");
	
	public static final AppMessage AIRDR_DENTIST_DISCLAIMER_PATIENT = new AppMessage(
			2, "!AirDrMessages-33");
	
	public static final AppMessage AIRDR_DENTIST_DISCLAIMER_DOCTOR = new AppMessage(
			2, "!AirDrMessages-34");
	
}
