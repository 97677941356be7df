/*
 * Fetches nearby potential meetings for the current subscriber from the services server and turns
 * them into sorted external data items. It also sends a chosen status for a meeting and reports
 * the device location. The inner Meetings task sends the request, parses the JSON groups into
 * Meeting records and sorts them by status, then end time. It registers each one as an
 * ExternalData in the shared model, so createMeeting and getMeetingFlag can later find it by
 * article id through negative tag ids. Per-meeting choices are remembered in Preferences under a
 * group-and-start key, so repeating the same choice sends nothing. Location sending pauses while a
 * failed send waits for its 30-second retry.
 */
package com.cybetec.services.data;

import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import com.cybetec.Config;
import com.cybetec.NewManager;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.module.application.Preferences;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.client.HttpStatusListener;
import com.cybetec.network.request.RequestGet;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DateUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTimeManager extends BaseDataManager {

    /**
     * Status codes; their numeric order is also the sort order used by sMeetingComparator, so live
     * meetings list first and closed ones last.
     */
    private static final int LIVE = 0;
    private static final int PENDING = 1;
    private static final int CLOSED = 2;

    /**
     * Method id that fetchData answers with a proximity fetch.
     */
    public static int RECOGNISE;

    /**
     * Current fetch task and holder of the last parsed list; replaced, not cleared, when the
     * template model changes.
     */
    private Meetings mMeetings = new Meetings();

    LiveTimeManager() {
    }

    @Override
    protected List<Data> onTemplateModelUpdated() {
        // Drops the previous task and its data so the next fetch starts fresh; returns null rather
        // than a list.
        mMeetings = new Meetings();

        return null;
    }

    @Override
    public void fetchData(FetchRequest request, FetchListener listener) {
        // Only RECOGNISE starts a fetch; for any other method id the listener is never called.
        if (request.methodId == RECOGNISE) {
            mMeetings.fetchData(listener);
        }
    }

    @Override
    public void clearCache() {

    }

    public List<Data> getMeetings() {
        return mMeetings.getData();
    }

    public void updateMeetings() {
        // Empties the old list before refetching; the listener closes the dimmed waiting dialog
        // and refreshes the page whatever result it receives.
        mMeetings.clear();
        NewManager.getInstance().showWaitingDialog(TaskRunMode.DIM);
        mMeetings.fetchData(new FetchListener() {
            @Override
            public void onFetchFinished(FetchResult result) {
                NewManager.getInstance().closeWaitingDialog();
                NewManager.getInstance().getTemplateUIContainer().refreshNormalPage();
            }
        });
    }

    /**
     * One potential meeting from the proximity response; times are epoch milliseconds as sent by
     * the server, and status holds LIVE, PENDING or CLOSED.
     */
    private class Meeting {
        int groupId;
        String subscriber;
        long startTime;
        long endTime;
        double distance;
        int status;

        String getLeftTime() {
            // Minutes between start and end, truncated: 5,400,000 ms gives 90, shown as "1h 30m";
            // 2,700,000 ms gives 45, shown as "45m". It measures start to end, not from the
            // current time.
            int time = (int) ((endTime - startTime) / 1000/*secs*/ / 60/*minutes*/);
            int hours = time / 60 /*hour*/;
            int minutes = time % 60; //minutes
            if (hours > 0) {
                return String.format("%dh %dm", hours, minutes);
            } else {
                return String.format("%dm", minutes);
            }
        }
    }

    private static Comparator<Meeting> sMeetingComparator = new Comparator<Meeting>() {
        @Override
        public int compare(Meeting lhs, Meeting rhs) {
            // Orders by status first, then by earlier end time; it uses comparisons rather than
            // subtraction, so long timestamps cannot overflow the int result.
            if (lhs.status < rhs.status) return -1;
            else if (lhs.status > rhs.status) return 1;
            else return lhs.endTime < rhs.endTime ? -1 : (lhs.endTime == rhs.endTime ? 0 : 1);
        }
    };

    /**
     * Fetch task that queries the proximity service and receives its own HTTP callback.
     */
    private class Meetings extends FetchDataTask implements HttpContentListener {
        private long mCurrentTimestamp;

        @Override
        protected void doFetchData() {
            // Kept so the parser can compare each meeting's end time against the same instant that
            // was sent to the server.
            mCurrentTimestamp = System.currentTimeMillis();
            String url = String.format("%s/livetime/recognizeproximity", Config.getServicesURL());
            RequestGet request = new RequestGet(url);
            request.addParam("subscriber-id", FieldManager.getInstance().getCommonField(FieldName.SUBSCRIBER_ID).getString());
            request.addParam("current-timestamp", mCurrentTimestamp);

            HttpClientTask client = new HttpClientTask(request);
            client.useCredentials("USERNAME", "PASSWORD");
            client.start(this);
        }

        @Override
        public void onHttpTaskSuccess(String content) {
            try {
                // The response is an array of groups, each with a potentialMeetings array and a
                // subscribers array; getJSONArray throws if either is missing, which abandons the
                // whole response through the catch below.
                JSONArray groups = new JSONArray(content);
                List<Meeting> meetings = new ArrayList<>();
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = groups.getJSONObject(i);

                    JSONArray potentialMeetings = group.getJSONArray("potentialMeetings");
                    for (int j = 0; j < potentialMeetings.length(); j++) {
                        JSONObject meetingObject = potentialMeetings.getJSONObject(j);

                        Meeting meeting = new Meeting();
                        // Every meeting in a group gets that group's id and only the name of its
                        // first subscriber; with no subscribers the name stays null.
                        meeting.groupId = group.optInt("groupId");
                        JSONArray subscribers = group.getJSONArray("subscribers");
                        if (subscribers.length() > 0) {
                            JSONObject subscriber = subscribers.getJSONObject(0);
                            meeting.subscriber = String.format("%s %s",
                                    ParseUtils.optString(subscriber, "firstName"),
                                    ParseUtils.optString(subscriber, "lastName"));
                        }
                        // Missing fields fall back to the opt defaults: 0 for the timestamps and
                        // NaN for distance.
                        meeting.startTime = meetingObject.optLong("startTimestamp");
                        meeting.endTime = meetingObject.optLong("endTimestamp");
                        meeting.distance = meetingObject.optDouble("distance");

                        // Pending takes precedence; a meeting that is not pending is LIVE only if
                        // its end time exactly equals the timestamp sent with this request, and
                        // CLOSED otherwise.
                        boolean pending = meetingObject.optInt("pending") != 0;
                        if (pending) {
                            meeting.status = PENDING;
                        } else {
                            if (meeting.endTime == mCurrentTimestamp) {
                                meeting.status = LIVE;
                            } else {
                                meeting.status = CLOSED;
                            }
                        }

                        meetings.add(meeting);
                    }
                }

                // Sorted before wrapping, so the data list keeps the LIVE, PENDING, CLOSED order.
                Collections.sort(meetings, sMeetingComparator);

                List<Data> datas = new ArrayList<>();
                for (final Meeting meeting : meetings) {
                    // Each meeting becomes an item with a fresh article id, and the captured
                    // meeting answers its tag lookups.
                    ExternalData meetingData = new ExternalData(ExternalManagers.getNextArticleId()) {
                        @Override
                        public String getExternalTagData(int tagId) {
                            switch (tagId) {
                                case 10: return meeting.subscriber;
                                case 4: return DateUtils.DATE_TIME_FORMAT.format(new Date(meeting.startTime));
                                case 9: return String.valueOf(meeting.distance);
                                case 8: return meeting.getLeftTime();
                                // These flags return "1" when set and null otherwise.
                                case 13: return meeting.status == LIVE ? "1" : null;
                                case 14: return meeting.status == PENDING ? "1" : null;
                                // Negative tag ids carry raw values for createMeeting and
                                // getMeetingFlag; TAG_MEETING_KEY joins group id and start time,
                                // so group 7 starting at 1000 gives "7_1000".
                                case TAG_MEETING_GROUP: return String.valueOf(meeting.groupId);
                                case TAG_MEETING_START: return String.valueOf(meeting.startTime);
                                case TAG_MEETING_END: return String.valueOf(meeting.endTime);
                                case TAG_MEETING_KEY: return meeting.groupId + "_" + meeting.startTime;
                            }
                            return null;
                        }
                    };
                    // Registered in the model so createMeeting can later look it up by article id.
                    mModel.addExternalData(meetingData);
                    datas.add(meetingData);
                }
                onFetchFinished(datas);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse error reports a null result, the same as an HTTP failure.
                onFetchFinished(null);
            }
        }

        @Override
        public void onHttpTaskFailure(int statusCode, String reason) {
            onFetchFinished(null);
        }
    }

    private static final int TAG_MEETING_GROUP = -10000;
    private static final int TAG_MEETING_START = -10001;
    private static final int TAG_MEETING_END = -10002;
    private static final int TAG_MEETING_KEY = -10003;

    /**
     * Sends a status for the meeting behind articleId; it expects an item that a fetch has
     * registered in the model.
     */
    public void createMeeting(String articleId, final int status) {
        Data data = mModel.getData(articleId);
        // check current flag value
        final String key = data.getTagValue(TAG_MEETING_KEY);
        // Nothing is sent when the stored flag for this meeting already equals status.
        if (status == Preferences.getInstance().getLTFlag(key)) return;

        // let's update if new
        String url = String.format("%s/livetime/createmeeting", Config.getServicesURL());
        RequestGet request = new RequestGet(url);
        request.addParam("group-id", data.getTagValue(TAG_MEETING_GROUP));
        request.addParam("start-timestamp", data.getTagValue(TAG_MEETING_START));
        request.addParam("end-timestamp", data.getTagValue(TAG_MEETING_END));
        request.addParam("status", status);

        LogSystem.d("LT: createMeeting " + request.getURL());

        NewManager.getInstance().showWaitingDialog(TaskRunMode.DIM);
        HttpClientTask client = new HttpClientTask(request);
        client.useCredentials("USERNAME", "PASSWORD");
        client.start(new HttpStatusListener() {
            @Override
            public void onHttpTaskSuccess() {
                LogSystem.d("LT: meeting added ");
                NewManager.getInstance().closeWaitingDialog();
                // The flag is stored only after success, so after a failed request the same status
                // can be sent again.
                Preferences.getInstance().setLTFlag(key, status);
                NewManager.getInstance().getTemplateUIContainer().refreshNormalPage();
            }

            @Override
            public void onHttpTaskFailure(int statusCode, String reason) {
                NewManager.getInstance().closeWaitingDialog();
                LogSystem.d("LT: meeting add failed");
            }
        });
    }

    /**
     * Returns the status last stored by a successful createMeeting for this meeting's key.
     */
    public int getMeetingFlag(String articleId) {
        Data data = mModel.getData(articleId);
        final String key = data.getTagValue(TAG_MEETING_KEY);
        return Preferences.getInstance().getLTFlag(key);
    }

    /**
     * True while no retry is pending; a failed send sets it false, so incoming locations are
     * dropped until a retry succeeds.
     */
    private boolean mNeedSendLocations = true;

    public void addLocation(Location location) {
        if (mNeedSendLocations) {
            sendLocationToServer(location);
        }
    }

    private void sendLocationToServer(final Location location) {
        String firstname = FieldManager.getInstance().getCommonField(FieldName.FIRST_NAME).getString();
        String lastname = FieldManager.getInstance().getCommonField(FieldName.LAST_NAME).getString();
        // Nothing is sent, and no retry is scheduled, unless both first and last name are set.
        if (!TextUtils.isEmpty(firstname) && !TextUtils.isEmpty(lastname)) {
            LogSystem.d("LT: send location " + location.getLatitude() + "," + location.getLongitude());
            LogSystem.d("LT: timestamp " + new Date(System.currentTimeMillis()));
            String url = String.format("%s/livetime/addlocation", Config.getServicesURL());
            RequestGet request = new RequestGet(url);
            request.addParam("subscriber-id", FieldManager.getInstance().getCommonField(FieldName.SUBSCRIBER_ID).getString());
            request.addParam("device-id", FieldManager.getInstance().getCommonField(FieldName.PORTAL_DEVICE_ID).getString());
            // The timestamp is the send time, not the location's own fix time.
            request.addParam("timestamp", System.currentTimeMillis());
            request.addParam("latitude", location.getLatitude());
            request.addParam("longitude", location.getLongitude());
            request.addParam("first-name", firstname);
            request.addParam("last-name", lastname);
            request.addParam("wifi", "1");

            HttpClientTask client = new HttpClientTask(request);
            client.useCredentials("USERNAME", "PASSWORD");
            client.start(new HttpStatusListener() {
                @Override
                public void onHttpTaskSuccess() {
                    LogSystem.d("LT: location is added");
                    // Re-enables normal sending after a successful send or retry.
                    mNeedSendLocations = true;
                }

                @Override
                public void onHttpTaskFailure(int statusCode, String reason) {
                    LogSystem.d("LT: location is failed, try again in 30 sec");
                    // Stops addLocation from sending while this retry is outstanding; each failure
                    // schedules another attempt 30 seconds later with the same location.
                    mNeedSendLocations = false;
                    // let's try again latter...
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogSystem.d("LT: try again");
                            sendLocationToServer(location);
                        }
                    }, 30000);
                }
            });
        }
    }
}
