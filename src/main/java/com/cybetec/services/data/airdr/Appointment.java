/*
 * Builds an appointment from a server JSON object, keeping the parsed fields as final values and
 * deriving day offsets from the date and the parsed ranges. After construction, init registers an
 * ExternalData under a prefixed article id, and the tag lookups on that data are answered by
 * getDataTagValue; destroyData removes the same registration. setData supplies the doctor and
 * clinic Data that many tag values and the doctor and clinic selection read from. Day, time,
 * doctor and clinic selections are mutable state: the constructor seeds day and time when no time
 * is given, the select methods replace them, and isDoctorChanged and isClinicChanged compare them
 * with the server's ids. passFilter sorts appointments into list groups by active status and day
 * offset.
 */
package com.cybetec.services.data.airdr;

import android.text.TextUtils;

import com.cybetec.Config;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Picture;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.extras.AppointmentExtras;
import com.cybetec.services.data.airdr.extras.Extras;
import com.cybetec.services.data.airdr.extras.ServerExtras;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.data.airdr.utils.Time;
import com.cybetec.services.data.airdr.utils.TimeRange;
import com.cybetec.util.device.DateUtils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appointment {

    /**
     * getArticleId and isAppointment share this prefix, so any id built by one is recognised by
     * the other; appointmentId 42 becomes the prefix followed by "42".
     */
    private static final String ID_PREFIX = "-1000000000-";

    public static String getArticleId(int appointmentId) {
        return ID_PREFIX + appointmentId;
    }

    public static boolean isAppointment(String articleId) {
        // A null id gives false instead of throwing.
        return (articleId != null) && articleId.startsWith(ID_PREFIX);
    }

    /**
     * Set only by init, so it stays null until init has run.
     */
    String id;

    public String getId() {
        return id;
    }

    /**
     * Created and registered by init; destroyData removes this same instance, so init must run
     * before destroyData.
     */
    ExternalData data;

    private Data mDoctorData;
    private Data mClinicData;
    /**
     * setData seeds both selections with the original doctor and clinic, and selectDoctor replaces
     * them.
     */
    private Data mSelectedClinic, mSelectedDoctor;
    private String mInitDoctorId;
    /**
     * -1 means no day chosen; isDateTimeSelected relies on this, and the constructor may seed a
     * real day when no time is given.
     */
    private int mSelectedDay = -1;
    private Time mSelectedTime;

    /**
     * Captured once at construction and used as the base for both the remainingTime countdown and
     * dateOffset.
     */
    private final long creationTime = System.currentTimeMillis();

    public final int appointmentId;
    public final boolean isDoctor;
    public final int patientSubscriberId, doctorSubscriberId;
    public final String doctorArticleId, clinicArticleId;

    private final double clinicAmount;
    private final String clinicCurrency;

    public final int status, appointmentType;

    /**
     * isOutOfHours reads indexes 9 to 11, so the parsed array must hold at least 12 entries for
     * that method.
     */
    public final boolean ranges[];

    public final String notes, doctorNotes, patientFirstName, patientLastName,
            patientPhone, patientEmail;

    public final long patientBirthday;

    public final String patientGender, address, careOf;

    public final boolean paymentDetailsSaved;

    public final String paymentCardSuffix;

    // Remaining time in minutes, counted from creationTime
    public final int remainingTime;

    public final long date;

    /**
     * Whole days between date and creationTime, as DateUtils.daysBetween counts them; it is
     * computed once, so it does not move if the object outlives midnight.
     */
    public final int dateOffset;

    /**
     * The day offset that passFilter groups by.
     */
    public final int dateFixOffset;

    public final int insuranceDetailsId;

    public final Time time;

    public final String[] photos;

    public final int rating;
    public final String review;

    /**
     * getExtras chooses the local extras for status 9 and the server extras for every other
     * status.
     */
    private final AppointmentExtras mLocalExtras;
    private final ServerExtras mServerExtras;

    public Appointment(JSONObject jo, boolean isDoctor) throws JSONException {
        this.isDoctor = isDoctor;

        appointmentId = jo.optInt("appointmentId");
        patientSubscriberId = jo.optInt("patientSubscriberId");
        doctorSubscriberId = jo.optInt("doctorSubscriberId");
        doctorArticleId = ParseUtils.optString(jo, "doctorArticleId");
        clinicArticleId = ParseUtils.optString(jo, "clinicArticleId");
        // org.json returns NaN for a missing key here, and tag 17 then yields "NaN".
        clinicAmount = jo.optDouble("clinicAmount");
        clinicCurrency = ParseUtils.optString(jo, "clinicCurrency");

        status = jo.optInt("status");
        appointmentType = jo.optInt("appointmentType");

        ranges = AirDrUtils.parseRanges(ParseUtils.optString(jo, "ranges"));

        notes = ParseUtils.optString(jo, "notes");
        doctorNotes = ParseUtils.optString(jo, "doctorNotes");

        patientFirstName = ParseUtils.optString(jo, "patientFirstName");
        patientLastName = ParseUtils.optString(jo, "patientLastName");
        patientPhone = ParseUtils.optString(jo, "patientPhone");
        patientEmail = ParseUtils.optString(jo, "patientEmail");

        patientBirthday = DateUtils.parseDateMillis(AirDrConstants.DATE_FORMAT,
                ParseUtils.optString(jo, "patientBirthday"));
        patientGender = ParseUtils.optString(jo, "patientGender");

        address = ParseUtils.optString(jo, "address");
        careOf = ParseUtils.optString(jo, "careOf");

        paymentDetailsSaved = jo.optBoolean("paymentDetailsSaved");
        paymentCardSuffix = ParseUtils.optString(jo, "paymentCardSuffix");

        remainingTime = jo.optInt("remainingTime");

        date = DateUtils.parseDateMillis(AirDrConstants.DATE_FORMAT, ParseUtils.optString(jo, "date"));
        dateOffset = DateUtils.daysBetween(new Date(date), new Date(creationTime));
        // Below status 5 the offset comes from the ranges, so status 3 uses getDayOffsetFromRanges
        // while status 5 or above reuses dateOffset.
        if (status < 5)
            dateFixOffset = AirDrUtils.getDayOffsetFromRanges(ranges);
        else
            dateFixOffset = dateOffset;

        insuranceDetailsId = jo.optInt("insuranceDetailsId");

        String strTime = ParseUtils.optString(jo, "time");
        time = (strTime != null) ? new Time(strTime) : null;
        // selectFirstDayTime reads ranges and appointmentType, so this call must stay after both
        // are assigned.
        if (time == null) selectFirstDayTime();

        // A missing photos array leaves an empty array, so getPicturesCount returns 0 and
        // getPicture returns null.
        JSONArray photosArray = jo.optJSONArray("photos");
        if (photosArray != null) {
            photos = new String[photosArray.length()];
            for (int i = 0; i < photos.length; i++)
                photos[i] = ParseUtils.optString(photosArray, i);
        } else
            photos = new String[0];

        rating = jo.optInt("rating");
        review = ParseUtils.optString(jo, "review");

        mLocalExtras = new AppointmentExtras();
        // The server extras take this appointment's currency; an absent extras key passes null
        // from optJSONArray.
        mServerExtras = new ServerExtras(jo.optJSONArray("extras"), clinicCurrency);
    }

    /**
     * The anonymous ExternalData calls back into getDataTagValue at lookup time, so each tag
     * reflects the current selection state rather than a snapshot.
     */
    void init() {
        id = getArticleId(appointmentId);
        data = new ExternalData(id) {
            @Override
            protected String getExternalTagData(int tag) {
                return Appointment.this.getDataTagValue(tag);
            }
        };
        ExternalManagers.addExternalData(data);
        // status is final, so getExtras returns the same extras set here and in destroyData.
        getExtras().init(id);
    }

    void destroyData() {
        ExternalManagers.removeExternalData(data);
        getExtras().destroyData();
    }

    /**
     * Unknown tags return null, and tags that read doctor or clinic data also return null until
     * setData has run.
     */
    public String getDataTagValue(int tag) {
        switch (tag) {
            case 1:
                return getPatientName();

            case 2:
                return AirDrUtils.getDayTitle(mSelectedDay, true);

            case 3:
                return (mClinicData != null) ? mClinicData.getTagValue(3) : null;

            case 4:
            case 5:
                return (mDoctorData != null) ? mDoctorData.getTagValue(tag) : null;

            case 9:
                // When the clinic data belongs to collection "c", its tag 4 is used; otherwise the
                // appointment's own address is used.
                if (mClinicData != null)
                    return mClinicData.collections.contains("c") ? mClinicData.getTagValue(4) : address;
                else
                    return null;

            case 10:
                return getDoctorName();

            case 12:
                return notes;

            case 13:
                return AirDrUtils.isMale(patientGender) ? "1" : null;

            case 14:
                return getPatientAge();

            case 15:
                // The doctor side sees the patient's phone, and the patient side sees the clinic's
                // tag 2.
                return isDoctor ? patientPhone : (mClinicData != null) ? mClinicData.getTagValue(2) : null;

            case 17:
                return String.valueOf(clinicAmount);

            case 18:
                return (mSelectedTime != null) ? mSelectedTime.toString() : null;

            case 1023:
                return isLate() ? "1" : null;

            case 26:
                return String.valueOf(status);

            case 27:
                return doctorNotes;

            case 1015:
                return isUrgent() ? "1" : null;

            case 1019:
                return getSelectedDoctorName();

            case 30:
                return (mClinicData != null) ? mClinicData.getTagValue(30) : null;

            case 1027:
                return (mClinicData != null) ? mClinicData.getTagValue(12) : null;

            case 1003:
                return String.valueOf(getRemainingTime());

            case 1012:
                return careOf;

            case 1009:
                return getTimeString();

            case 1005:
                return getPictureToken(0);
            case 1006:
                return getPictureToken(1);
            case 1007:
                return getPictureToken(2);
            case 1008:
                return getPictureToken(3);

            case 21:
                // Null when there are no extras, so a zero total is never shown for an empty list.
                return (getExtras().getCount() > 0) ? String.valueOf(getExtras().getAmount()) : null;

            case 33:
                return clinicCurrency;
        }
        return null;
    }

    private int getRemainingTime() {
        // Minutes elapsed since construction: with remainingTime 30 and 12 minutes passed it
        // returns 18, and after 30 minutes it is clamped to 0.
        int cur = (int) ((System.currentTimeMillis() - creationTime) / 60000);
        return Math.max(remainingTime - cur, 0);
    }

    /**
     * doctorData must be non-null because its id is read; this resets any earlier doctor and
     * clinic selection to the originals.
     */
    void setData(Data doctorData, Data clinicData) {
        mDoctorData = doctorData;
        mClinicData = clinicData;

        mSelectedDoctor = doctorData;
        mInitDoctorId = doctorData.id;

        mSelectedClinic = clinicData;
    }

    public boolean isUrgent() {
        return appointmentType == 1;
    }

    public boolean isOutOfHours(int date) {
        // The day is clamped to 0..2, so day -3 reads ranges[9] and day 5 reads ranges[11].
        date = Math.min(Math.max(date, 0), 2);
        return ranges[9 + date];
    }

    public Data getClinicData() {
        return mClinicData;
    }

    public Data getDoctorData() {
        return mDoctorData;
    }

    public void selectDay(int day) {
        mSelectedDay = day;
    }

    public int getSelectedDay() {
        return mSelectedDay;
    }

    /**
     * The chosen day (counted from today) counted from the appointment's date instead, as its
     * ranges are: for a request made yesterday, today is day 1.
     */
    public int getSelectedDayWithOffset() {
        return mSelectedDay - dateOffset;
    }

    public void selectTime(Time time) {
        mSelectedTime = time;
    }

    public Time getSelectedTime() {
        return mSelectedTime;
    }

    public String getDoctorName() {
        return (mDoctorData != null) ? mDoctorData.getTagValue(3) : null;
    }

    /**
     * Uses the title of the manager's select-doctor item whose doctor id matches the selected
     * doctor, and falls back to that doctor's tag 3; mSelectedDoctor must be set.
     */
    private String getSelectedDoctorName() {
        AirDoctorManager manager = (AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
        for (SelectDoctorItem item : manager.getSelectDoctorItems(this))
            if (TextUtils.equals(item.doctor.id, mSelectedDoctor.id))
                return item.title;

        return mSelectedDoctor.getTagValue(3);
    }

    private String getTimeString() {
        // A fixed time gives the formatted date and time; without one, urgent appointments show
        // the urgent title and the rest show text built from the ranges and dateOffset.
        if (time != null)
            return DeviceUtils.sDateTimeFormat.format(getDateTime());
        else {
            if (isUrgent()) return AirDrConstants.TITLE_URGENT;
            else return AirDrUtils.formatAppointmentTime(ranges, dateOffset);
        }
    }

    /**
     * Keeps the calendar day of date and applies the clock fields of time; time must be non-null,
     * and isLate, checkRateTime, isVisitCancellationAvailable and availableConfirmVisit all go
     * through here.
     */
    private Date getDateTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        time.setToCalendar(c);
        return c.getTime();
    }

    public String getPictureToken(int position) {
        String url = getPictureUrl(position);
        return (url != null) ? Picture.createUrlToken(url) : null;
    }

    public String getPictureUrl(int position) {
        String photo = getPicture(position);
        // The stored photo path is joined to the services URL with a single "/".
        return (photo != null) ? Config.getServicesURL() + "/" + photo : null;
    }

    public String getPicture(int position) {
        return (position < getPicturesCount()) ? photos[position] : null;
    }

    public int getPicturesCount() {
        return photos.length;
    }

    public boolean isActive() {
        // Statuses 1, 5 and 9 are active; status 13 is active only on the patient side, while
        // unrated and still inside the rating window after the visit.
        return (status == 1) ||
                (status == 5) ||
                (status == 9) ||
                (status == 13 && !isDoctor && checkRateTime() && rating == 0);
    }

    /**
     * Type 0 accepts all; types 1 to 4 split active appointments by dateFixOffset (past, today or
     * urgent, tomorrow, later); type 5 takes inactive ones, so an urgent active one at offset 1
     * falls in type 2, not 3.
     */
    public boolean passFilter(int type) {
        switch (type) {
            case 0:
                return true;
            case 1:
                return isActive() && dateFixOffset < 0;
            case 2:
                return isActive() && dateFixOffset >= 0 && (isUrgent() || dateFixOffset == 0);
            case 3:
                return isActive() && dateFixOffset == 1 && !isUrgent();
            case 4:
                return isActive() && dateFixOffset >= 2 && !isUrgent();
            case 5:
                return !isActive();
            default:
                return false;
        }
    }

    private boolean checkRateTime() {
        // The difference is in seconds, so PARAM_RATE_US_RETENTION is read as seconds after the
        // visit time.
        int diff = (int) ((System.currentTimeMillis() - getDateTime().getTime()) / 1000);
        return diff < AirDrConstants.PARAM_RATE_US_RETENTION;
    }

    private boolean isLate() {
        long curTime = System.currentTimeMillis();
        return getDateTime().getTime() < curTime;
    }

    public boolean isVisitCancellationAvailable() {
        long curTime = System.currentTimeMillis();
        // Seconds left until the visit; cancellation is offered only while more than
        // PARAM_APPOINTMENT_CANCELLATION seconds remain.
        int timeBeyond = (int) ((getDateTime().getTime() - curTime) / 1000);
        return timeBeyond > AirDrConstants.PARAM_APPOINTMENT_CANCELLATION;
    }

    public boolean isDateTimeSelected() {
        return mSelectedDay != -1 && mSelectedTime != null;
    }

    public boolean isSelectedDateTimeValid() {
        // Only today's choice is checked against the clock, and mSelectedTime must already be set,
        // so callers check isDateTimeSelected first.
        if (mSelectedDay == 0) {
            Time now = new Time();
            now.toNow();
            return !mSelectedTime.before(now);
        }
        return true;
    }

    /**
     * Non-urgent appointments take the earliest set range that is not out of hours, with its day
     * and the range's start time, and move to the next hour when that start has already passed
     * today; urgent ones, or ones with no usable range, take today at the next hour.
     */
    private void selectFirstDayTime() {
        if (!isUrgent()) {
            int index = -1;
            for (int i = 0; i < ranges.length; i++)
                if (ranges[i] && (index == -1 || AirDrUtils.isDayTimeRangeBefore(i, index))
                        && !AirDrUtils.isRangeIndexOutOfHours(i))
                    index = i;
            if (index != -1) {
                mSelectedDay = AirDrUtils.getDayByRange(index);
                int time = AirDrUtils.getTimeByRange(index);
                TimeRange range = AirDrUtils.getTimeRangeByConst(time);
                mSelectedTime = range.from;
                if (mSelectedDay == 0) {
                    Time now = new Time();
                    now.toNow();
                    if (!range.isValid()) {
                        // Range wraps past midnight: check both halves
                        TimeRange range1 = new TimeRange(range);
                        range1.to = new Time(23, 59);
                        TimeRange range2 = new TimeRange(range);
                        range2.from = new Time(0, 0);
                        // Now is tested against the part up to 23:59 and the part from 00:00; the
                        // early return skips the plain start-time check below, which does not fit
                        // a range that wraps.
                        if (range1.contains(now) || range2.contains(now))
                            selectNowTime();
                        return;
                    }
                    if (mSelectedTime.before(now))
                        selectNowTime();
                }
            } else {
                mSelectedDay = 0;
                selectNowTime();
            }
        } else {
            mSelectedDay = 0;
            selectNowTime();
        }
    }

    private void selectNowTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // At 14:20 this picks 15:00; from 23:00 on it picks 23:55, so the time never passes into
        // the next day.
        mSelectedTime = (hour >= 23) ? new Time(23, 55) : new Time(hour + 1, 0);
    }

    public String getClinicArticleId() {
        return (mClinicData != null) ? mClinicData.id : null;
    }

    public String getDoctorArticleId() {
        return (mDoctorData != null) ? mDoctorData.id : null;
    }

    @Override
    public String toString() {
        return String.valueOf(appointmentId);
    }

    public AppointmentExtras getLocalExtras() {
        return mLocalExtras;
    }

    public List<Data> getExtrasList() {
        return getExtras().getDataList();
    }

    public Data getData() {
        return data;
    }

    private Extras getExtras() {
        return (status == 9) ? mLocalExtras : mServerExtras;
    }

    public void selectDoctor(Data doctorArticle, Data clinicArticle) {
        mSelectedDoctor = doctorArticle;
        mSelectedClinic = clinicArticle;
    }

    /**
     * Returns baseId rather than id, because isDoctorChanged compares it with the server's
     * doctorArticleId.
     */
    public String getSelectedDoctorArticle() {
        return (mSelectedDoctor != null) ? mSelectedDoctor.baseId : null;
    }

    public String getSelectedClinicArticle() {
        return (mSelectedClinic != null) ? mSelectedClinic.baseId : null;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a missing selection only counts as changed
     * when the server id is set.
     */
    public boolean isDoctorChanged() {
        return !TextUtils.equals(getSelectedDoctorArticle(), doctorArticleId);
    }

    public boolean isClinicChanged() {
        return !TextUtils.equals(getSelectedClinicArticle(), clinicArticleId);
    }

    public boolean checkSelectedDoctor() {
        return mSelectedDoctor != null && mSelectedClinic != null;
    }

    /**
     * Years drop by one while the birthday's day of year is still ahead; months wrap into 0..11
     * and drop by one while the birthday's day of month is ahead. With birth month index 2 on day
     * 10, now month index 0 on day 5, and years 34 apart, the result is "33.9".
     */
    private String getPatientAge() {
        Calendar birthdayCal = Calendar.getInstance();
        birthdayCal.setTimeInMillis(patientBirthday);

        Calendar nowCal = Calendar.getInstance();

        int age = nowCal.get(Calendar.YEAR) - birthdayCal.get(Calendar.YEAR);
        if (nowCal.get(Calendar.DAY_OF_YEAR) < birthdayCal.get(Calendar.DAY_OF_YEAR))
            age--;

        int birthdayMonth = birthdayCal.get(Calendar.MONTH),
                nowMonth = nowCal.get(Calendar.MONTH);
        int months = (nowMonth >= birthdayMonth) ? nowMonth - birthdayMonth :
                (12 - birthdayMonth + nowMonth);
        if (nowCal.get(Calendar.DAY_OF_MONTH) < birthdayCal.get(Calendar.DAY_OF_MONTH)) {
            months--;
            if (months < 0) months = 11;
        }

        return age + "." + months;
    }

    public String getPatientName() {
        return patientFirstName + " " + patientLastName;
    }

    public boolean availableConfirmVisit() {
        // True once the visit is less than an hour away, and also for any visit time already past.
        return getDateTime().getTime() - System.currentTimeMillis() < 3600000;
    }

    public boolean isDentist() {
        // Reads the selected doctor, so choosing another doctor can change the result.
        return mSelectedDoctor != null && mSelectedDoctor.belongsToCollection("dent");
    }

}
