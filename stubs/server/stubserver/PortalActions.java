/*
 * Replacement of the portal endpoint of the services host (https://services.example/gaia-portal/endpoint/),
 * part of the replacement server: accounts with passwords, the devices' sessions, purchases and uploads,
 * all in memory.
 *
 * POST status.php, field "action" (URL-encoded values; query fields too, as the upload sends them):
 *   status   -> with UserName and Password: logs the device into that account (401 on an unknown user or
 *               a wrong password); answers the device's state
 *   register -> creates the account (417 without user name or password, 412 when it exists) and logs in
 *   update   -> keeps the posted user fields (the account's when logged in, else the device's); NewPassword
 *               changes the password when Password is the current one (401 otherwise)
 *   logout   -> leaves the account and forgets the device's fields
 *   confirm  -> Receipt {"productId":...} of a product in the site's products.txt grants that product's
 *               permission for 30 days to the account (or the device); 400 on an unknown product or no signature
 *   upload   -> keeps the posted fields and the number of attached files in {@link #uploads}
 * A request with SocialId and no login in it or on the device (a social sign-in, e.g. Facebook) is answered by
 * the account of that social id, made on first sight from the posted user fields.
 * Every answer but the upload's: {"Rights":[...],"Products":[...],"User":{...},"CustomData":{"SID":...}}.
 *
 * accounts.txt in the site folder holds the accounts there before any registration, one a line:
 * UserName Password [Field=Value ...]; a SubscriberID field gives the account that subscriber id.
 * products.txt in the site folder, one product a line: ProductId GooglePlayId ProductType Permission,
 * the permission as Key=Value (Collection=..., Tag=..., Edition=...).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The portal's account, purchase and upload actions on the server's state. */
public class PortalActions {
	public static final String STATUS = "/gaia-portal/endpoint/status.php";
	private static final long RIGHT_MILLIS = 30L * 24 * 60 * 60 * 1000;
	private static final Pattern PRODUCT_ID = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"");
	private static final List<String> REQUEST_KEYS = List.of("action", "GUID", "AppVersion", "Language", "DeviceId",
			"DeviceModel", "DeviceOS", "Platform", "PushToken", "SocialType", "SocialId", "UserName", "Password",
			"NewPassword", "ProfilePictureDelete", "Receipt", "ReceiptPWD");

	/** An account or a device: user fields and rights (JSON objects). */
	private static class Holder {
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		final List<String> rights = new ArrayList<String>();
		String password;
		String user;
		String sid = UUID.randomUUID().toString();
	}

	private final Map<String, Holder> mAccounts = new HashMap<String, Holder>();
	private final Map<String, Holder> mDevices = new HashMap<String, Holder>();
	private final Map<String, Holder> mSocialAccounts = new HashMap<String, Holder>();
	/** The uploads received: the posted fields, and "Files" = the number of attached files. */
	public final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Answers a request to status.php on the state. */
	synchronized int handle(HttpExchange ex, File site) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		ex.setStreams(new ByteArrayInputStream(body), null);
		Map<String, String> form = ServicesServer.parseForm(ex);
		form.replaceAll((k, v) -> URLDecoder.decode(v, StandardCharsets.UTF_8));
		ServicesServer.query(ex).forEach(form::putIfAbsent);
		File accounts = new File(site, "accounts.txt");
		for (String line : accounts.isFile() ? Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8) : List.<String>of()) {
			String[] a = line.trim().split("\\s+");
			if (a.length >= 2 && !mAccounts.containsKey(a[0])) {
				Holder account = new Holder();
				account.password = a[1];
				for (int i = 2; i < a.length; i++) {
					String[] field = a[i].split("=", 2);
					account.fields.put(field[0], field.length > 1 ? field[1] : "");
				}
				if (account.fields.containsKey("SubscriberID")) {
					account.sid = account.fields.remove("SubscriberID");
				}
				mAccounts.put(a[0], account);
			}
		}
		String deviceId = form.get("DeviceId");
		if (deviceId == null) {
			return send(ex, 400, "");
		}
		Holder device = mDevices.computeIfAbsent(deviceId, k -> new Holder());
		Holder account = device.user == null ? null : mAccounts.get(device.user);
		String action = String.valueOf(form.get("action"));
		String user = form.get("UserName");
		String password = form.get("Password");
		if (action.equals("register")) {
			if (isEmpty(user) || isEmpty(password)) {
				return send(ex, 417, "");
			}
			if (mAccounts.containsKey(user)) {
				return send(ex, 412, "");
			}
			account = new Holder();
			account.password = password;
			keepFields(account, form);
			mAccounts.put(user, account);
			device.user = user;
		} else if (user != null && password != null) {
			Holder named = mAccounts.get(user);
			if (named == null || !named.password.equals(password)) {
				return send(ex, 401, "");
			}
			account = named;
			device.user = user;
		}
		String socialId = form.get("SocialId");
		if (account == null && socialId != null) {
			account = mSocialAccounts.get(socialId);
			if (account == null) {
				account = new Holder();
				keepFields(account, form);
				mSocialAccounts.put(socialId, account);
			}
		}
		Holder holder = account != null ? account : device;
		if (action.equals("update")) {
			if (form.containsKey("NewPassword")) {
				if (account == null || !account.password.equals(password)) {
					return send(ex, 401, "");
				}
				account.password = form.get("NewPassword");
			}
			keepFields(holder, form);
		} else if (action.equals("logout")) {
			device.user = null;
			device.fields.clear();
			holder = device;
		} else if (action.equals("confirm")) {
			String[] product = product(site, form.get("Receipt"));
			if (product == null || isEmpty(form.get("ReceiptPWD"))) {
				return send(ex, 400, "");
			}
			String[] permission = product[3].split("=", 2);
			holder.rights.add("{\"ValidTo\":" + (System.currentTimeMillis() + RIGHT_MILLIS) + ",\"Permissions\":[{"
					+ ServicesServer.json(permission[0]) + ":" + ServicesServer.json(permission[1]) + "}]}");
		} else if (action.equals("upload")) {
			Map<String, String> upload = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> e : form.entrySet()) {
				if (!REQUEST_KEYS.contains(e.getKey())) {
					upload.put(e.getKey(), e.getValue());
				}
			}
			upload.put("Files", String.valueOf(new String(body, StandardCharsets.ISO_8859_1).split("; filename=", -1).length - 1));
			uploads.add(upload);
			return send(ex, 200, "");
		}
		StringBuilder fields = new StringBuilder();
		for (Map.Entry<String, String> e : holder.fields.entrySet()) {
			fields.append(ServicesServer.json(e.getKey())).append(':').append(ServicesServer.json(e.getValue())).append(',');
		}
		fields.append("\"SubscriberID\":").append(ServicesServer.json(holder.sid));
		StringBuilder products = new StringBuilder();
		for (String[] p : products(site)) {
			products.append(products.length() == 0 ? "" : ",").append("{\"ProductId\":").append(ServicesServer.json(p[0]))
					.append(",\"GooglePlayId\":").append(ServicesServer.json(p[1])).append(",\"ProductType\":").append(Integer.parseInt(p[2])).append('}');
		}
		return send(ex, 200, "{\"Rights\":[" + String.join(",", holder.rights) + "],\"Products\":[" + products
				+ "],\"User\":{" + fields + "},\"CustomData\":{\"SID\":" + ServicesServer.json(device.sid) + "}}");
	}

	private static void keepFields(Holder holder, Map<String, String> form) {
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (!REQUEST_KEYS.contains(e.getKey())) {
				holder.fields.put(e.getKey(), e.getValue());
			}
		}
	}

	private static List<String[]> products(File site) throws IOException {
		List<String[]> products = new ArrayList<String[]>();
		File file = new File(site, "products.txt");
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] p = line.trim().split("\\s+");
				if (p.length == 4 && p[3].contains("=")) {
					products.add(p);
				}
			}
		}
		return products;
	}

	/** The product whose store id the receipt names, or null. */
	private static String[] product(File site, String receipt) throws IOException {
		Matcher m = PRODUCT_ID.matcher(receipt == null ? "" : receipt);
		if (m.find()) {
			for (String[] p : products(site)) {
				if (p[1].equalsIgnoreCase(m.group(1))) {
					return p;
				}
			}
		}
		return null;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static int send(HttpExchange ex, int status, String json) throws IOException {
		return ServicesServer.send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8), null);
	}
}
