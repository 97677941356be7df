/*
 * Checks form fields through generated templates. template turns "id[/type]:content" strings into
 * pages, and start or startOn serves them with the given data from a stub server and starts the
 * app. The tests then act as a user through type, tapInDialog and slide, and read the shown texts
 * through screen or the stored values through FieldManager. views walks the view tree and is
 * static so other tests can share it, as they can the message box pages and the BUTTON attributes.
 * The server started in a test is stopped after it.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.R;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.ui.view.ProgressView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ServicesServer;

/** Forms and fields through the template: typing, pickers, combos, checkboxes, radios, sliders, clearing, checks. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public TestRule mReport = AppRun.report();
	private ServicesServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/** Message box pages: 8 the OK page, 9 the OK/Cancel page (template attributes MESSAGE_PAGES name them). */
	static final String MESSAGE_PAGES = " MessageOKPage=\"8\" MessageOKCancelPage=\"9\"";
	/**
	 * The OK box, a type 2 page: the message, the last error text and an OK button.
	 */
	static final String OK_PAGE = "8/2:<A DT=\"12\" OS=\"1\"/><A DS=\"$LastError$\" OS=\"1\"/><A DC=\"10\" DS=\"OK\"" + FormJobsTest.BUTTON + "/>";
	/**
	 * The OK/Cancel box, a type 2 page: the message, then Cancel and OK buttons.
	 */
	static final String OK_CANCEL_PAGE = "9/2:<A DT=\"12\" OS=\"1\"/><A DC=\"10\" DS=\"Cancel\"" + FormJobsTest.BUTTON + "/><A DC=\"66\" DS=\"OK\"" + FormJobsTest.BUTTON + "/>";
	static final String MESSAGE_TAG = "<Tag TagID=\"12\" Name=\"Message\" Type=\"0\"/>";

	/**
	 * Button attributes appended to an A element; callers add the command and the label.
	 */
	static final String BUTTON = " DA=\"2\" OS=\"1\" TR=\"0\" LH=\"40\" TA=\"4\" BC=\"DDDDDD\" BA=\"255\"";

	/** A template with one style, the given template attributes and tags, and pages given as "id[/type]:panel content". */
	static String template(String attributes, String tags, String... pages) {
		StringBuilder t = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Template ID=\"f\" DisablePaging=\"3\" SmallPictureSize=\"0\""
				+ attributes + "><Styles><Style StyleID=\"1\" Name=\"Body\" Size=\"16\" Color=\"000000\"/></Styles>" + tags + "<Pages>");
		for (String page : pages) {
			// The part before the colon is split on "/". For example, "8/2:..." gives ID 8 and
			// type 2, while "1:..." gives ID 1 and the default type 0.
			String[] id = page.substring(0, page.indexOf(':')).split("/");
			// Only page 1 gets a page number. Pages whose head starts with their ID followed by
			// "/2" get a 240 by 200 size, as the message boxes do.
			t.append("<Page ID=\"").append(id[0]).append("\" Type=\"").append(id.length > 1 ? id[1] : "0").append('"')
					.append(id[0].equals("1") ? " PageNumber=\"1\"" : "").append(page.startsWith(id[0] + "/2") ? " Width=\"240\" Height=\"200\"" : "").append(" Background=\"FFFFFF\"><P LI=\"8;8;8;8\">")
					.append(page.substring(page.indexOf(':') + 1)).append("</P></Page>");
		}
		return t.append("</Pages></Template>").toString();
	}

	private ActivityController<MagazineActivity> start(String tags, String control, String... pages) throws Exception {
		return startOn("", tags, control, pages);
	}

	private ActivityController<MagazineActivity> startOn(String attributes, String tags, String control, String... pages) throws Exception {
		// newFolder("site") fails if the folder exists, so each test can start only one app.
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder("site"), template(attributes, tags, pages), "<Data>" + control + "</Data>"));
		return AppRun.start(new Intent(Intent.ACTION_MAIN));
	}

	static String screen(ActivityController<MagazineActivity> app) {
		// The shown texts joined by "|" in the order AppRun.texts gives them, e.g.
		// "Red|Blue|Chosen Blue".
		return String.join("|", AppRun.texts(app.get().getWindow().getDecorView()));
	}

	static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
		// Only shown views count, and a parent comes before its children in this depth-first walk,
		// so index 0 is the first match in tree order.
		if (type.isInstance(view) && view.isShown()) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private static List<EditText> edits(ActivityController<MagazineActivity> app) {
		return views(app.get().getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
	}

	/** Types into the index-th shown editable field as a user does: focus, text, then focus leaves it. */
	private static void type(ActivityController<MagazineActivity> app, int index, String text) {
		// The index follows the order views finds shown fields, counting from the top of the tree.
		EditText e = edits(app).get(index);
		e.requestFocus();
		e.setText(text);
		e.clearFocus();
		// A condition that already holds gives the app a pass under AppRun.run before the next
		// step.
		AppRun.run(() -> true);
	}

	@Test
	public void typedTextIsKeptShownClearedAndClearedOnOpen() throws Exception {
		ActivityController<MagazineActivity> app = start("", "",
				"1:<A DS=\"$FirstName$\" OS=\"1\" TR=\"0\" LH=\"40\"/><A DS=\"$LastName$\" OS=\"1\" TR=\"0\" LH=\"40\"/>"
						+ "<A DC=\"9\" DL=\"2\" DS=\"Next\"" + BUTTON + "/>",
				"2:<A DS=\"Name: $FirstName$ $LastName$\" OS=\"1\"/><A DS=\"$LastName$\" TU=\"2\" OS=\"1\" TR=\"0\" LH=\"40\"/>"
						+ "<A DS=\"$FirstName$\" OS=\"1\" TR=\"0\" LH=\"80\"><A DC=\"26\" DS=\"Clear\"" + BUTTON + "/></A>");
		type(app, 0, "Ann");
		type(app, 1, "Lee");
		AppRun.tap(app.get(), "Next");
		// page 2 shows the typed values; its LastName field is cleared on opening (TU=2)
		assertTrue(screen(app), screen(app).startsWith("Name: Ann Lee|Ann|Clear"));
		// The first editable field on page 2 is LastName's. It is empty on screen as well as in
		// FieldManager.
		assertEquals("", edits(app).get(0).getText().toString());
		assertEquals(null, FieldManager.getInstance().getCommonField(FieldName.LAST_NAME).getString());
		// field-clear empties the field of the article it sits in, and the texts bound to it
		AppRun.tap(app.get(), "Clear");
		// With both names now empty, "Name: $FirstName$ $LastName$" leaves "Name:" followed by two
		// spaces.
		assertEquals("Name:  |Clear", screen(app));
		assertEquals(null, FieldManager.getInstance().getCommonField(FieldName.FIRST_NAME).getString());
	}

	/** Taps the text in the dialog on top as a finger does (a template dialog page) or clicks it (a list row or button). */
	static void tapInDialog(String text) {
		View screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		TextView found = null;
		for (TextView v : views(screen, TextView.class, new ArrayList<TextView>())) {
			// Every match overwrites found, so the last matching view in tree order is the one
			// tapped.
			found = text.equals(v.getText().toString()) ? v : found;
		}
		if (found == null) {
			// The message lists the dialog's texts, to show what was there instead.
			throw new AssertionError("no \"" + text + "\" in " + dialogTexts());
		}
		// Rows and buttons with a click listener are clicked. Other text, as on a template page,
		// gets a touch down and up at its centre, 50 ms apart, with an app pass in between.
		if (found.hasOnClickListeners()) {
			found.performClick();
		} else {
			int[] at = new int[2];
			found.getLocationInWindow(at);
			float x = at[0] + found.getWidth() / 2f;
			float y = at[1] + found.getHeight() / 2f;
			long now = SystemClock.uptimeMillis();
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			AppRun.run(() -> true);
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		AppRun.run(() -> true);
	}

	static String dialogTexts() {
		return String.join("|", AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	@Test
	public void listComboOffersSoldOptionsCheckboxesAndRadios() throws Exception {
		ActivityController<MagazineActivity> app = start("<Tags><Tag TagID=\"6\" Name=\"Size\" Type=\"6\"/></Tags>",
				"<_1 _A=\"shirt\" _6=\"Size~S;M;L\" _18=\"SH-S,6,S;SH-M,6,M\"/>",
				"1:<A ID=\"shirt\" DT=\"6\" OS=\"1\" TR=\"0\" LH=\"40\"/>"
						+ "<A DS=\"$Check1$\" TR=\"0\" LH=\"40\"><A DS=\"Agree\" OS=\"1\"/></A>"
						+ "<A DS=\"$Check2$\" DP=\"1\" TR=\"0\" LH=\"40\"><A DS=\"Tea\" OS=\"1\"/></A>"
						+ "<A DS=\"$Check3$\" DP=\"1\" TR=\"0\" LH=\"40\"><A DS=\"Milk\" OS=\"1\"/></A>"
						+ "<A DS=\"$Radio1$\" DP=\"2\" TR=\"0\" LH=\"40\"><A DS=\"Two\" OS=\"1\"/></A>"
						+ "<A DS=\"$Radio1$\" DP=\"3\" TR=\"0\" LH=\"40\"><A DS=\"Three\" OS=\"1\"/></A>"
						+ "<A DC=\"9\" DL=\"2\" DS=\"Next\"" + BUTTON + "/>",
				"2:<A DS=\"$Check1$ $Check2$ $Check3$ radio $Radio1$\" OS=\"1\"/>");
		// the list keeps only the sizes the SKU table sells; the hint shows until one is chosen
		AppRun.tap(app.get(), "Size");
		// The combo's values are S, M and L, but the SKU table sells only S and M, so L is not
		// offered.
		assertEquals("S|M", dialogTexts());
		tapInDialog("M");
		// Once M is chosen, it replaces the hint as the combo's text.
		assertTrue(screen(app), screen(app).startsWith("M|Agree"));

		AppRun.tap(app.get(), "Agree");
		// checkboxes of one group (DP) leave only the last tapped one checked
		AppRun.tap(app.get(), "Tea");
		AppRun.tap(app.get(), "Milk");
		AppRun.tap(app.get(), "Two");
		AppRun.tap(app.get(), "Three");
		AppRun.tap(app.get(), "Next");
		// Agree gives 1. Tea then Milk in group 1 leaves Tea 0 and Milk 1. The radio keeps the DP
		// of the last tapped option, Three, so it shows 3.
		assertEquals("1 0 1 radio 3", screen(app));
	}

	@Test
	public void datePickerExpiryPickerAndCancelledPlacePicker() throws Exception {
		ActivityController<MagazineActivity> app = start("", "",
				"1:<A DS=\"$Born:Birthday$\" OS=\"1\" TR=\"0\" LH=\"40\"><A DS=\"Birthday\" OS=\"1\" LM=\"200;0;0;0\"/></A>"
						+ "<A DS=\"$Card:Expiration$\" OS=\"1\" TR=\"0\" LH=\"40\"><A DS=\"Expiry\" OS=\"1\" LM=\"200;0;0;0\"/></A>"
						+ "<A DS=\"$Address1$\" OS=\"1\" TR=\"0\" LH=\"40\"><A DS=\"Address\" OS=\"1\" LM=\"200;0;0;0\"/></A>");
		AppRun.tap(app.get(), "Birthday");
		// The year, month and day pickers are set directly, then the positive button stores the
		// date.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.picker_year)).setValue(2000);
		((NumberPicker) d.findViewById(R.id.picker_month)).setValue(1);
		((NumberPicker) d.findViewById(R.id.picker_day)).setValue(15);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.run(() -> true);
		// the expiry picker opens on this month of this year; the value is kept as a month count
		int year = Calendar.getInstance().get(Calendar.YEAR);
		AppRun.tap(app.get(), "Expiry");
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.picker_month)).setValue(7);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.run(() -> true);
		// The birthday's month value 1 reads as 2 in "2/15/00", while the expiry shows its month
		// value 7 as 7.
		assertEquals("2/15/00|Birthday|7 / " + year + "|Expiry|Address", screen(app));
		// The expected count is the months since the start of 2000, with month value 7 counting as
		// 6. For example, 20 years on gives 20 * 12 + 6 = 246.
		assertEquals(String.valueOf((year - 2000) * 12 + 6), FieldManager.getInstance().getCommonField(FieldName.EXPIRATION).getString());

		// the place picker opens over a waiting dialog; the user leaves it without a pick: the dialog closes and the address stays empty
		AppRun.tap(app.get(), "Address");
		// The place picker is started for a result, and the waiting dialog shows while it is open.
		Intent picker = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A cancelled result with no data stands for leaving the picker without a pick.
		shadowOf(app.get()).receiveResult(picker, Activity.RESULT_CANCELED, null);
		AppRun.run(() -> true);
		assertEquals("2/15/00|Birthday|7 / " + year + "|Expiry|Address", screen(app));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** FRM-2: a text whose "$US: $" reads as a field token with a hint and no field still shows. */
	@Test
	public void textWithAnEmptyHintedFieldTokenShows() throws Exception {
		ActivityController<MagazineActivity> app = start("", "",
				"1:<A DS=\"Prices in $US: $9 a month\" OS=\"1\"/><A DS=\"Subscribe\"" + BUTTON + "/>");
		// The regex accepts whatever the token leaves between "Prices in " and "9 a month".
		assertTrue(screen(app), screen(app).matches("Prices in .*9 a month\\|Subscribe"));
	}

	@Test
	public void loggingInWithAFieldFailingItsMaskNamesIt() throws Exception {
		ActivityController<MagazineActivity> app = startOn(MESSAGE_PAGES, "<Tags>" + MESSAGE_TAG + "</Tags>",
				"<_m _A=\"!M1008\" _12=\"Please fill in:\"/>",
				"1:<A DS=\"$UserName$\" TV=\".+@.+\" OS=\"1\" TR=\"0\" LH=\"40\"/><A DS=\"$Password$\" TV=\".{4,}\" OS=\"1\" TR=\"0\" LH=\"40\"/>"
						+ "<A DC=\"38\" DS=\"Log in\"" + BUTTON + "/>", OK_PAGE);
		type(app, 0, "ann");
		type(app, 1, "secret");
		// Waits for the requests made at start, then drops them, so the empty check below sees
		// only what Log in sends.
		AppRun.run(() -> !mServer.requests.isEmpty());
		mServer.requests.clear();
		// the user name is no e-mail address: the OK box names it and nothing is sent
		AppRun.tap(app.get(), "Log in");
		AppRun.run(() -> screen(app).contains("OK"));
		// "secret" meets the password mask of four or more characters, so only UserName is named
		// under the message of data item !M1008.
		assertEquals("ann|secret|Log in|Please fill in:|UserName|OK", screen(app));
		assertTrue(mServer.requests.toString(), mServer.requests.isEmpty());
		AppRun.tap(app.get(), "OK");
		type(app, 0, "ann@example.org");
		AppRun.tap(app.get(), "Log in");
		AppRun.run(() -> !mServer.requests.isEmpty());
		// the login is sent (the server knows no such account, so it refuses it)
		assertTrue(mServer.requests.toString(), mServer.requests.get(0).startsWith("POST /gaia-portal/endpoint/status.php"));
	}

	@Test
	public void comboPagePicksAValueAndFiltersByIt() throws Exception {
		ActivityController<MagazineActivity> app = start("<Tags><Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/></Tags>",
				"<_5 _A=\"colors\" _3=\"Colors\"/><_6 _A=\"red\" _P=\"5\" _3=\"Red\" _C=\"Reds\"/><_7 _A=\"blue\" _P=\"5\" _3=\"Blue\" _C=\"Blues\"/>"
						+ "<_8 _A=\"sky\" _3=\"Sky\" _C=\"Blues\"/><_9 _A=\"rose\" _3=\"Rose\" _C=\"Reds\"/>",
				"1:<A ID=\"colors\" DD=\"2\" TR=\"0\" LH=\"40\"><A DS=\">\" OS=\"1\"/><A DT=\"3\" OS=\"1\"/></A>"
						+ "<A ID=\"colors\" DC=\"78\" DS=\"Filter\"" + BUTTON + "/><A DD=\"9\"><A DT=\"3\" OS=\"1\"/></A>");
		// the combo opens its page of choices (the parent's children); a choice closes it and shows in the combo
		AppRun.tap(app.get(), ">");
		// The combo's page lists the parent's children, Red and Blue, each on a row with ">". Sky
		// and Rose have no parent and are left off it.
		assertEquals(">|Filter|>|Red|>|Blue", screen(app));
		AppRun.tap(app.get(), "Blue");
		AppRun.run(() -> screen(app).contains("Blue"));
		// The choice closes the page and shows next to the combo's ">".
		assertEquals(">|Blue|Filter", screen(app));
		assertEquals("blue", FieldManager.getInstance().getSelectedArticle("colors"));
		// the filter lists the top-level articles of the chosen value's collection
		AppRun.tap(app.get(), "Filter");
		AppRun.run(() -> screen(app).contains("Sky"));
		// Blue's collection is Blues. Sky is its only member without a parent, so Sky alone is
		// listed, and Blue itself is not.
		assertEquals(">|Blue|Filter|Sky", screen(app));
	}

	@Test
	public void selectButtonChoosesAnItemOfItsParent() throws Exception {
		ActivityController<MagazineActivity> app = start("<Tags><Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/></Tags>",
				"<_5 _A=\"colors\" _3=\"Colors\"/><_6 _A=\"red\" _P=\"5\" _3=\"Red\"/><_7 _A=\"blue\" _P=\"5\" _3=\"Blue\"/>",
				"1:<A ID=\"red\" DC=\"104\" DS=\"Red\"" + BUTTON + "/><A ID=\"blue\" DC=\"104\" DS=\"Blue\"" + BUTTON + "/>"
						+ "<A ID=\"colors\" DD=\"15\" DS=\"Chosen $Title$\" OS=\"1\"/>");
		AppRun.tap(app.get(), "Blue");
		// the parent's selection is stored and the fields showing it follow
		assertEquals("Red|Blue|Chosen Blue", screen(app));
		// The selection is kept under the parent's ID, colors.
		assertEquals("blue", FieldManager.getInstance().getSelectedArticle("colors"));
	}

	@Test
	public void slidersSetTheVolumeAndTheTextSize() throws Exception {
		ActivityController<MagazineActivity> app = start("", "",
				"1:<A DS=\"Volume\" OS=\"1\" LE=\"1\"/><A DA=\"9\" OT=\"7\" TR=\"0\" LH=\"40\"/><A DS=\"Size\" OS=\"1\"/><A DA=\"9\" OT=\"6\" TR=\"0\" LH=\"40\"/>");
		View screen = app.get().getWindow().getDecorView();
		// The bars come in tree order: the volume slider first, the size slider second.
		List<ProgressView> bars = views(screen, ProgressView.class, new ArrayList<ProgressView>());
		AudioManager audio = (AudioManager) app.get().getSystemService(Context.AUDIO_SERVICE);
		// the volume slider sets the music volume by the share it is dragged to
		slide(screen, bars.get(0), 0.5f);
		// Half the width gives half the maximum music volume, rounded down by integer division;
		// for example, a maximum of 15 gives 7.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// the size slider enlarges the texts that allow it (LE)
		float size = views(screen, TextView.class, new ArrayList<TextView>()).get(0).getTextSize();
		slide(screen, bars.get(1), 1f);
		// The size change may land after the touch events, so the test waits for it before
		// asserting.
		AppRun.run(() -> views(screen, TextView.class, new ArrayList<TextView>()).get(0).getTextSize() > size);
		assertTrue(views(screen, TextView.class, new ArrayList<TextView>()).get(0).getTextSize() > size);
	}

	/** Drags a slider from its start to the given share of its width as a finger does. */
	static void slide(View screen, View bar, float share) {
		// The finger goes down at the bar's left edge, moves to the given share of its width, then
		// lifts there. All three events are at the bar's vertical centre and 50 ms apart, so a
		// share of 1 ends at its right edge.
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		float y = at[1] + bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() * share, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, at[0] + bar.getWidth() * share, y, 0));
		AppRun.run(() -> true);
	}
}
