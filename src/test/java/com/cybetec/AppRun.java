/*
 * Drives the app under Robolectric for the tests and the start command. startServer and start
 * store the server and activity controller in statics, which the report rule reads when a test
 * fails; the rule clears them first, so they must be set inside the test body. run advances the
 * main looper in 100 ms steps against a wall-clock limit, and tap chains settled, findText, press
 * and run. The view searches walk the hierarchy depth-first and skip views that are not shown.
 */
package com.cybetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cybetec.ui.view.SplashScreen;
import com.cybetec.util.thread.BackgroundThread;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ServicesServer;

/**
 * The host's part of a start, as the launcher and the tests do it: the replacement server, the
 * activity created through Robolectric, and the main looper run until something is on screen.
 */
public final class AppRun {
	/** The published site the replacement server serves by default. */
	public static final File SITE = new File("stubs/site");

	/** The test's replacement server and app, for the report of a failed test. */
	private static ServicesServer sServer;
	/**
	 * Set by start; while it is still null, the report says "no app".
	 */
	private static ActivityController<MagazineActivity> sApp;

	private AppRun() {}

	/** A rule that adds the screen's texts and the server's requests to the message of a failed test. */
	public static TestRule report() {
		return (base, description) -> new Statement() {
			@Override
			public void evaluate() throws Throwable {
				// Cleared so that a failure report never shows a previous test's server or app.
				sServer = null;
				sApp = null;
				// Runs before the test body, so setup that depends on the date happens within a
				// single day.
				awayFromMidnight();
				try {
					base.evaluate();
				} catch (Throwable e) {
					String screen = sApp == null ? "no app" : screen(sApp.get());
					String requests = sServer == null ? "no server" : String.join(", ", new ArrayList<String>(sServer.requests));
					// The original throwable stays the cause, so its stack trace is kept.
					throw new AssertionError(e + "\nscreen: " + screen + "\nrequests: " + requests, e);
				}
			}
		};
	}

	/** Lets local midnight pass first when it is under two minutes away, so that the test's days stay the app's. */
	private static void awayFromMidnight() throws InterruptedException {
		Calendar midnight = Calendar.getInstance();
		// Tomorrow's date at 00:00:00; at 23:59:00, left is about 60000 ms, so the test sleeps
		// about 61 s.
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		long left = midnight.getTimeInMillis() - System.currentTimeMillis();
		if (left < 120000) {
			Thread.sleep(left + 1000);
		}
	}

	/** Writes a site folder with the given template and control data (the published site's picture comes along). */
	public static File site(File dir, String templateXml, String controlXml) throws Exception {
		// Files.copy does not create parent folders, so pic is made first.
		new File(dir, "pic").mkdirs();
		Files.write(new File(dir, "template.xml").toPath(), templateXml.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "control.xml").toPath(), controlXml.getBytes(StandardCharsets.UTF_8));
		// REPLACE_EXISTING lets the same folder be written a second time.
		Files.copy(new File(SITE, "pic/pic1.png").toPath(), new File(dir, "pic/pic1.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		return dir;
	}

	/** Starts the replacement services server; its certificate lies where the test JVM's trust store points. */
	public static ServicesServer startServer(File site) throws Exception {
		// The trust store property must be set, since new File(null) throws a
		// NullPointerException.
		sServer = new ServicesServer(site, new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile());
		return sServer;
	}

	/** Creates MagazineActivity as the launcher does and runs it until a page is on screen. */
	public static ActivityController<MagazineActivity> start(Intent intent) {
		sApp = Robolectric.buildActivity(MagazineActivity.class, intent);
		// setup takes the activity through create, start and resume. The result of run is ignored,
		// so a timeout shows up only in the caller's assertions.
		ActivityController<MagazineActivity> controller = sApp.setup();
		run(() -> pageShown(controller.get()));
		return controller;
	}

	/**
	 * The intent of the next service of {@code type} that the app started, passing over the others
	 * (the app's start binds Play services' advertising-id service too); null when there is none.
	 */
	public static Intent startedService(Class<?> type) {
		Intent intent;
		do {
			// Each call takes intents off the queue, so intents of other types are dropped and
			// later calls see only what follows.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
		return intent;
	}

	/** Runs the main looper, letting time pass, until the condition holds (at most 30 s of real time). */
	public static boolean run(BooleanSupplier until) {
		return run(until, 30000);
	}

	private static boolean run(BooleanSupplier until, long timeoutMillis) {
		// The limit is wall-clock time, while idleFor moves looper time forward; each round is 100
		// ms of looper time plus 20 ms of real sleep so background threads can work.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (until.getAsBoolean()) {
				// Two more seconds of looper time let posted work finish before the caller reads
				// the screen.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as if it had timed out.
				return false;
			}
		}
		return false;
	}

	/** True once a page of the template is on screen: the splash is gone and texts are shown. */
	public static boolean pageShown(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		// A splash screen anywhere in the tree means the start is still going.
		return find(screen, SplashScreen.class) == null && !texts(screen).isEmpty();
	}

	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * True while none of the app's one-shot background tasks (page builds, requests) runs: a page
	 * build that ends between a finger's down and up rebuilds the views under it and cancels the tap.
	 */
	public static boolean settled() {
		// Checks every live thread in the JVM, not only the app's.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof BackgroundThread);
	}

	/**
	 * Taps the middle of the shown text view with {@code text} as a finger does, once the app's
	 * background tasks have ended (at most 10 s), then runs until the screen's texts change (at most 5 s).
	 */
	public static void tap(Activity activity, String text) {
		// The result is ignored, so the tap goes ahead even if tasks are still running after 10 s.
		run(AppRun::settled, 10000);
		View screen = activity.getWindow().getDecorView();
		List<String> before = texts(screen);
		View target = findText(screen, text);
		if (target == null) {
			throw new AssertionError("no \"" + text + "\" on screen: " + texts(screen));
		}
		press(screen, target, () -> findText(screen, text));
		// pageShown is also required, so a splash shown in between does not count as the change.
		run(() -> pageShown(activity) && !texts(screen).equals(before), 5000);
	}

	/**
	 * A finger's tap on the middle of {@code target} in {@code window}. Where a page build lands
	 * between the finger's down and up, the views under it are replaced and the touch is cancelled,
	 * as on a device; the finger then taps again on the view {@code find} gives (three tries at most).
	 */
	public static void press(View window, View target, Supplier<View> find) {
		// The loop ends when find gives null; i counts the tries, and on the third one the tap is
		// completed whatever happens.
		for (int i = 0; target != null; i++) {
			int[] at = new int[2];
			target.getLocationInWindow(at);
			// The centre in window coordinates: a 100x40 view at (0,200) is tapped at (50,220).
			float x = at[0] + target.getWidth() / 2f;
			float y = at[1] + target.getHeight() / 2f;
			long now = SystemClock.uptimeMillis();
			window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			// 50 ms of looper time between down and up lets a page build that is already posted
			// land.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Finding the same instance again means the view was not replaced, so the up event
			// completes a real click.
			if (find.get() == target || i == 2) {
				window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
				return;
			}
			// Cancel ends the gesture, so the next down starts a fresh one.
			window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, x, y, 0));
			run(AppRun::settled, 10000);
			target = find.get();
		}
	}

	/** The first shown text view in {@code view} whose text is {@code text}, or null. */
	public static View findText(View view, String text) {
		// isShown is false when the view or one of its ancestors is hidden, so the whole subtree
		// is skipped.
		if (!view.isShown()) {
			return null;
		}
		// Only the whole text matches; toString drops spans.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The shown texts of the activity and then of its open dialogs (message boxes, dialog pages), joined by "|". */
	public static String screen(Activity activity) {
		List<String> texts = new ArrayList<String>();
		for (View window : windows(activity)) {
			texts.addAll(texts(window));
		}
		return String.join("|", texts);
	}

	/** The activity's window, then the windows of its shown dialogs. */
	public static List<View> windows(Activity activity) {
		List<View> windows = new ArrayList<View>();
		windows.add(activity.getWindow().getDecorView());
		// Checked with isShowing, so only dialogs still open are added.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				windows.add(dialog.getWindow().getDecorView());
			}
		}
		return windows;
	}

	/** The texts of the text views that are shown under {@code view}. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped, so blank views do not make pageShown true.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Writes what {@code view} draws as a PNG file. */
	public static void screenshot(View view, File png) throws Exception {
		// The view must be laid out, since createBitmap throws for a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// getAbsoluteFile gives a bare name like "screen.png" a parent folder to create.
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
