package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.content.Context;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.robolectric.Shadows.shadowOf;

public class ToothbrushJobsTest extends PluginJobs {

	@Test
	public void morningReminderFromTheDefaultTimeTogglesItsDailyAlarm() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInToothbrushStartTime\">"
				+ "<A DT=\"4\" OS=\"1\"/><A DT=\"8\" OS=\"1\"/><A DT=\"10\" OS=\"1\"/><A DT=\"9\" OS=\"1\"/></A></P>"
				+ button("Remind", "DC=\"68\" DN=\"GMPlugInToothbrushStartEnabled\"")),
				"<_m _A=\"!Morning\" _8=\"7:35\" _1=\"Brush!\"/>");
		AppRun.run(() -> texts(app).size() == 5);
		assertEquals("[0, 7, 3, 5, Remind]", texts(app).toString());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		assertNull(alarms.peekNextScheduledAlarm());
		AppRun.tap(app.get(), "Remind");
		AppRun.run(() -> alarms.peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals("7:35", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
		AppRun.tap(app.get(), "Remind");
		AppRun.run(() -> alarms.peekNextScheduledAlarm() == null);
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
