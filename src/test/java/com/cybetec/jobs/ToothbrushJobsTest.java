/*
 * Drives two reminder plugin pages through Robolectric shadows. The first test shows the morning
 * reminder's default time as four digits and switches a daily repeating alarm on and off with one
 * button. The second test sets the evening time through a TimePickerDialog and enables its alarm.
 * It then reads the remaining time on a second page, fires the alarm's PendingIntent and follows
 * the notification's content intent to page 3. Alarms are read through
 * ShadowAlarmManager.peekNextScheduledAlarm and notifications through ShadowNotificationManager,
 * and each check first waits with AppRun.run for a condition on the shown texts or on the shadow.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.robolectric.Shadows.shadowOf;

public class ToothbrushJobsTest extends PluginJobs {

	@Test
	public void morningReminderFromTheDefaultTimeTogglesItsDailyAlarm() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInToothbrushStartTime\">"
				+ "<A DT=\"4\" OS=\"1\"/><A DT=\"8\" OS=\"1\"/><A DT=\"10\" OS=\"1\"/><A DT=\"9\" OS=\"1\"/></A></P>"
				+ button("Remind", "DC=\"68\" DN=\"GMPlugInToothbrushStartEnabled\"")),
				"<_m _A=\"!Morning\" _8=\"7:35\" _1=\"Brush!\"/>");
		// The five texts are the four time digits and the Remind label.
		AppRun.run(() -> texts(app).size() == 5);
		// The default 7:35 shows with a zero-padded hour, as 0, 7, 3, 5.
		assertEquals("[0, 7, 3, 5, Remind]", texts(app).toString());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		// Rendering the page alone schedules no alarm.
		assertNull(alarms.peekNextScheduledAlarm());
		AppRun.tap(app.get(), "Remind");
		AppRun.run(() -> alarms.peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm repeats once a day.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// HOUR_OF_DAY and MINUTE are not padded, so the expected text is "7:35", not "07:35".
		assertEquals("7:35", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
		// A second tap on the same button cancels the alarm, so the shadow has nothing scheduled.
		AppRun.tap(app.get(), "Remind");
		AppRun.run(() -> alarms.peekNextScheduledAlarm() == null);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void eveningReminderSetWithThePickerCountsDownAndItsAlarmNotifiesAndRunsItsCommand() throws Exception {
		// The same four digit elements are used for the evening time and inside the countdown.
		String digits = "<A DT=\"4\" OS=\"1\"/><A DT=\"8\" OS=\"1\"/><A DT=\"10\" OS=\"1\"/><A DT=\"9\" OS=\"1\"/>";
		// the countdown refreshes its page every 5 s: it has a page of its own, away from the taps
		ActivityController<MagazineActivity> app = start(page(1, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInToothbrushEndTime\">" + digits
				+ button("Set", "DC=\"68\" DN=\"GMPlugInToothbrushEndTime\"") + "</A></P>" + button("Remind", "DC=\"68\" DN=\"GMPlugInToothbrushEndEnabled\"")
				+ button("Left", "DC=\"9\" DL=\"2\""))
				+ page(2, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInToothbrushRemainingTime\"><A DT=\"26\" OS=\"1\"/>" + digits
				+ "<A DT=\"13\" OS=\"1\"/><A DT=\"27\" OS=\"1\"/></A></P>") + page(3, "<A DS=\"Brushed\" OS=\"1\"/>"),
				"<_e _A=\"!Evening\" _8=\"21:30\" _1=\"Brush!\" _16=\"cmd://3\"/>");
		// The seven texts are four digits plus the Set, Remind and Left labels.
		AppRun.run(() -> texts(app).size() == 7);
		// The default 21:30 shows as 2, 1, 3, 0.
		assertEquals("[2, 1, 3, 0, Set, Remind, Left]", texts(app).toString());
		// the evening time from the picker: three hours from now
		LocalTime at = LocalTime.now().plusHours(3);
		AppRun.tap(app.get(), "Set");
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(at.getHour(), at.getMinute());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// %02d matches the padded digits, e.g. 9:05 becomes "0905".
		String time = String.format("%02d%02d", at.getHour(), at.getMinute());
		AppRun.run(() -> String.join("", texts(app).subList(0, 4)).equals(time));
		assertEquals(time, String.join("", texts(app).subList(0, 4)));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		assertNull(alarms.peekNextScheduledAlarm());
		AppRun.tap(app.get(), "Remind");
		AppRun.run(() -> alarms.peekNextScheduledAlarm() != null);
		Calendar alarm = Calendar.getInstance();
		alarm.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
		// The alarm is set at the picked hour and minute, compared unpadded as above.
		assertEquals(at.getHour() + ":" + at.getMinute(), alarm.get(Calendar.HOUR_OF_DAY) + ":" + alarm.get(Calendar.MINUTE));
		// the countdown: a reminder is on (tag 26), and the seconds from now to the evening time
		AppRun.tap(app.get(), "Left");
		// On page 2 the seven texts are the reminder flag followed by six digits, HHMMSS.
		AppRun.run(() -> texts(app).size() == 7 && "1".equals(texts(app).get(0)));
		List<String> left = texts(app);
		assertEquals("1", left.get(0));
		// For the texts 1, 0, 2, 5, 9, 4, 1 this gives 2*3600 + 59*60 + 41 = 10781 seconds.
		int seconds = Integer.parseInt(left.get(1) + left.get(2)) * 3600 + Integer.parseInt(left.get(3) + left.get(4)) * 60 + Integer.parseInt(left.get(5) + left.get(6));
		// withSecond(0) matches a picker that sets only hour and minute. Adding a day before the
		// modulo keeps the result in 0..86399 when the time is past midnight: from 23:00 to 2:00
		// it is (7200 - 82800 + 86400) % 86400 = 10800.
		int expected = (int) ((at.withSecond(0).toSecondOfDay() - LocalTime.now().toSecondOfDay() + 86400L) % 86400);
		// The 30 s margin absorbs the time that passes between the clock read and the page render;
		// the message shows the texts and the expected seconds.
		assertTrue(left + " for " + expected + " s", Math.abs(seconds - expected) < 30);
		// the alarm fires: its notification, and a tap on it runs the evening command
		alarms.peekNextScheduledAlarm().operation.send();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		AppRun.run(() -> notifications.getAllNotifications().size() == 1);
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Brush!", notification.extras.getString(Notification.EXTRA_TEXT));
		notification.contentIntent.send();
		// Robolectric records the started activity instead of launching it, so the recorded intent
		// is handed to the running activity.
		app.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		AppRun.run(() -> texts(app).contains("Brushed"));
		// Only page 3's text is left, which shows the evening command ran.
		assertEquals("[Brushed]", texts(app).toString());
	}
}
