/*
 * Replacement of the client services of the services host (not the real server): clinic booking
 * (/airdoctor/...), kids TV (/kidstv/...), live video (/hop/live) and proximity meetings
 * (/livetime/...), kept in memory and seeded from the site's services/ folder:
 *   users.json      [{"username", "password", "subscriberId"}]: the clinic-booking logins
 *   airdoctor.json  {"subscribers": {id: {"userType", "doctorIds", "insurances"}}, "appointments": [...],
 *                    "messages": [{"to", "appointmentId", "timestamp", "message"}]}
 *   kidstv.json     {"offers": [{"sku", "title", "description", "picture"}], "videos": {id: url},
 *                    "sessions": [...]}
 *   hop.json        {"live": {id: url}}
 *   livetime.json   {"groups": [{"groupId", "members": [subscriber ids], "subscribers", "potentialMeetings":
 *                    [{"startTimestamp", "endTimestamp" (none while the meeting goes on), "distance", "pending"}]}]}
 * Paths and forms are those the app's managers send (AirDoctorManager, KidsTVManager, HopManager,
 * LiveTimeManager). The portal's card payments (/gaia-portal/endpoint/portal/payments.php, a card
 * number for a token) are not rebuilt: every card is refused (402, no token).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientServices {
	/** Appointment fields a patient sends on create and edit. */
	private static final List<String> APPOINTMENT_FIELDS = Arrays.asList("doctorArticleId", "clinicArticleId",
			"appointmentType", "ranges", "notes", "patientFirstName", "patientLastName", "patientPhone", "patientEmail",
			"patientBirthday", "patientGender", "address", "careOf", "paymentDetailsSaved", "paymentCardSuffix",
			"insuranceDetailsId", "rating", "review");

	private final File mDir;
	private final Map<String, JSONObject> mData = new HashMap<String, JSONObject>();
	/** Availability tokens saved by doctors: clinic base id -> token. */
	public final Map<String, String> availability = new LinkedHashMap<String, String>();
	/** Meetings answered: "groupId_start" -> status. */
	public final Map<String, Integer> meetings = new LinkedHashMap<String, Integer>();
	/** Purchases taken, as "session sku". */
	public final List<String> purchases = new ArrayList<String>();
	/** Locations reported, as "subscriberId latitude,longitude". */
	public final List<String> locations = new ArrayList<String>();

	ClientServices(File site) {
		mDir = new File(site, "services");
	}

	/** The seeded state of one file, read on first use; an absent file is empty. */
	private JSONObject data(String name) throws Exception {
		JSONObject json = mData.get(name);
		if (json == null) {
			File file = new File(mDir, name + ".json");
			String text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{}";
			json = text.trim().startsWith("[") ? new JSONObject().put("list", new JSONArray(text)) : new JSONObject(text);
			mData.put(name, json);
		}
		return json;
	}

	private JSONObject user(String userName, String password) throws Exception {
		JSONArray users = data("users").optJSONArray("list");
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.optString("username").equals(userName) && user.optString("password").equals(password)) {
				return user;
			}
		}
		return null;
	}

		/** Answers a request of these services, or returns 0 when the path is not one of them. */
	synchronized int handle(HttpExchange ex, String path) throws Exception {
		Map<String, String> p = params(ex);
		if (path.startsWith("/airdoctor/")) {
			return airDoctor(ex, path.substring(11), p);
		}
		switch (path) {
		case "/gaia-portal/endpoint/portal/payments.php":
			return send(ex, 402, new JSONObject().put("error", "no payment service").toString());
		case "/kidstv/offers":
			return send(ex, 200, data("kidstv").optJSONArray("offers") != null ? data("kidstv").getJSONArray("offers").toString() : "[]");
		case "/kidstv/video":
			String url = data("kidstv").optJSONObject("videos") != null ? data("kidstv").getJSONObject("videos").optString(p.get("id"), null) : null;
			return url == null ? send(ex, 404, "") : send(ex, 200, new JSONObject().put("url", url).toString());
		case "/kidstv/purchase":
			JSONArray sessions = data("kidstv").optJSONArray("sessions");
			if (p.get("session") == null || sessions == null || !sessions.toString().contains(JSONObject.quote(p.get("session")))) {
				return send(ex, 403, "");
			}
			purchases.add(p.get("session") + " " + p.get("sku"));
			return send(ex, 200, "");
		case "/hop/live":
			JSONObject live = data("hop").optJSONObject("live");
			return send(ex, 200, new JSONObject().put("url", live != null ? live.optString(p.get("id"), "") : "").toString());
		case "/livetime/recognizeproximity":
			return send(ex, 200, proximity(p.get("subscriber-id"), Long.parseLong(p.get("current-timestamp"))).toString());
		case "/livetime/createmeeting":
			meetings.put(p.get("group-id") + "_" + p.get("start-timestamp"), Integer.valueOf(p.get("status")));
			return send(ex, 200, "");
		case "/livetime/addlocation":
			locations.add(p.get("subscriber-id") + " " + p.get("latitude") + "," + p.get("longitude"));
			return send(ex, 200, "");
		}
		return 0;
	}

	/**
	 * The groups the subscriber is a member of; a meeting without an end goes on, so it ends at the
	 * asked time, and a meeting answered with createmeeting is no longer pending.
	 */
	private JSONArray proximity(String subscriberId, long now) throws Exception {
		JSONArray result = new JSONArray();
		JSONArray groups = data("livetime").optJSONArray("groups");
		for (int i = 0; groups != null && i < groups.length(); i++) {
			JSONObject group = new JSONObject(groups.getJSONObject(i).toString());
			if (subscriberId == null || !group.getJSONArray("members").toString().contains(JSONObject.quote(subscriberId))) {
				continue;
			}
			JSONArray list = group.getJSONArray("potentialMeetings");
			for (int j = 0; j < list.length(); j++) {
				JSONObject meeting = list.getJSONObject(j);
				if (!meeting.has("endTimestamp")) {
					meeting.put("endTimestamp", now);
				}
				if (meetings.containsKey(group.get("groupId") + "_" + meeting.get("startTimestamp"))) {
					meeting.put("pending", 0);
				}
			}
			group.remove("members");
			result.put(group);
		}
		return result;
	}

	private int airDoctor(HttpExchange ex, String action, Map<String, String> p) throws Exception {
		JSONObject db = data("airdoctor");
		if (action.equals("insurances")) {
			JSONObject user = user(p.get("username"), p.get("password"));
			if (user == null) {
				return send(ex, 403, "");
			}
			JSONObject subscriber = subscriber(user.getString("subscriberId"));
			return send(ex, 200, subscriber.optJSONArray("insurances") != null ? subscriber.getJSONArray("insurances").toString() : "[]");
		}
		String subscriberId = p.get("subscriberId");
		JSONObject subscriber = subscriber(subscriberId);
		if (!db.has("appointments")) {
			db.put("appointments", new JSONArray());
		}
		JSONArray appointments = db.getJSONArray("appointments");
		if (action.equals("appointments")) {
			JSONArray own = new JSONArray();
			for (int i = 0; i < appointments.length(); i++) {
				if (isParty(subscriberId, appointments.getJSONObject(i))) {
					own.put(appointments.getJSONObject(i));
				}
			}
			return send(ex, 200, new JSONObject().put("userType", subscriber.optInt("userType"))
					.put("doctorIds", subscriber.optJSONArray("doctorIds") != null ? subscriber.getJSONArray("doctorIds") : new JSONArray())
					.put("appointments", own).toString());
		}
		if (action.equals("messages")) {
			JSONArray own = new JSONArray();
			JSONArray messages = db.optJSONArray("messages");
			for (int i = 0; messages != null && i < messages.length(); i++) {
				if (messages.getJSONObject(i).optString("to").equals(subscriberId)) {
					own.put(messages.getJSONObject(i));
				}
			}
			return send(ex, 200, own.toString());
		}
		if (action.equals("availability")) {
			availability.put(p.get("clinicArticleId"), p.get("availability"));
			return send(ex, 200, "");
		}
		if (action.equals("appointment/create")) {
			JSONObject appointment = new JSONObject().put("appointmentId", appointments.length() + 1)
					.put("patientSubscriberId", Integer.parseInt(subscriberId)).put("status", 1);
			copy(p, appointment);
			appointments.put(appointment);
			return send(ex, 200, "");
		}
		JSONObject appointment = null;
		for (int i = 0; i < appointments.length(); i++) {
			if (String.valueOf(appointments.getJSONObject(i).optInt("appointmentId")).equals(p.get("appointmentId"))) {
				appointment = appointments.getJSONObject(i);
			}
		}
		if (appointment == null || (subscriberId != null && !isParty(subscriberId, appointment))) {
			return send(ex, 404, "");
		}
		switch (action) {
		case "appointment":
			return send(ex, 200, appointment.toString());
		case "appointment/edit":
			copy(p, appointment);
			return send(ex, 200, "");
		case "appointment/status":
			for (String key : new String[] {"date", "time", "doctorArticleId", "clinicArticleId"}) {
				if (p.containsKey(key)) {
					appointment.put(key, p.get(key));
				}
			}
			if (p.containsKey("extras")) {
				appointment.put("extras", new JSONArray(p.get("extras")));
			}
			appointment.put("status", Integer.parseInt(p.get("status")));
			message(db, appointment, subscriberId);
			return send(ex, 200, "");
		}
		return 0;
	}

	/** Tells the other side of the appointment its new status. */
	private void message(JSONObject db, JSONObject appointment, String from) throws Exception {
		List<String> to = new ArrayList<String>();
		to.add(String.valueOf(appointment.optInt("patientSubscriberId")));
		JSONObject subscribers = db.optJSONObject("subscribers");
		for (java.util.Iterator<String> ids = subscribers != null ? subscribers.keys() : new ArrayList<String>().iterator(); ids.hasNext();) {
			String id = ids.next();
			JSONArray doctorIds = subscribers.getJSONObject(id).optJSONArray("doctorIds");
			if (doctorIds != null && doctorIds.toString().contains(JSONObject.quote(appointment.optString("doctorArticleId")))) {
				to.add(id);
			}
		}
		to.remove(from);
		if (!db.has("messages")) {
			db.put("messages", new JSONArray());
		}
		for (String id : to) {
			db.getJSONArray("messages").put(new JSONObject().put("to", id).put("appointmentId", appointment.getInt("appointmentId"))
					.put("timestamp", System.currentTimeMillis()).put("message", String.valueOf(appointment.getInt("status"))));
		}
	}

	private JSONObject subscriber(String subscriberId) throws Exception {
		JSONObject subscribers = data("airdoctor").optJSONObject("subscribers");
		JSONObject subscriber = subscribers != null && subscriberId != null ? subscribers.optJSONObject(subscriberId) : null;
		return subscriber != null ? subscriber : new JSONObject();
	}

	/** The patient, or a doctor whose doctor articles include the appointment's. */
	private boolean isParty(String subscriberId, JSONObject appointment) throws Exception {
		JSONArray doctorIds = subscriber(subscriberId).optJSONArray("doctorIds");
		return String.valueOf(appointment.optInt("patientSubscriberId")).equals(subscriberId)
				|| (doctorIds != null && doctorIds.toString().contains(JSONObject.quote(appointment.optString("doctorArticleId"))));
	}

	private static void copy(Map<String, String> form, JSONObject appointment) throws JSONException {
		for (String key : APPOINTMENT_FIELDS) {
			if (form.containsKey(key)) {
				String value = form.get(key);
				appointment.put(key, value.matches("-?\\d{1,9}") && !key.equals("ranges") ? (Object) Integer.valueOf(value) : value);
			}
		}
	}

	/** The query's and the form's parameters, decoded. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = ServicesServer.query(ex);
		boolean multipart = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/");
		for (Map.Entry<String, String> e : ServicesServer.parseForm(ex).entrySet()) {
			params.put(e.getKey(), multipart ? e.getValue() : decode(e.getValue()));
		}
		return params;
	}

	private static String decode(String value) {
		return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	private static int send(HttpExchange ex, int status, String body) throws IOException {
		return ServicesServer.send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8), null);
	}
}
