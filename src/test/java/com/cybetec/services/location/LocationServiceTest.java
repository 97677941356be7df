/*
 * Drives LocationService end to end under Robolectric: a loopback HTTP server records each form
 * the service posts, fixes go in through the shadow LocationManager, and a blocking queue of
 * recorded forms shows which uploads happened. setUp sets the device id and permissions before it
 * creates the service. Each test then calls start, then fix, then waits in post for an upload that
 * the server answers on its own thread.
 */
package com.cybetec.services.location;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.cybetec.util.device.DeviceUtils;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Which fixes the location service uploads, with which form, and when: the template's upload URL is
 * a loopback server here that answers with the status the test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	private final BlockingQueue<Map<String, String>> mPosts = new LinkedBlockingQueue<Map<String, String>>();
	/**
	 * Volatile because the test thread changes it while the server thread reads it for each
	 * answer.
	 */
	private volatile int mStatus = 200;
	private HttpServer mServer;
	private String mUrl;
	private ShadowLocationManager mLocations;
	private LocationService mService;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port, so mUrl is built from the port actually bound.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/location", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			form.put("method", exchange.getRequestMethod());
			// A length of -1 sends no body, and the form is queued only after the response is
			// closed.
			exchange.sendResponseHeaders(mStatus, -1);
			exchange.close();
			mPosts.add(form);
		});
		mServer.start();
		mUrl = "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort()
				+ "/location";
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		mLocations = shadowOf(app.getSystemService(LocationManager.class));
		DeviceUtils.sDeviceId = "Dev-42";
		mService = Robolectric.buildService(LocationService.class).create().get();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/** Starts (or restarts) the service as the template does: network accuracy, hourly uploads. */
	private void start(String url, String devices) {
		Intent intent = new Intent().putExtra("url", url).putExtra("devices", devices)
				.putExtra("accuracy", 1).putExtra("frequency", 3600);
		// Calls onStartCommand directly, then runs the main looper so that whatever the service
		// posted there has already happened.
		mService.onStartCommand(intent, 0, 1);
		shadowOf(getMainLooper()).idle();
	}

	private void fix(String provider, long time) {
		Location location = new Location(provider);
		location.setLatitude(32.08);
		location.setLongitude(34.78);
		location.setAccuracy(12.5f);
		location.setTime(time);
		// Fixes closer than the "time" extra (120 s) are not delivered.
		location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(time));
		mLocations.simulateLocation(location);
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Gives null on timeout, so a null after a short wait shows only that no upload arrived in
	 * that time.
	 */
	private Map<String, String> post(long millis) throws InterruptedException {
		return mPosts.poll(millis, TimeUnit.MILLISECONDS);
	}

	@Test
	public void uploadsTheFixFormOncePerFrequency() throws Exception {
		start(mUrl, null);
		fix(LocationManager.GPS_PROVIDER, 1000000);
		// With accuracy 1 the GPS fix is not taken, so the upload carries the network fix's
		// 2000000.
		fix(LocationManager.NETWORK_PROVIDER, 2000000);
		Map<String, String> form = post(5000);
		assertNotNull(form);
		assertEquals("POST", form.get("method"));
		assertEquals("network accuracy takes no GPS fix", "2000000", form.get("timestamp"));
		assertEquals("Dev-42", form.get("device-id"));
		assertEquals("32.08", form.get("latitude"));
		assertEquals("34.78", form.get("longitude"));
		assertEquals("12.5", form.get("accuracy"));

		// This fix is 1,000,000 ms after the uploaded one, short of the 3600 s frequency, so no
		// second upload comes.
		fix(LocationManager.NETWORK_PROVIDER, 3000000);
		assertNull("not due before the frequency", post(300));
	}

	@Test
	public void failedUploadIsRetriedAtTheNextFix() throws Exception {
		mStatus = 500;
		start(mUrl, null);
		fix(LocationManager.NETWORK_PROVIDER, 1000000);
		assertNotNull(post(5000));
		mStatus = 200;
		Map<String, String> form = null;
		// The failure is reported on the main thread once the request has ended.
		for (int i = 0; i < 50 && form == null; i++) {
			// Fixes 200 s apart pass the 120 s spacing, and polling 100 ms each time gives the
			// failure time to reach the main thread.
			fix(LocationManager.NETWORK_PROVIDER, 2000000 + i * 200000L);
			form = post(100);
		}
		assertNotNull(form);
		// At least 2000000, so the retry sends a later fix, not the failed one at 1000000.
		assertTrue(Long.parseLong(form.get("timestamp")) >= 2000000);
	}

	@Test
	public void uploadsOnlyWithUrlForListedDevices() throws Exception {
		start(mUrl, "other-1; other-2");
		fix(LocationManager.NETWORK_PROVIDER, 1000);
		assertNull("device not listed", post(300));
		start(null, null);
		assertNull("no url", post(300));
		// A new start takes the last fix at once.
		start(mUrl, "other-1,dev-42");
		// 'dev-42' matches despite its case, and the form carries the fix given at 1000 before
		// both earlier starts.
		assertEquals("1000", post(5000).get("timestamp"));
	}

	@Test
	public void deviceListAndUploadDueRules() {
		// A null or blank list lists every device. Entries split at commas, semicolons or spaces
		// match whole and ignore case, so 'Dev-4' misses, and a null id is not listed.
		assertTrue(LocationService.isDeviceListed(null, "Dev-42"));
		assertTrue(LocationService.isDeviceListed(" ", "Dev-42"));
		assertTrue(LocationService.isDeviceListed("a,b;DEV-42", "Dev-42"));
		assertTrue(LocationService.isDeviceListed(" a  dev-42 ", "Dev-42"));
		assertFalse(LocationService.isDeviceListed("a;Dev-4", "Dev-42"));
		assertFalse(LocationService.isDeviceListed("a", null));

		assertTrue("first upload", LocationService.isUploadDue(0, 5, 3600));
		// Read as last upload, now and frequency in seconds: 3610000 - 10000 = 3600000 reaches
		// 3600 * 1000 exactly, while 3609999 falls 1 ms short.
		assertFalse(LocationService.isUploadDue(10000, 3609999, 3600));
		assertTrue(LocationService.isUploadDue(10000, 3610000, 3600));
	}
}
