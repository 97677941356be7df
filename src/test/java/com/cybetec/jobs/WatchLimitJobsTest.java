/*
 * Starts a page with a slider bound to the watch-limit plugin, whose DM lists 15, 30 and 60,
 * beside a readout of the same plugin. It then drags the slider with raw touch events. The stored
 * limit is read from Preferences in seconds, which is the chosen value times 60. The readout and
 * the stored value are checked before the drag and again after it.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.module.application.Preferences;
import com.cybetec.ui.view.ProgressView;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class WatchLimitJobsTest extends PluginJobs {

	@Test
	public void sliderSetsTheDailyLimit() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<A DA=\"9\" OT=\"5\" DN=\"GMPlugInVideoWatchLimit\" DM=\"15;30;60\" TR=\"0\" LH=\"40\"/>"
				+ "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInVideoWatchLimit\"><A DT=\"4\" OS=\"1\"/></A></P>"), "");
		// without a stored choice the last value is the limit
		AppRun.run(() -> texts(app).contains("60"));
		// With no stored choice, 60 is the limit: 60 * 60 = 3600 s.
		assertEquals(3600, Preferences.getInstance().getWatchLimit());
		// a finger drags the slider to its first value
		ProgressView slider = FormJobsTest.views(app.get().getWindow().getDecorView(), ProgressView.class, new ArrayList<ProgressView>()).get(0);
		long t = SystemClock.uptimeMillis();
		// Touches stay on the vertical middle so every event lands inside the view.
		float y = slider.getHeight() / 2f;
		// The finger goes down at the middle and moves to x = 0 before lifting, 50 ms apart; the
		// left edge selects the first value.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 0, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, y, 0));
		AppRun.run(() -> texts(app).contains("15"));
		// 15 * 60 = 900 s.
		assertEquals(900, Preferences.getInstance().getWatchLimit());
		assertTrue(texts(app).toString(), texts(app).contains("15"));
	}
}
