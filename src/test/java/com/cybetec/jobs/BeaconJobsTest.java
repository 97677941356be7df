/*
 * Drives the beacon plug-in end to end under Robolectric. The app starts on a page holding a
 * beacon list and on control data that defines two beacons under one UUID. Granting location makes
 * the app register one monitored region per beacon with the beacon library. Scan results are then
 * fed in as ranging and monitoring bundles through the library's IntentHandler, which hands them
 * to the app's notifiers as a real scan would. The ranging step checks which beacons the list
 * shows; the monitoring step runs after the activity is stopped and checks the notification and
 * its command.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import java.util.Arrays;
import java.util.TreeSet;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.IntentHandler;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringData;
import org.altbeacon.beacon.service.RangingData;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Beacon scanner list (D19) and region notifications (S11). Robolectric has no Bluetooth scan: the
 * beacons come in through the beacon library's own delivery of scan results to the app's notifiers.
 */
public class BeaconJobsTest extends PluginJobs {
	/**
	 * Shared by the control data's beacon group and the simulated beacons; region ids and beacons
	 * only match when they use this same string.
	 */
	private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

	@Test
	public void beaconRegionsListAndNotification() throws Exception {
		// Page 1 holds a heading and a GMPluginBeaconScanner list whose rows show each beacon's
		// title. The control data holds the beacon group and two beacons, hall and shop.
		ActivityController<MagazineActivity> app = start(page(1, "<A DS=\"Beacons\" OS=\"1\"/><P TG=\"1\"><A ID=\"x\" DD=\"1\" DN=\"GMPluginBeaconScanner\"><A DT=\"3\" OS=\"1\"/></A></P>"),
				"<_b _A=\"!Beacons\" _8=\"" + UUID + "\"/><_b1 _A=\"hall\" _P=\"b\" _8=\"1\" _10=\"2\" _1=\"Main hall\" _4=\"Welcome\" _16=\"cmd://2\" _3=\"Hall\"/>"
						+ "<_b2 _A=\"shop\" _P=\"b\" _8=\"1\" _10=\"3\" _1=\"Shop\" _3=\"Shop\"/>");
		Application context = RuntimeEnvironment.getApplication();
		// a device with Bluetooth LE; the user allows location when the app asks
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// Granting on the shadow alone does not reach the app. Answering the activity's own last
		// permission request with PERMISSION_GRANTED completes the flow as if the user tapped
		// allow, and that is what starts region monitoring.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app.get().onRequestPermissionsResult(shadowOf(app.get()).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		BeaconManager library = BeaconManager.getInstanceForApplication(context);
		// A TreeSet sorts the ids, so the assertion does not depend on the order of the library's
		// set.
		TreeSet<String> regions = new TreeSet<String>();
		library.getMonitoredRegions().forEach(r -> regions.add(r.getUniqueId()));
		// Each id joins the UUID with the two numbers on its beacon row: hall's 1 and 2 give _1_2,
		// and shop's 1 and 3 give _1_3.
		assertEquals("[" + UUID + "_1_2, " + UUID + "_1_3]", regions.toString());
		// the library reports the hall's beacon and a stronger one the template does not know
		Beacon hall = new Beacon.Builder().setId1(UUID).setId2("1").setId3("2").setRssi(-60).build();
		// Its third id, 9, matches no beacon row, and its RSSI of -50 is stronger than the hall's
		// -60. The list therefore has to leave out unknown beacons rather than show the strongest
		// one.
		Beacon other = new Beacon.Builder().setId1(UUID).setId2("1").setId3("9").setRssi(-50).build();
		// RangingData must name a ranged region, so the first one the library holds is taken; the
		// result depends only on the beacons listed.
		new IntentHandler().convertIntentsToCallbacks(context, new Intent().putExtra("rangingData",
				new RangingData(Arrays.asList(hall, other), library.getRangedRegions().iterator().next()).toBundle()));
		// The list fills asynchronously, so the test waits until something besides the heading
		// shows.
		AppRun.run(() -> texts(app).size() > 1);
		assertEquals("[Beacons, Hall]", texts(app).toString());
		// in the background, entering the hall's region shows its notification, which opens its command
		app.pause().stop();
		new IntentHandler().convertIntentsToCallbacks(context, new Intent().putExtra("monitoringData",
				new MonitoringData(true, new Region(UUID + "_1_2", null, null, null)).toBundle()));
		// Reads the notification the app posted under id 2002.
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2002);
		assertEquals("Main hall: Welcome", shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
		// The content intent carries the hall's command in MagazineActivity.EXTRA_COMMAND, so
		// tapping the notification opens the activity on that command.
		assertEquals("cmd://2", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(MagazineActivity.EXTRA_COMMAND));
	}
}
