package com.cybetec.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.ui.dialog.ImageViewer;
import java.time.Duration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ServicesServer;

/** Image jobs through the template: the zoomable image viewer, photo pick. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private ServicesServer mServer;
	private ActivityController<MagazineActivity> mApp;

	@After
	public void stop() {
		if (mApp != null) {
			mApp.pause().stop().destroy();
		}
		if (mServer != null) {
			mServer.stop();
		}
	}

	private ActivityController<MagazineActivity> start(String page, String data, String attrs) throws Exception {
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder("site"), MediaJobsTest.template(page, attrs), "<Data>" + data + "</Data>"));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		return mApp;
	}

	/** Two quick finger taps on the middle of the shown text {@code text}. */
	private static void doubleTap(Activity activity, String text) {
		View screen = activity.getWindow().getDecorView();
		View target = find(screen, text);
		int[] at = new int[2];
		target.getLocationInWindow(at);
		float x = at[0] + target.getWidth() / 2f;
		float y = at[1] + target.getHeight() / 2f;
		for (int i = 0; i < 2; i++) {
			long now = SystemClock.uptimeMillis();
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** With the default enlarge method (double tap or two fingers) a double tap on the article's picture opens the viewer. */
	@Test
	public void doubleTapOpensTheImageViewer() throws Exception {
		ActivityController<MagazineActivity> app = start("<A ID=\"s1\" DT=\"5\"><A DS=\"Photo\" OS=\"1\"/></A>",
				"<_1 _A=\"s1\" _5=\"pic1:640:400:1\"/>", "");
		doubleTap(app.get(), "Photo");
		AppRun.run(() -> ShadowDialog.getLatestDialog() instanceof ImageViewer);
		Dialog viewer = ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(viewer), viewer instanceof ImageViewer && viewer.isShowing());
	}
}
