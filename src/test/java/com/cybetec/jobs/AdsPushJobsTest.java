/*
 * Each test starts the app on a site of one or two pages built with the inherited page and button
 * helpers, then checks one feature. The checks go through the shown texts, Robolectric's shadows
 * of dialogs, alarms and notifications, or the stored Preferences. Interstitial pages open in
 * dialog windows, so dialog searches those rather than the activity.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.module.application.Preferences;
import com.google.android.gms.ads.AdView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowDialog;

/** Ads, interstitials (ADS-*), push and settings (PSH-*) and how a plugin is invoked (PLG-1). */
@RunWith(RobolectricTestRunner.class)
public class AdsPushJobsTest extends OutsideAppsBase {
	/**
	 * Next runs command 9 with link 2, and Home runs command 12. Tapping Next shows page 2 with
	 * only Home, as ADS-4 checks.
	 */
	private static final String TWO_PAGES = page(1, button("Next", "DC=\"9\" DL=\"2\"")) + page(2, button("Home", "DC=\"12\""));

	/**
	 * Counts the view itself and all its descendants that are instances of type, depth first; for
	 * example, it gives 1 for a decor view holding one AdView.
	 */
	private static int count(View view, Class<?> type) {
		int n = type.isInstance(view) ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				n += count(((ViewGroup) view).getChildAt(i), type);
			}
		}
		return n;
	}

	/** The shown dialog window with {@code text} (interstitial pages open in their own window), or null. */
	private static Dialog dialog(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The shown-dialog list may also hold dialogs since dismissed, so isShowing is checked
			// as well as the texts.
			if (dialog.isShowing() && AppRun.texts(dialog.getWindow().getDecorView()).contains(text)) {
				return dialog;
			}
		}
		return null;
	}

	/** ADS-1: an ad article (DA=5) of an ad style holds a banner view in its slot, the page around it shown. */
	@Test
	public void bannerSlotHoldsTheAdView() throws Exception {
		// The ad article has no text and uses AP 1, which matches StyleID 1 of the AdMob ad style,
		// so the screen's texts are only News.
		MagazineActivity app = start("", "", "<AdStyles><AdStyle StyleID=\"1\" Name=\"Banner\" Provider=\"AdMob\" Size=\"0\""
				+ " AndroidAdID=\"ca-app-pub-0/0\"/></AdStyles>", page(1, "<A DS=\"News\" OS=\"1\"/><A DA=\"5\" AP=\"1\" TR=\"0\" LH=\"50\"/>"), "");
		assertEquals("[News]", shown().toString());
		assertEquals(1, count(app.getWindow().getDecorView(), AdView.class));
	}

	/** ADS-2: an interstitial page comes on the page arrival its click timing names (never on the first page), and Back closes it. */
	@Test
	public void interstitialPageAfterTwoPageArrivals() throws Exception {
		MagazineActivity app = start("", "", "<Interstitials><Interstitial PageID=\"50\"><Timing Clicks=\"2\"/></Interstitial></Interstitials>",
				TWO_PAGES + "<Page ID=\"50\" Type=\"2\" Width=\"240\" Height=\"200\" Background=\"FFFFFF\"><P><A DS=\"Sponsor\" OS=\"1\"/></P></Page>", "");
		// With Clicks="2", the first arrival (Next) shows nothing and the second (Home) opens the
		// interstitial; the run waits because the dialog can show after the tap has settled.
		AppRun.tap(app, "Next");
		assertEquals(null, dialog("Sponsor"));
		AppRun.tap(app, "Home");
		AppRun.run(() -> dialog("Sponsor") != null);
		Dialog sponsor = dialog("Sponsor");
		// Back goes to the dialog itself; once it closes, the Home command's page 1 is what
		// remains shown.
		sponsor.onBackPressed();
		AppRun.run(() -> !sponsor.isShowing());
		assertFalse(sponsor.isShowing());
		assertEquals("[Next]", shown().toString());
	}

	/** ADS-3: an interstitial with a notification article sets an alarm that posts its title and text later. */
	@Test
	public void timedNotificationFromAnInterstitial() throws Exception {
		MagazineActivity app = start("", "", "<Interstitials><Interstitial NotificationArticle=\"note\"><Timing Clicks=\"1\"/></Interstitial></Interstitials>",
				TWO_PAGES, "<_n1 _A=\"note\" _3=\"Come back\" _4=\"New stories wait\" _9=\"60\"/>");
		AppRun.tap(app, "Next");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm has to be set more than 50 000 ms after now.
		assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 50000);
		// The alarm's PendingIntent is fired directly instead of advancing the clock; the
		// notification is posted later, hence the wait before reading it.
		alarm.operation.send();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		AppRun.run(() -> notifications.size() > 0);
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Come back", shadowOf(notification).getContentTitle().toString());
		assertEquals("New stories wait", shadowOf(notification).getContentText().toString());
	}

	/** ADS-4: an interstitial turned off (Platform 1) and without timings is left out: the app opens on its first page and it never shows. */
	@Test
	public void disabledInterstitialNeverShows() throws Exception {
		MagazineActivity app = start("", "", "<Interstitials><Interstitial PageID=\"50\" Platform=\"1\"/></Interstitials>",
				TWO_PAGES + "<Page ID=\"50\" Type=\"2\" Width=\"240\" Height=\"200\" Background=\"FFFFFF\"><P><A DS=\"Sponsor\" OS=\"1\"/></P></Page>", "");
		// The app still opens on page 1 even though the interstitial names page 50.
		assertEquals("[Next]", shown().toString());
		AppRun.tap(app, "Next");
		assertEquals("[Home]", shown().toString());
		assertEquals(null, dialog("Sponsor"));
	}

	/** PSH-1: toggle-push turns push notifications off and on, saying so each time. */
	@Test
	public void togglePushTurnsNotificationsOffAndOn() throws Exception {
		MagazineActivity app = start("", "", page(1, button("Push", "DC=\"69\"")),
				"<_m1 _A=\"!M1026\" _12=\"Notifications off\"/><_m2 _A=\"!M1027\" _12=\"Notifications on\"/>");
		// The starting value is read instead of assumed, so the test holds whichever way the
		// preference starts; the message shown tells which way it flipped.
		boolean before = Preferences.getInstance().arePushesEnabled();
		AppRun.tap(app, "Push");
		assertEquals(!before, Preferences.getInstance().arePushesEnabled());
		assertTrue(shown().toString(), shown().contains(before ? "Notifications off" : "Notifications on"));
		// The message box is dismissed before the second tap on Push.
		AppRun.tap(app, "OK");
		AppRun.tap(app, "Push");
		assertEquals(before, Preferences.getInstance().arePushesEnabled());
		assertTrue(shown().toString(), shown().contains(before ? "Notifications on" : "Notifications off"));
	}

	/** PSH-3: the link of a push message ("ll" in the push event) runs as a command: here it opens page 2. */
	@Test
	public void pushLinkOpensItsPage() throws Exception {
		start("", "", TWO_PAGES, "");
		mApp.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("PUSH_RECEIVE_EVENT", "{\"ll\":\"https://2\"}"));
		AppRun.run(() -> shown().contains("Home"));
		assertEquals("[Home]", shown().toString());
	}

	/** PSH-4: toggle-hebrew flips the stored language choice. */
	@Test
	public void toggleHebrewFlipsTheStoredChoice() throws Exception {
		MagazineActivity app = start("", "", page(1, button("Language", "DC=\"54\"")), "");
		// As with push, the starting value is read first and must flip on each tap.
		boolean before = Preferences.getInstance().isHebrew();
		AppRun.tap(app, "Language");
		assertEquals(!before, Preferences.getInstance().isHebrew());
		AppRun.tap(app, "Language");
		assertEquals(before, Preferences.getInstance().isHebrew());
	}

	/** PLG-1: action-plugin runs the plugin named by DN with DM: the commands-sequence plugin opens page 2. */
	@Test
	public void pluginButtonRunsThePlugin() throws Exception {
		// DM holds the command that the sequence plugin runs, here page-open:2.
		MagazineActivity app = start("", "", page(1, button("Run", "DC=\"68\" DN=\"GMPlugInCommandsSequence\" DM=\"cmd://page-open:2\""))
				+ page(2, "<A DS=\"Plugin page\" OS=\"1\"/>"), "");
		AppRun.tap(app, "Run");
		assertEquals("[Plugin page]", shown().toString());
	}
}
