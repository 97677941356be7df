/*
 * Loads each named class with its static initialiser and then reflects over its declared members.
 * Reflection makes the JVM resolve the types in member signatures, so a missing dependency of a
 * library surfaces here rather than at run time in the app. Failures are collected as the class
 * name plus the throwable, so a single run lists every broken class instead of stopping at the
 * first.
 */
package com.cybetec;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every library class the app imports (and the beacon components its manifest names) loads,
 * initialises and links against what the build puts beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrariesLoadTest {

	/**
	 * Given as strings, so the test compiles and reports a missing class even when a library is
	 * absent from the build. A library added to the app needs its entry classes here to be
	 * checked.
	 */
	private static final String[] CLASSES = {
			"com.google.gson.Gson", "com.google.gson.JsonObject", "com.google.gson.JsonArray",
			"com.google.gson.reflect.TypeToken",
			"com.opencsv.CSVReader",
			"org.apache.commons.io.FileUtils",
			"org.apache.commons.codec.language.Soundex",
			"de.greenrobot.event.EventBus",
			"com.squareup.okhttp.OkHttpClient",
			"com.kosherjava.zmanim.hebrewcalendar.JewishCalendar",
			"com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter",
			"com.google.android.gms.maps.MapView", "com.google.android.gms.maps.GoogleMap",
			"com.google.android.gms.maps.MapsInitializer", "com.google.android.gms.maps.CameraUpdateFactory",
			"com.google.android.gms.maps.OnMapReadyCallback",
			"com.google.android.gms.maps.model.BitmapDescriptor",
			"com.google.android.gms.maps.model.BitmapDescriptorFactory",
			"com.google.android.gms.maps.model.CameraPosition", "com.google.android.gms.maps.model.LatLng",
			"com.google.android.gms.maps.model.LatLngBounds", "com.google.android.gms.maps.model.Marker",
			"com.google.android.gms.maps.model.MarkerOptions",
			"com.google.android.gms.ads.identifier.AdvertisingIdClient",
			"com.google.android.gms.ads.MobileAds", "com.google.android.gms.ads.AdView",
			"com.google.android.gms.ads.AdRequest", "com.google.android.gms.ads.AdSize",
			"com.google.android.gms.ads.AdListener", "com.google.android.gms.ads.InterstitialAd",
			"com.google.firebase.analytics.FirebaseAnalytics",
			"com.flurry.android.FlurryAgent",
			"com.appsflyer.AppsFlyerLib", "com.appsflyer.AppsFlyerConversionListener",
			"org.altbeacon.beacon.BeaconManager", "org.altbeacon.beacon.Region", "org.altbeacon.beacon.Beacon",
			"org.altbeacon.beacon.BeaconConsumer", "org.altbeacon.beacon.BeaconParser",
			"org.altbeacon.beacon.Identifier", "org.altbeacon.beacon.RangeNotifier",
			"org.altbeacon.beacon.logging.LogManager", "org.altbeacon.beacon.logging.Loggers",
			"org.altbeacon.beacon.startup.BootstrapNotifier", "org.altbeacon.beacon.startup.RegionBootstrap",
			"org.altbeacon.beacon.startup.StartupBroadcastReceiver",
			"org.altbeacon.beacon.BeaconIntentProcessor", "org.altbeacon.beacon.service.BeaconService",
			"org.altbeacon.beacon.service.ScanJob",
			"com.facebook.login.LoginManager", "com.facebook.CallbackManager",
			"com.facebook.login.widget.LoginButton", "com.facebook.login.widget.ProfilePictureView",
			"com.facebook.Profile", "com.facebook.ProfileTracker",
			"com.facebook.login.DefaultAudience", "com.facebook.login.LoginBehavior",
			"androidx.appcompat.app.AppCompatActivity", "androidx.appcompat.app.AppCompatDelegate",
			"androidx.appcompat.widget.AppCompatEditText", "androidx.appcompat.widget.AppCompatImageView",
			"androidx.appcompat.widget.AppCompatTextView",
			"androidx.core.app.ActivityCompat", "androidx.core.app.NotificationCompat",
			"androidx.core.content.ContextCompat", "androidx.core.view.ViewCompat",
			"androidx.recyclerview.widget.RecyclerView", "androidx.recyclerview.widget.GridLayoutManager",
			"androidx.recyclerview.widget.LinearLayoutManager",
			"androidx.recyclerview.widget.StaggeredGridLayoutManager",
			"androidx.viewpager.widget.ViewPager",
			"androidx.multidex.MultiDex", "androidx.multidex.MultiDexApplication",
	};

	@Test
	public void everyLibraryClassLoadsAndLinks() {
		// The loader that loaded this test, so names resolve on the same classpath the test runs
		// with.
		ClassLoader loader = getClass().getClassLoader();
		List<String> broken = new ArrayList<>();
		for (String name : CLASSES) {
			try {
				// true runs the static initialisers, so a failing one shows up as an
				// ExceptionInInitializerError.
				Class<?> type = Class.forName(name, true, loader);
				// Resolving the signatures of methods, fields and constructors throws
				// NoClassDefFoundError when a type they name cannot be loaded.
				type.getDeclaredMethods();
				type.getDeclaredFields();
				type.getDeclaredConstructors();
			} catch (Throwable e) {
				broken.add(name + ": " + e);
			}
		}
		// One failure message with one line per broken class.
		if (!broken.isEmpty()) {
			fail(String.join("\n", broken));
		}
	}
}
