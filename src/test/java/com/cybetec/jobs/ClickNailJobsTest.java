/*
 * Tests the nail designer plug-ins under native graphics mode, so drawn pixels can be read back.
 * start builds control data for a hand: the hand and five fingers each have topping and shape
 * groups with two options, plus two colour rows. It serves that data with a template that declares
 * tag 40 as Model. pick drives the ColorPickerDialog by touch, and swatch renders the activity
 * window to a bitmap and samples the swatch's colour. The tests compare that colour, and the JSON
 * kept in the template preferences, after picking, saving, opening and deleting designs.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.module.application.Preferences;
import com.cybetec.ui.dialog.ColorPickerDialog;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import top.defaults.colorpicker.ColorPickerView;

/** The nail designer: colours picked on the hand's swatch, and designs saved, opened and deleted. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClickNailJobsTest extends PluginJobs {
	/** The designer page: the hand's first colour as a swatch, the 3-D viewer (tag 40), saving, and the designs. */
	private static final String DESIGNER = page(10000, "<A DA=\"2\" DC=\"68\" DN=\"GMPlugInClickNailColor\" ID=\"hC1\" DS=\"Colour\" BC=\"FFFFFF\" BA=\"255\" OS=\"1\" TR=\"0\" LH=\"40\" TA=\"4\"/>"
			+ "<A DT=\"40\" TR=\"0\" LH=\"60\"/>" + button("Save", "DC=\"68\" DN=\"GMPlugInClickNailOrder\" DM=\"1\"") + button("Designs", "DC=\"9\" DL=\"2\""));

	/** The app on the pages, with the hand: its own and each of its five fingers' topping and shape options and two colours. */
	private ActivityController<MagazineActivity> start(String pages) throws Exception {
		// The root row's id is used exactly as written.
		StringBuilder hand = new StringBuilder("<_h _A=\"!Fingerss\"/>");
		// i = -1 builds the hand's own rows under the prefix h; 0 to 4 build the fingers f0 to f4,
		// each parented to h. That makes six owners of colours in all.
		for (int i = -1; i < 5; i++) {
			String p = i < 0 ? "h" : "f" + i;
			if (i >= 0) {
				hand.append("<_" + p + " _A=\"" + p + "\" _P=\"h\" _C=\"finger\"/>");
			}
			for (String group : new String[] {"topping", "shape"}) {
				// Group ids take the owner prefix plus the group's first letter, for example f2
				// and topping give f2t, with the options f2t1 and f2t2.
				String g = p + group.charAt(0);
				hand.append("<_" + g + " _A=\"" + g + "\" _P=\"" + p + "\" _C=\"" + group + "\"/><_" + g + "1 _A=\"" + g + "1\" _P=\"" + g + "\"/><_" + g + "2 _A=\"" + g + "2\" _P=\"" + g + "\"/>");
			}
			// Colour row ids end in C1 and C2, so the hand's first colour is hC1, the id
			// DESIGNER's swatch uses.
			hand.append("<_" + p + "c1 _A=\"" + p + "C1\" _P=\"" + p + "\" _C=\"color\"/><_" + p + "c2 _A=\"" + p + "C2\" _P=\"" + p + "\" _C=\"color\"/>");
		}
		// The Model tag is inserted into HEAD just before <Pages>, and the pages and closing tags
		// are appended after it.
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder("site"), HEAD.replace("<Pages>", "<Tags><Tag TagID=\"40\" Name=\"Model\" Type=\"10\"/></Tags><Pages>")
				+ pages + "</Pages></Template>", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Data>" + hand + "</Data>"));
		return AppRun.start(new Intent(Intent.ACTION_MAIN));
	}

	/** Taps the swatch, touches the colour wheel at its right (red) or left (cyan) edge and confirms. */
	private static void pick(ActivityController<MagazineActivity> app, boolean red) {
		AppRun.tap(app.get(), "Colour");
		// The dialog is created after the tap, so the test waits until it is the latest dialog and
		// is showing before reading its views.
		AppRun.run(() -> ShadowDialog.getLatestDialog() instanceof ColorPickerDialog && ShadowDialog.getLatestDialog().isShowing());
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		View window = picker.getWindow().getDecorView();
		View wheel = find(window, ColorPickerView.class);
		int[] at = new int[2];
		wheel.getLocationInWindow(at);
		// Staying one pixel inside the left or right edge keeps the touch within the wheel's
		// bounds.
		float x = at[0] + (red ? wheel.getWidth() - 1 : 1);
		float y = at[1] + wheel.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down event and an up event at the same point, 50 ms apart, make a tap.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Confirming applies the colour; the wait makes sure the dialog is gone before the screen
		// is sampled.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.run(() -> !picker.isShowing());
	}

	/** The colour drawn at the swatch's left edge. */
	private static int swatch(ActivityController<MagazineActivity> app) {
		View screen = app.get().getWindow().getDecorView();
		// ARGB_8888 makes getPixel return full colours that can be compared with the Color
		// constants.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Takes the first shown TextView in the window, which on DESIGNER is the "Colour" swatch.
		View text = find(screen, TextView.class);
		int[] at = new int[2];
		text.getLocationInWindow(at);
		// Samples two pixels right of the text's left edge at mid height, inside the swatch's
		// background.
		return bitmap.getPixel(at[0] + 2, at[1] + text.getHeight() / 2);
	}

	/**
	 * Depth-first and in child order, returning the first shown match or null. A hidden view is
	 * skipped, but its children are still searched.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void colourPickedOnTheSwatchColoursTheHandAndIsKept() throws Exception {
		ActivityController<MagazineActivity> app = start(DESIGNER);
		assertEquals("[Colour, Save, Designs]", texts(app).toString());
		// The swatch's colour before any pick.
		assertEquals(Color.parseColor("#f9d6f4"), swatch(app));
		pick(app, true);
		AppRun.run(() -> swatch(app) == Color.RED);
		assertEquals(Color.RED, swatch(app));
		// the hand and its five fingers take the colour, kept in the template's preferences
		String hand = Preferences.getInstance().getTemplatePrefs().getString("GMPlugInClickNailColor_hand", "");
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences. The 6 expected are the hand and its five fingers.
		assertEquals(hand, 6, hand.split("\"color1\":" + Color.RED, -1).length - 1);
	}

	@Test
	public void designsAreSavedOpenedWithTheirHandAndDeleted() throws Exception {
		// Page 2 lists the saved designs with Open (DM 2) and Delete (DM 4) on each row, and a
		// Back button.
		ActivityController<MagazineActivity> app = start(DESIGNER + page(2, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInClickNailOrder\"><A DT=\"3\" OS=\"1\"/>"
				+ button("Open", "DC=\"68\" DN=\"GMPlugInClickNailOrder\" DM=\"2\"") + button("Delete", "DC=\"68\" DN=\"GMPlugInClickNailOrder\" DM=\"4\"") + "</A></P>"
				+ button("Back", "DC=\"12\"")));
		pick(app, true);
		AppRun.tap(app.get(), "Save");
		// a colour changed after saving is not the design's
		pick(app, false);
		AppRun.run(() -> swatch(app) == Color.CYAN);
		AppRun.tap(app.get(), "Designs");
		assertEquals("[Custom Design, Open, Delete, Back]", texts(app).toString());
		AppRun.tap(app.get(), "Open");
		// Opening returns to the designer, so the test waits for both the page and the restored
		// red.
		AppRun.run(() -> texts(app).contains("Colour") && swatch(app) == Color.RED);
		assertEquals(Color.RED, swatch(app));
		AppRun.tap(app.get(), "Designs");
		AppRun.tap(app.get(), "Delete");
		assertEquals("[Back]", texts(app).toString());
		// With the only design deleted, the designs kept in the template preferences are an empty
		// JSON array.
		assertEquals("[]", Preferences.getInstance().getTemplatePrefs().getString("GMPlugInClickNailOrder_designs", null));
	}
}
