/*
 * Checks the live radio plugin. With a morning slot and an evening slot for each weekday in the
 * control data, the list shows the slot that the station's time zone is in now, and the Hebrew
 * date common field is filled.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class Radio2000JobsTest extends PluginJobs {

	@Test
	public void nowPlayingSlotOfTheStationsDay() throws Exception {
		// every day: a morning slot and an afternoon slot running up to midnight
		StringBuilder playlists = new StringBuilder();
		// day runs from 1 to 7 to match Calendar.DAY_OF_WEEK, where 1 is Sunday. Slots point to
		// their day's playlist through _P.
		for (int day = 1; day <= 7; day++) {
			playlists.append("<_p").append(day).append(" _A=\"!Playlist-").append(day).append("\"/>")
					.append("<_m").append(day).append(" _P=\"p").append(day).append("\" _8=\"00:00-12:00\" _3=\"Morning ").append(day).append("\"/>")
					.append("<_e").append(day).append(" _P=\"p").append(day).append("\" _8=\"12:00-0:00\" _3=\"Evening ").append(day).append("\"/>");
		}
		ActivityController<MagazineActivity> app = start(page(1, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInRadio2000Live\" DM=\"Pacific/Kiritimati\"><A DT=\"3\" OS=\"1\"/></A></P>"),
				playlists.toString());
		Calendar station = Calendar.getInstance(TimeZone.getTimeZone("Pacific/Kiritimati"));
		// The expected slot comes from the same zone the plugin's DM names. For example, 13:00 on
		// a Tuesday there gives "Evening 3".
		String expected = (station.get(Calendar.HOUR_OF_DAY) < 12 ? "Morning " : "Evening ") + station.get(Calendar.DAY_OF_WEEK);
		AppRun.run(() -> texts(app).contains(expected));
		assertEquals("[" + expected + "]", texts(app).toString());
		assertTrue(FieldManager.getInstance().getCommonField(FieldName.HEBREW_DATE).getString().length() > 0);
	}
}
