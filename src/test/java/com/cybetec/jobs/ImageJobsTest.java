/*
 * Robolectric tests that start the app against a local stub server serving a built template and
 * data, then drive the image viewer, the PDF view and the photo field with synthetic touches. Each
 * test creates the "site" folder once, either through start or by hand, and keeps the server and
 * activity in fields that stop tears down. doubleTap and pinch build MotionEvents, send them to
 * the decor view and idle the main looper between them. Before each assertion, AppRun.run waits on
 * a condition.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.ui.container.view.PhotoImageView;
import com.cybetec.util.device.PermissionsChecker;
import com.cybetec.ui.container.view.PDFDrawView;
import com.cybetec.ui.dialog.ImageViewer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ServicesServer;

/** Image jobs through the template: the zoomable image viewer, photo pick. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public TestRule mReport = AppRun.report();
	private ServicesServer mServer;
	private ActivityController<MagazineActivity> mApp;

	/**
	 * Runs after every test, including failed ones. Each null check covers a test that ended
	 * before that piece was started.
	 */
	@After
	public void stop() {
		if (mApp != null) {
			// The activity is taken down in lifecycle order: pause, then stop, then destroy.
			mApp.pause().stop().destroy();
		}
		if (mServer != null) {
			mServer.stop();
		}
	}

	/**
	 * TemporaryFolder.newFolder fails if "site" already exists, so start may be called only once
	 * per test, and never in a test that made the folder itself.
	 */
	private ActivityController<MagazineActivity> start(String page, String data, String attrs) throws Exception {
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder("site"), MediaJobsTest.template(page, attrs), "<Data>" + data + "</Data>"));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		return mApp;
	}

	/** Two quick finger taps on the middle of the shown text {@code text}. */
	private static void doubleTap(Activity activity, String text) {
		// The target's window location plus half its size gives its centre in window coordinates,
		// which is what the decor view expects for dispatched events.
		View screen = activity.getWindow().getDecorView();
		View target = find(screen, text);
		int[] at = new int[2];
		target.getLocationInWindow(at);
		float x = at[0] + target.getWidth() / 2f;
		float y = at[1] + target.getHeight() / 2f;
		for (int i = 0; i < 2; i++) {
			// Each tap is a down and an up 50 ms apart, with its own down time. Idling the main
			// looper after each event lets delayed messages run, so the two taps arrive as a quick
			// pair.
			long now = SystemClock.uptimeMillis();
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/**
	 * Depth-first search that returns the first TextView whose whole text equals the given string,
	 * or null when none does.
	 */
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
		// Waits until the latest dialog is the viewer, then checks that it is also showing.
		AppRun.run(() -> ShadowDialog.getLatestDialog() instanceof ImageViewer);
		Dialog viewer = ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(viewer), viewer instanceof ImageViewer && viewer.isShowing());
	}
	/** PDF-1: a PDF tag's file is fetched from the picture server into the template's large pictures and a PDF view takes its place on the page. */
	@Test
	public void pdfTagFetchesTheFileIntoAPdfView() throws Exception {
		// The site is built by hand here, so start is not used. The PDF is placed under pic, next
		// to the site's pictures.
		File site = mFolder.newFolder("site");
		new File(site, "pic").mkdirs();
		Files.write(new File(site, "pic/doc1.pdf").toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
		// Replacing the closing Tags tag adds a tag definition for the PDF item to the template.
		// If the template had no such closing tag, nothing would be added.
		mServer = AppRun.startServer(AppRun.site(site, MediaJobsTest.template("<A DS=\"Doc\" OS=\"1\"/><A ID=\"d\" DT=\"8\" TR=\"0\" LH=\"200\"/>", "")
				.replace("</Tags>", "<Tag TagID=\"8\" Name=\"Pdf\" Type=\"8\"/></Tags>"), "<Data><_1 _A=\"d\" _8=\"doc1:600:800:1\"/></Data>"));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		// The file is not there at once, so the test waits until NewManager can find it before
		// comparing its bytes with what the site served.
		AppRun.run(() -> NewManager.getInstance().findPdfFile("doc1") != null);
		assertEquals("%PDF-1.4", new String(Files.readAllBytes(NewManager.getInstance().findPdfFile("doc1").toPath()), StandardCharsets.UTF_8));
		assertEquals(1, MediaJobsTest.findAll(mApp.get().getWindow().getDecorView(), PDFDrawView.class, new ArrayList<PDFDrawView>()).size());
	}
	/** A finger tap on the middle of {@code target}. */
	private static void touch(Activity activity, View target) {
		AppRun.press(activity.getWindow().getDecorView(), target, () -> target);
		AppRun.run(() -> true);
	}

	/** Taps the photo field, chooses the gallery in the offered list and hands back {@code picked} as the gallery does. */
	private static void pickFromGallery(Activity app, PhotoImageView photo, Uri picked) {
		// Storage permission is granted before the tap, because the source dialog is asserted
		// straight after it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsChecker.STORAGE);
		touch(app, photo);
		Dialog select = ShadowDialog.getLatestDialog();
		// The dialog must read title, Gallery, Camera, even though the data rows define Camera
		// before Gallery. That is why list position 0 is the gallery.
		assertEquals(List.of("Source", "Gallery", "Camera"), AppRun.texts(select.getWindow().getDecorView()));
		ListView list = MediaJobsTest.findAll(select.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Choosing the gallery must start an ACTION_PICK for any image type, expecting a result.
		// The shadow then delivers RESULT_OK with the picked URI, as a gallery would.
		Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// Waits until the result has been written into the first photo field.
		AppRun.run(() -> FieldManager.getInstance().getCommonMultiField(FieldName.PHOTO, 1).getString() != null);
	}

	/** IMG-3: tapping the photo field offers gallery or camera; the picked photo is stored in the field; a tap on a set photo clears it. */
	@Test
	public void pickPhotoFromGalleryThenClear() throws Exception {
		ActivityController<MagazineActivity> app = start("<A DS=\"Photo\" OS=\"1\"/><A DS=\"$Photo1$\" TR=\"0\" LH=\"100\"/>",
				"<_1 _A=\"!MS001\" _12=\"Source\"/><_2 _A=\"!MS002\" _12=\"Camera\"/><_3 _A=\"!MS003\" _12=\"Gallery\"/>", "");
		PhotoImageView photo = MediaJobsTest.findAll(app.get().getWindow().getDecorView(), PhotoImageView.class, new ArrayList<PhotoImageView>()).get(0);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		pickFromGallery(app.get(), photo, picked);
		assertEquals(picked.toString(), FieldManager.getInstance().getCommonMultiField(FieldName.PHOTO, 1).getString());
		// A second tap, now on a photo that is set, clears the field back to null.
		touch(app.get(), photo);
		assertEquals(null, FieldManager.getInstance().getCommonMultiField(FieldName.PHOTO, 1).getString());
	}

	/**
	 * PDF-2: on a 304 x 200 PDF view of a 600 x 800 point page, "Fit page" asks the renderer for scale 200/800 and
	 * "Fit width" for 304/600; the button of the fit in force shows its focused style.
	 */
	@Test
	public void fitButtonsScaleThePdfToItsWidthOrPage() throws Exception {
		File site = mFolder.newFolder("site");
		new File(site, "pic").mkdirs();
		// A minimal PDF with one page whose media box is 600 by 800 points. ISO_8859_1 writes each
		// character as one byte.
		Files.write(new File(site, "pic/doc1.pdf").toPath(), ("%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R] /Count 1 /MediaBox [0 0 600 800] >> endobj\n"
				+ "2 0 obj << /Type /Page /Parent 1 0 R >> endobj\n").getBytes(StandardCharsets.ISO_8859_1));
		mServer = AppRun.startServer(AppRun.site(site, MediaJobsTest.template(NavigationJobsTest.button("DC=\"73\" OD=\"2\"", "Fit width")
				+ NavigationJobsTest.button("DC=\"74\" OD=\"2\"", "Fit page") + "<A ID=\"d\" DT=\"8\" TR=\"0\" LH=\"200\"/>", "")
				.replace("</Tags>", "<Tag TagID=\"8\" Name=\"Pdf\" Type=\"8\"/></Tags>").replace("</Styles>", "<Style StyleID=\"2\" Size=\"16\" Color=\"FF0000\"/></Styles>"),
				"<Data><_1 _A=\"d\" _8=\"doc1:600:800:1\"/></Data>"));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		View screen = mApp.get().getWindow().getDecorView();
		PDFDrawView pdf = MediaJobsTest.findAll(screen, PDFDrawView.class, new ArrayList<PDFDrawView>()).get(0);
		// The renderer is a private field of PDFDrawView, read by reflection. The test waits until
		// it exists, because the scale assertions read it.
		java.lang.reflect.Field renderer = PDFDrawView.class.getDeclaredField("mPDFView");
		renderer.setAccessible(true);
		AppRun.run(() -> {
			try {
				return renderer.get(pdf) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("304x200", pdf.getWidth() + "x" + pdf.getHeight());
		// Before any tap, Fit page shows its normal colour, which is the baseline for the
		// focused-style checks.
		int normal = ((TextView) find(screen, "Fit page")).getCurrentTextColor();
		AppRun.tap(mApp.get(), "Fit page");
		// 200/800 = 0.25 is the smaller of the height ratio and the width ratio 304/600 ≈ 0.507.
		assertEquals(0.25f, ((com.radaee.view.PDFViewDual) renderer.get(pdf)).vGetScale(), 0.001f);
		assertEquals(normal, ((TextView) find(screen, "Fit width")).getCurrentTextColor());
		// After the tap, the Fit page button's colour must differ from normal while Fit width
		// keeps the normal colour.
		int focused = ((TextView) find(screen, "Fit page")).getCurrentTextColor();
		assertTrue(focused != normal);
		AppRun.tap(mApp.get(), "Fit width");
		// 304/600 ≈ 0.507. The focused colour then moves from Fit page to Fit width.
		assertEquals(304 / 600f, ((com.radaee.view.PDFViewDual) renderer.get(pdf)).vGetScale(), 0.001f);
		assertEquals(focused, ((TextView) find(screen, "Fit width")).getCurrentTextColor());
		assertEquals(normal, ((TextView) find(screen, "Fit page")).getCurrentTextColor());
	}

	/** IMG-2: a photo in a scroll type 9 panel (zoom 100 to 300 %) grows under two spreading fingers, then pans under one. */
	@Test
	public void photoZoomsAndPansInPlace() throws Exception {
		ActivityController<MagazineActivity> app = start("<A DS=\"Photo\" OS=\"1\"/><P TS=\"9\" TW=\"100\" TZ=\"300\" LH=\"200\" TR=\"0\">"
				+ "<A DS=\"$Photo1$\" TR=\"0\" LH=\"200\"/><A/></P>",
				"<_1 _A=\"!MS001\" _12=\"Source\"/><_2 _A=\"!MS002\" _12=\"Camera\"/><_3 _A=\"!MS003\" _12=\"Gallery\"/>", "");
		PhotoImageView photo = MediaJobsTest.findAll(app.get().getWindow().getDecorView(), PhotoImageView.class, new ArrayList<PhotoImageView>()).get(0);
		File png = mFolder.newFile("photo.png");
		Files.copy(new File(AppRun.SITE, "pic/pic1.png").toPath(), png.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		pickFromGallery(app.get(), photo, Uri.fromFile(png));
		// the 64 x 40 picture fits the 304 x 200 view at 4.75
		float[] m = new float[9];
		photo.getImageMatrix().getValues(m);
		// 4.75 is the smaller of 304/64 = 4.75 and 200/40 = 5.
		assertEquals(4.75f, m[android.graphics.Matrix.MSCALE_X], 0.001f);
		int[] at = new int[2];
		photo.getLocationInWindow(at);
		View screen = app.get().getWindow().getDecorView();
		// Two fingers spread from 100 to 280 px apart around the view's centre, which is 152, 100
		// from its corner: a ratio of 2.8.
		pinch(screen, at[0] + 152, at[1] + 100, 100, 280);
		photo.getImageMatrix().getValues(m);
		float scale = m[android.graphics.Matrix.MSCALE_X];
		// 2.8 × 4.75 = 13.3 lies inside the bounds. 14.25 is three times the fit scale, the 300 %
		// limit, and 7 rules out a pinch that barely took effect.
		assertTrue(String.valueOf(scale), scale > 7 && scale < 14.25f);
		float x = m[android.graphics.Matrix.MTRANS_X];
		float y = m[android.graphics.Matrix.MTRANS_Y];
		// A one-finger drag of −30, −10 px must move the picture by exactly that much and leave
		// the scale untouched.
		NavigationJobsTest.swipe(screen, at[0] + 152, at[1] + 100, at[0] + 122, at[1] + 90);
		photo.getImageMatrix().getValues(m);
		assertEquals(x - 30, m[android.graphics.Matrix.MTRANS_X], 0.01f);
		assertEquals(y - 10, m[android.graphics.Matrix.MTRANS_Y], 0.01f);
		assertEquals(scale, m[android.graphics.Matrix.MSCALE_X], 0f);
	}

	/** Two fingers on either side of a point, spread horizontally from {@code from} to {@code to} apart in ten moves. */
	private static void pinch(View screen, float x, float y, float from, float to) {
		// All events share one down time. Each step is 20 ms later, and the main looper is idled
		// 20 ms so delayed messages keep pace.
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		for (int step = 0; step <= 12; step++) {
			// The span stays at from for steps 0 and 1, grows a tenth per step over steps 2 to 11,
			// and holds at to for step 12. With 100 and 280, step 6 gives 100 + 180 × 5/10 = 190.
			float span = from + (to - from) * Math.max(0, Math.min(10, step - 1)) / 10f;
			MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
			for (int i = 0; i < 2; i++) {
				at[i] = new MotionEvent.PointerCoords();
				at[i].x = x + (i == 0 ? -span : span) / 2;
				at[i].y = y;
				at[i].pressure = 1;
				at[i].size = 1;
			}
			// Step 0 puts down finger 0 alone, step 1 adds finger 1 as pointer index 1, steps 2 to
			// 11 move both, and step 12 lifts pointer index 1.
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: step == 12 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, action, step == 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// The final ACTION_UP carries only finger 0, left where the spread ended at x − to/2.
		MotionEvent.PointerCoords[] last = {new MotionEvent.PointerCoords()};
		last[0].x = x - to / 2;
		last[0].y = y;
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 260, MotionEvent.ACTION_UP, 1, fingers, last, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
