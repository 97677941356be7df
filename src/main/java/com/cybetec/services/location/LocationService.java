package com.cybetec.services.location;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.cybetec.BuildFlavor;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpStatusListener;
import com.cybetec.network.request.RequestPost;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.LiveTimeManager;
import com.cybetec.util.LogSystem;
import com.cybetec.util.ServiceUtils;
import com.cybetec.util.device.DeviceUtils;

import java.util.List;

/**
 * Tracks the device location with the platform LocationManager, keeps the last fix and its address
 * for the app, and uploads fixes to the template's upload URL no more often than the template's
 * frequency.
 *
 * Start extras (from the template): "life_mode" (0 = stops with the app, otherwise the system
 * restarts it with the same extras), "accuracy" (1 = network provider, 2 or more = GPS as well),
 * "time" (seconds between fixes), "url" (upload URL, none = no upload), "devices" (device ids
 * separated by ',', ';' or spaces that may upload; none = every device), "frequency" (seconds
 * between uploads).
 *
 * Upload: POST url, form fields device-id, subscriber-id, latitude, longitude, accuracy (metres),
 * timestamp (ms of the fix); any 200 answer counts as done.
 */
public class LocationService extends Service implements LocationListener {

	private static Location sCurrentLocation;
	private static String sCurrentAddress;

	private LocationManager mLocationManager;
	private String mUploadUrl;
	private String mDevices;
	private int mFrequency;
	private long mLastUploadTime;

	public static Location getCurrentLocation() {
		return sCurrentLocation;
	}

	/**
	 * The first address line of the last fix; null until the geocoder has answered for it.
	 */
	public static String getCurrentLocationAddress() {
		return sCurrentAddress;
	}

	public static void start(Intent intent) {
		ServiceUtils.startService(intent);
	}

	public static void stop() {
		ServiceUtils.stopService(new Intent(GaiaApp.getInstance(), LocationService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int lifeMode = 0;
		if (intent != null) {
			lifeMode = intent.getIntExtra("life_mode", 0);
			mUploadUrl = intent.getStringExtra("url");
			mDevices = intent.getStringExtra("devices");
			mFrequency = intent.getIntExtra("frequency", 3600);
			requestUpdates(intent.getIntExtra("accuracy", 1), intent.getIntExtra("time", 120));
		}
		return lifeMode != 0 ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	/**
	 * A new start replaces the earlier providers; the newest last known fix is taken at once.
	 */
	private void requestUpdates(int accuracy, int time) {
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}
		mLocationManager.removeUpdates(this);
		List<String> providers = mLocationManager.getAllProviders();
		String[] wanted = accuracy >= 2
				? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
				: new String[] {LocationManager.NETWORK_PROVIDER};
		Location last = null;
		for (String provider : wanted) {
			if (!providers.contains(provider)) {
				continue;
			}
			try {
				mLocationManager.requestLocationUpdates(provider, time * 1000L, 0, this, Looper.getMainLooper());
				Location location = mLocationManager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			} catch (SecurityException e) {
				LogSystem.e("Location permission is missing");
			}
		}
		if (last != null) {
			onLocationChanged(last);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		sCurrentLocation = location;
		resolveAddress(location);
		if (BuildFlavor.LIVE_TIME.isCurrent()) {
			LiveTimeManager liveTime = ExternalManagers.get(ExternalManagers.LIVE_TIME);
			liveTime.addLocation(location);
		}
		uploadLocation(location);
	}

	private void resolveAddress(final Location location) {
		if (!Geocoder.isPresent()) {
			return;
		}
		final Geocoder geocoder = new Geocoder(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					// An answer for an older fix is dropped.
					if (addresses != null && !addresses.isEmpty() && location == sCurrentLocation) {
						sCurrentAddress = addresses.get(0).getAddressLine(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * A failed upload puts the previous upload time back, so the next fix tries again.
	 */
	private void uploadLocation(Location location) {
		long now = System.currentTimeMillis();
		if (TextUtils.isEmpty(mUploadUrl) || !isDeviceListed(mDevices, DeviceUtils.sDeviceId)
				|| !isUploadDue(mLastUploadTime, now, mFrequency)) {
			return;
		}
		final long previousUploadTime = mLastUploadTime;
		mLastUploadTime = now;

		RequestPost request = new RequestPost(mUploadUrl);
		if (DeviceUtils.sDeviceId != null) {
			request.addParam("device-id", DeviceUtils.sDeviceId);
		}
		String subscriberId = FieldManager.getInstance().isInit()
				? FieldManager.getInstance().getCommonField(FieldName.SUBSCRIBER_ID).getString() : null;
		if (subscriberId != null) {
			request.addParam("subscriber-id", subscriberId);
		}
		request.addParam("latitude", String.valueOf(location.getLatitude()));
		request.addParam("longitude", String.valueOf(location.getLongitude()));
		request.addParam("accuracy", String.valueOf(location.getAccuracy()));
		request.addParam("timestamp", String.valueOf(location.getTime()));
		new HttpClientTask(request).start(new HttpStatusListener() {
			@Override
			public void onHttpTaskSuccess() {
				LogSystem.d("Location uploaded");
			}

			@Override
			public void onHttpTaskFailure(int code, String message) {
				mLastUploadTime = previousUploadTime;
			}
		});
	}

	/**
	 * No list means every device; otherwise the id must be one of the entries, ignoring case.
	 */
	static boolean isDeviceListed(String devices, String deviceId) {
		if (devices == null || devices.trim().length() == 0) {
			return true;
		}
		for (String device : devices.trim().split("[,;\\s]+")) {
			if (device.equalsIgnoreCase(deviceId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first upload is always due; later ones once frequency seconds have passed.
	 */
	static boolean isUploadDue(long lastUploadTime, long now, int frequency) {
		return lastUploadTime == 0 || now - lastUploadTime >= frequency * 1000L;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
