/*
 * Walks the symptom search into the doctors list. A typed word is matched against the template's
 * specialties and a keywords file, and the matched part of each hit is coloured. Picking a symptom
 * lists its category's specialties; picking a specialty lists the doctors of that collection near
 * the device, with price and languages. The list's buttons and the filters page then narrow it by
 * offering kind, distance, stars and language. Reset runs between filters, so each check starts
 * from the full list.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.ui.view.ProgressView;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** A2: the symptom search, the specialties it ranks, and the doctors list with its filters. */
public class AirDoctorSearchJobsTest extends AirDoctorJobs {

	/** The part of a shown text that its colour marks. */
	private static String marked(ActivityController<MagazineActivity> app, String text) {
		// Scans every text view in the window for the exact text; returns null when none shows it.
		for (TextView view : FormJobsTest.views(app.get().getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
			if (view.getText().toString().equals(text)) {
				// Assumes the text is spanned: a plain string here ends in a ClassCastException,
				// and a text with no colour span in an index error.
				Spanned spanned = (Spanned) view.getText();
				ForegroundColorSpan span = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0];
				// Worked: in Toothache the span covers characters 0 to 5, giving Tooth; in Child
				// tooth care it covers 6 to 11, giving tooth.
				return text.substring(spanned.getSpanStart(span), spanned.getSpanEnd(span));
			}
		}
		return null;
	}

	@Test
	public void searchRanksSpecialtiesAndFiltersDoctors() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<A DS=\"$Edit4$\" OS=\"1\" TR=\"0\" LH=\"40\"/>"
				+ button("Search", "DC=\"68\" DN=\"GMPlugInAirDoctorSearch\" DM=\"1\"")
				+ "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInAirDoctorSearch\">" + button("", "DT=\"12\" DC=\"68\" DN=\"GMPlugInAirDoctorSearch\" DM=\"2\" DL=\"2\"") + "</A></P>")
				+ articlePage(2, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInAirDoctorPopular\">" + button("", "DT=\"3\" DC=\"9\" DL=\"3\"") + "</A></P>")
				+ articlePage(3, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInAirDoctorDoctors\"><A DT=\"3\" OS=\"1\"/><A DT=\"21\" OS=\"1\"/><A DT=\"1013\" OS=\"1\"/></A></P>"
						+ button("Home visit", "DC=\"68\" DN=\"GMPlugInAirDoctorDoctors\" DM=\"3\"") + button("Reset", "DC=\"68\" DN=\"GMPlugInAirDoctorDoctors\" DM=\"4\"")
						+ button("Filters", "DC=\"9\" DL=\"4\"") + "<A DA=\"9\" OT=\"5\" DN=\"GMPlugInAirDoctorDistanceSlider\" TR=\"0\" LH=\"40\"/>"
						+ "<A DD=\"1\" DN=\"GMPlugInAirDoctorCalcData\"/><A DD=\"1\" DN=\"GMPlugInRandomLocation\"/>")
				+ AccountSite.page(4, 2, button("4 stars", "DC=\"68\" DN=\"GMPlugInAirDoctorFilterStars\" DM=\"4\"")
						+ "<P TG=\"1\"><A ID=\"!Language\" DD=\"3\">" + button("", "DT=\"18\" DC=\"68\" DN=\"GMPlugInAirDoctorLanguages\" DM=\"0\"") + "</A></P>"
						+ button("Apply", "DC=\"68\" DN=\"GMPlugInAirDoctorDoctors\" DM=\"1\"")),
				DOCTORS);
		// Gives the device a fix at clinic1, so doc1's clinic is 0 km away and doc2's home visits
		// about 2.2 km, which sets the order of the list below.
		locate(app);
		type(app, 0, "zzz");
		AppRun.tap(app.get(), "Search");
		// a search that finds nothing lists nothing
		assertEquals("[zzz, Search]", texts(app).toString());
		type(app, 0, "tooth");
		AppRun.tap(app.get(), "Search");
		// the template's specialty (an equal sound) before the keywords file's symptom (a longer word), each with the match marked
		assertEquals("[tooth, Search, Child tooth care, Toothache]", texts(app).toString());
		assertEquals("tooth", marked(app, "Child tooth care"));
		assertEquals("Tooth", marked(app, "Toothache"));
		AppRun.tap(app.get(), "Toothache");
		// the specialties of the symptom's category, then the two that are always offered
		assertEquals("[Child tooth care, Family doctor, General practice]", texts(app).toString());
		// Both doctors are in collection dent, the same as this specialty, so both are listed,
		// doc1 first as the nearer. Prices come from field _21 (100 and 300), and languages from
		// _10 through the !Language records: EN gives English, HE gives Hebrew.
		AppRun.tap(app.get(), "Child tooth care");
		AppRun.run(() -> texts(app).contains("Dr Katz"));
		// the specialty's doctors that have an open clinic near the device, with price and languages worked out
		assertEquals("[Dr Levi, 100, English, Dr Katz, 300, Hebrew, Home visit, Reset, Filters]", texts(app).toString());
		// Keeps only offerings of kind h, which only doc2 has, through home2.
		AppRun.tap(app.get(), "Home visit");
		assertEquals("[Dr Katz, 300, Hebrew]", texts(app).subList(0, 3).toString());
		AppRun.tap(app.get(), "Reset");
		// Reset restores the full list first; then the first ProgressView on screen, the distance
		// slider, moves to 0.125 of its range.
		FormJobsTest.slide(app.get().getWindow().getDecorView(), FormJobsTest.views(app.get().getWindow().getDecorView(), ProgressView.class, new ArrayList<ProgressView>()).get(0), 0.125f);
		AppRun.run(() -> !texts(app).contains("Dr Katz"));
		// within 2 km: the home visits 2.2 km away drop out
		assertEquals("[Dr Levi, 100, English, Home visit]", texts(app).subList(0, 4).toString());
		AppRun.tap(app.get(), "Reset");
		AppRun.tap(app.get(), "Filters");
		// review1 rates doc1 5 and review2 rates doc2 2, so only doc1 is left after this filter.
		AppRun.tap(app.get(), "4 stars");
		AppRun.tap(app.get(), "Apply");
		assertEquals("[Dr Levi, 100, English, Home visit]", texts(app).subList(0, 4).toString());
		AppRun.tap(app.get(), "Reset");
		AppRun.tap(app.get(), "Filters");
		// The language buttons show each language's code from field _18, so HE selects Hebrew,
		// which only doc2 lists.
		AppRun.tap(app.get(), "HE");
		AppRun.tap(app.get(), "Apply");
		assertEquals("[Dr Katz, 300, Hebrew, Home visit]", texts(app).subList(0, 4).toString());
	}
}
