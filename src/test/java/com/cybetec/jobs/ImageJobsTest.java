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
	/** PDF-1: a PDF tag's file is fetched from the picture server into the template's large pictures and a PDF view takes its place on the page. */
	@Test
	public void pdfTagFetchesTheFileIntoAPdfView() throws Exception {
		File site = mFolder.newFolder("site");
		new File(site, "pic").mkdirs();
		Files.write(new File(site, "pic/doc1.pdf").toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
		mServer = AppRun.startServer(AppRun.site(site, MediaJobsTest.template("<A DS=\"Doc\" OS=\"1\"/><A ID=\"d\" DT=\"8\" TR=\"0\" LH=\"200\"/>", "")
				.replace("</Tags>", "<Tag TagID=\"8\" Name=\"Pdf\" Type=\"8\"/></Tags>"), "<Data><_1 _A=\"d\" _8=\"doc1:600:800:1\"/></Data>"));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		AppRun.run(() -> NewManager.getInstance().findPdfFile("doc1") != null);
		assertEquals("%PDF-1.4", new String(Files.readAllBytes(NewManager.getInstance().findPdfFile("doc1").toPath()), StandardCharsets.UTF_8));
		assertEquals(1, MediaJobsTest.findAll(mApp.get().getWindow().getDecorView(), PDFDrawView.class, new ArrayList<PDFDrawView>()).size());
	}
	/** A finger tap on the middle of {@code target}. */
	private static void touch(Activity activity, View target) {
		View screen = activity.getWindow().getDecorView();
		int[] at = new int[2];
		target.getLocationInWindow(at);
		float x = at[0] + target.getWidth() / 2f;
		float y = at[1] + target.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppRun.run(() -> true);
	}

	/** IMG-3: tapping the photo field offers gallery or camera; the picked photo is stored in the field; a tap on a set photo clears it. */
	@Test
	public void pickPhotoFromGalleryThenClear() throws Exception {
		ActivityController<MagazineActivity> app = start("<A DS=\"Photo\" OS=\"1\"/><A DS=\"$Photo1$\" TR=\"0\" LH=\"100\"/>",
				"<_1 _A=\"!MS001\" _12=\"Source\"/><_2 _A=\"!MS002\" _12=\"Camera\"/><_3 _A=\"!MS003\" _12=\"Gallery\"/>", "");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsChecker.STORAGE);
		PhotoImageView photo = MediaJobsTest.findAll(app.get().getWindow().getDecorView(), PhotoImageView.class, new ArrayList<PhotoImageView>()).get(0);
		touch(app.get(), photo);
		Dialog select = ShadowDialog.getLatestDialog();
		assertEquals(List.of("Source", "Gallery", "Camera"), AppRun.texts(select.getWindow().getDecorView()));
		ListView list = MediaJobsTest.findAll(select.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent pick = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(app.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		AppRun.run(() -> FieldManager.getInstance().getCommonMultiField(FieldName.PHOTO, 1).getString() != null);
		assertEquals(picked.toString(), FieldManager.getInstance().getCommonMultiField(FieldName.PHOTO, 1).getString());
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
		Files.write(new File(site, "pic/doc1.pdf").toPath(), ("%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R] /Count 1 /MediaBox [0 0 600 800] >> endobj\n"
				+ "2 0 obj << /Type /Page /Parent 1 0 R >> endobj\n").getBytes(StandardCharsets.ISO_8859_1));
		mServer = AppRun.startServer(AppRun.site(site, MediaJobsTest.template(NavigationJobsTest.button("DC=\"73\" OD=\"2\"", "Fit width")
				+ NavigationJobsTest.button("DC=\"74\" OD=\"2\"", "Fit page") + "<A ID=\"d\" DT=\"8\" TR=\"0\" LH=\"200\"/>", "")
				.replace("</Tags>", "<Tag TagID=\"8\" Name=\"Pdf\" Type=\"8\"/></Tags>").replace("</Styles>", "<Style StyleID=\"2\" Size=\"16\" Color=\"FF0000\"/></Styles>"),
				"<Data><_1 _A=\"d\" _8=\"doc1:600:800:1\"/></Data>"));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		View screen = mApp.get().getWindow().getDecorView();
		PDFDrawView pdf = MediaJobsTest.findAll(screen, PDFDrawView.class, new ArrayList<PDFDrawView>()).get(0);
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
		int normal = ((TextView) find(screen, "Fit page")).getCurrentTextColor();
		AppRun.tap(mApp.get(), "Fit page");
		assertEquals(0.25f, ((com.radaee.view.PDFViewDual) renderer.get(pdf)).vGetScale(), 0.001f);
		assertEquals(normal, ((TextView) find(screen, "Fit width")).getCurrentTextColor());
		int focused = ((TextView) find(screen, "Fit page")).getCurrentTextColor();
		assertTrue(focused != normal);
		AppRun.tap(mApp.get(), "Fit width");
		assertEquals(304 / 600f, ((com.radaee.view.PDFViewDual) renderer.get(pdf)).vGetScale(), 0.001f);
		assertEquals(focused, ((TextView) find(screen, "Fit width")).getCurrentTextColor());
		assertEquals(normal, ((TextView) find(screen, "Fit page")).getCurrentTextColor());
	}
}
