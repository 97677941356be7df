package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.R;
import com.cybetec.media.AudioView;
import com.cybetec.media.PlaylistVideoActivity;
import com.cybetec.media.PlaylistVideoView;
import com.cybetec.services.BackgroundService;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.media.download.MediaDownloadItem;
import com.cybetec.ui.container.view.ViewWeb;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubserver.ServicesServer;

/** Media jobs through the template: play, pause/resume, stop/next/prev, videos, downloads, tap sounds. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
	private static final String ONE = "https://services.example/media/one.mp3";
	private static final String TWO = "https://services.example/media/two.mp3";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public TestRule mReport = AppRun.report();
	private ServicesServer mServer;
	private ActivityController<MagazineActivity> mApp;
	/** Every media player the app creates, in order. */
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

	@Before
	public void knowEveryMedia() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
	}

	/** Closes the app as the user does (its shutdown stops the media), then the server. */
	@After
	public void stop() {
		if (mApp != null) {
			mApp.pause().stop().destroy();
		}
		if (mServer != null) {
			mServer.stop();
		}
	}

	/** A template with one page holding {@code page}; {@code attrs} go on the template element. */
	static String template(String page, String attrs) {
		return "<Template ID=\"demo\" DisablePaging=\"3\" SmallPictureSize=\"0\" " + attrs + ">"
				+ "<Styles><Style StyleID=\"1\" Size=\"16\" Color=\"000000\"/></Styles>"
				+ "<Tags><Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/><Tag TagID=\"5\" Name=\"Picture\" Type=\"1\"/>"
				+ "<Tag TagID=\"6\" Name=\"Video\" Type=\"2\"/><Tag TagID=\"7\" Name=\"Audio\" Type=\"3\"/>"
				+ "<Tag TagID=\"11\" Name=\"Book\" Type=\"9\"/></Tags>"
				+ "<Pages><Page ID=\"1\" Type=\"0\" PageNumber=\"1\" Background=\"FFFFFF\"><P LI=\"8;8;8;8\">" + page
				+ "</P></Page></Pages></Template>";
	}

	private ActivityController<MagazineActivity> start(String page, String data) throws Exception {
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder("site"), template(page, ""), "<Data>" + data + "</Data>"));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		return mApp;
	}

	/** A button with command {@code command} whose label is a child text article (media tags show no text). */
	static String button(String text, int command, String attrs) {
		return "<A DA=\"2\" DC=\"" + command + "\" TR=\"0\" LH=\"40\" " + attrs + "><A DS=\"" + text + "\" OS=\"1\"/></A>";
	}

	private static String shown(ActivityController<MagazineActivity> app) {
		return String.join("|", AppRun.texts(app.get().getWindow().getDecorView()));
	}

	private ShadowMediaPlayer.State state(int player) {
		return shadowOf(mPlayers.get(player)).getState();
	}

	private DataSource source(int player) {
		return shadowOf(mPlayers.get(player)).getDataSource();
	}

	private ActivityController<MagazineActivity> playerPage() throws Exception {
		ActivityController<MagazineActivity> app = start(button("Play", 85, "ID=\"s1\" DT=\"7\"") + button("Pause", 121, "ID=\"s1\" DT=\"7\"")
				+ button("Resume", 122, "ID=\"s1\" DT=\"7\"") + button("Next", 88, "") + button("Prev", 89, "")
				+ button("Stop", 87, "") + button("Restart", 130, "") + "<A DA=\"3\" TI=\"6\" OS=\"1\" TR=\"0\" LH=\"30\"/>",
				"<_1 _A=\"s1\" _C=\"songs~1\" _7=\"" + ONE + "\"/><_2 _A=\"s2\" _C=\"songs~2\" _7=\"" + TWO + "\"/>");
		AppRun.run(() -> shown(app).endsWith("/2:05"));
		return app;
	}

	/** The play button plays by itself when the page shows (autoplay is on unless BU="0"); a tap toggles it. */
	@Test
	public void playInBackgroundShowsProgressAndRunsTheService() throws Exception {
		ActivityController<MagazineActivity> app = playerPage();
		assertTrue(shown(app), shown(app).matches(".*\\|0:0\\d/2:05"));
		assertEquals(1, mPlayers.size());
		assertEquals(DataSource.toDataSource(ONE), source(0));
		assertEquals(ShadowMediaPlayer.State.STARTED, state(0));
		assertNotNull(AppRun.startedService(BackgroundService.class));
		AppRun.tap(app.get(), "Play");
		assertEquals(ShadowMediaPlayer.State.PAUSED, state(0));
		AppRun.tap(app.get(), "Play");
		assertEquals(ShadowMediaPlayer.State.STARTED, state(0));
		assertEquals(1, mPlayers.size());
	}

	@Test
	public void pauseAndResume() throws Exception {
		ActivityController<MagazineActivity> app = playerPage();
		AppRun.tap(app.get(), "Pause");
		assertEquals(ShadowMediaPlayer.State.PAUSED, state(0));
		AppRun.tap(app.get(), "Pause");
		assertEquals(ShadowMediaPlayer.State.PAUSED, state(0));
		AppRun.tap(app.get(), "Resume");
		assertEquals(ShadowMediaPlayer.State.STARTED, state(0));
	}

	@Test
	public void nextPrevRestartAndStop() throws Exception {
		ActivityController<MagazineActivity> app = playerPage();
		AppRun.tap(app.get(), "Next");
		assertEquals(DataSource.toDataSource(TWO), source(1));
		assertEquals(ShadowMediaPlayer.State.END, state(0));
		AppRun.tap(app.get(), "Next");
		assertEquals(2, mPlayers.size());
		AppRun.tap(app.get(), "Prev");
		assertEquals(DataSource.toDataSource(ONE), source(2));
		AppRun.run(() -> shadowOf(mPlayers.get(2)).getCurrentPositionRaw() > 3000);
		AppRun.tap(app.get(), "Restart");
		assertTrue(shadowOf(mPlayers.get(2)).getCurrentPositionRaw() < 3000);
		AppRun.tap(app.get(), "Stop");
		assertEquals(ShadowMediaPlayer.State.END, state(2));
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals(BackgroundService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void videoButtonOpensThePlayer() throws Exception {
		String video = "https://services.example/media/clip.mp4";
		ActivityController<MagazineActivity> app = start("<A ID=\"s1\" DT=\"6\" TR=\"0\" LH=\"100\">" + button("Watch", 80, "") + "</A>",
				"<_1 _A=\"s1\" _6=\"" + video + "\"/>");
		AppRun.tap(app.get(), "Watch");
		Intent started = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(PlaylistVideoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(video, started.getStringExtra("video_uri"));
	}

	@Test
	public void videoLinkOpensThePlayer() throws Exception {
		String video = "https://services.example/media/clip.mp4";
		ActivityController<MagazineActivity> app = start(button("Watch", 52, "DS=\"" + video + "\""), "");
		AppRun.tap(app.get(), "Watch");
		Intent started = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(PlaylistVideoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(video, started.getStringExtra("video_uri"));
	}
	/**
	 * ADS-4: a video with a VAST tag waits for its pre-roll from the ad SDK (its content player is made, not opened);
	 * the SDK's stand-in has no ad and reports an error, and the content plays.
	 */
	@Test
	public void videoPreRollFallsThroughToTheContent() throws Exception {
		String video = "https://services.example/media/clip.mp4";
		ActivityController<MagazineActivity> app = start("<A ID=\"v1\" DA=\"10\" TR=\"0\" LH=\"100\"/>" + button("Watch", 86, "ID=\"v1\" DT=\"6\" BU=\"0\""),
				"<_1 _A=\"v1\" _6=\"" + video + "\" _28=\"https://ads.example/vast?slot=pre\"/>");
		AppRun.tap(app.get(), "Watch");
		AppRun.run(() -> mPlayers.size() == 2 && state(1) == ShadowMediaPlayer.State.STARTED);
		assertEquals(null, source(0));
		assertEquals(DataSource.toDataSource(video), source(1));
		assertEquals(ShadowMediaPlayer.State.STARTED, state(1));
	}

	/** An audio article without a command shows a player bar that plays the article's audio when shown; its button pauses and resumes. */
	@Test
	public void inlineAudioPlayerPlaysAndPauses() throws Exception {
		ActivityController<MagazineActivity> app = start("<A ID=\"s1\" DT=\"7\" TR=\"0\" LH=\"60\"/><A DS=\"Song\" OS=\"1\"/>",
				"<_1 _A=\"s1\" _7=\"" + ONE + "\"/>");
		AppRun.run(() -> !mPlayers.isEmpty() && state(0) == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(ONE), source(0));
		View button = findAll(app.get().getWindow().getDecorView(), AudioView.class, new ArrayList<AudioView>()).get(0).findViewById(R.id.media_play_pause);
		button.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, state(0));
		button.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, state(0));
	}

	/**
	 * An inline video and an inline audio keep one player each when the page gains focus again: here
	 * when its list's collection, not yet published, is fetched without an update.
	 */
	@Test
	public void inlinePlayersStayOneWhenThePageGainsFocusAgain() throws Exception {
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder("site"), template("<A ID=\"v1\" DT=\"6\" BU=\"2\" TR=\"0\" LH=\"100\"/>"
				+ "<A ID=\"s1\" DT=\"7\" TR=\"0\" LH=\"60\"/><A DS=\"Home\" OS=\"1\"/>"
				+ "<P ID=\"9\" TP=\"2\" LH=\"100\" TR=\"0\" TG=\"3\"><A DD=\"4\" DN=\"news\" DT=\"3\" OS=\"1\"/></P>", ""),
				"<Data><_1 _A=\"v1\" _6=\"https://services.example/media/clip.mp4\"/><_2 _A=\"s1\" _7=\"" + ONE + "\"/>"
				+ "<_p _A=\"p\"/><_c _A=\"c\" _P=\"p\" _C=\"news\"/></Data>"));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		AppRun.run(() -> mServer.requests.stream().anyMatch(r -> r.contains("/collection-")) && AppRun.settled());
		View screen = mApp.get().getWindow().getDecorView();
		assertEquals(1, findAll(screen, PlaylistVideoView.class, new ArrayList<PlaylistVideoView>()).size());
		assertEquals(1, findAll(screen, AudioView.class, new ArrayList<AudioView>()).size());
	}

	/** Download buttons fetch each article's media into the download folder; shuffle reorders them; remove drops one with its file. */
	@Test
	public void downloadShuffleAndRemove() throws Exception {
		File site = mFolder.newFolder("site");
		StringBuilder page = new StringBuilder();
		StringBuilder data = new StringBuilder();
		for (int i = 1; i <= 4; i++) {
			page.append(button("Get" + i, 97, "ID=\"s" + i + "\" DT=\"7\""));
			data.append("<_" + i + " _A=\"s" + i + "\" _7=\"https://services.example/site/media/" + i + ".mp3\"/>");
			new File(site, "media").mkdirs();
			Files.write(new File(site, "media/" + i + ".mp3").toPath(), ("song " + i).getBytes(StandardCharsets.UTF_8));
		}
		page.append(button("Shuffle", 103, "")).append(button("Remove", 98, "ID=\"s1\""));
		mServer = AppRun.startServer(AppRun.site(site, template(page.toString(), ""), "<Data>" + data + "</Data>"));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "media_downloads");
		for (int i = 1; i <= 4; i++) {
			AppRun.tap(mApp.get(), "Get" + i);
		}
		AppRun.run(() -> dir.list() != null && dir.list().length == 4 && !MediaManager.getInstance().isDownloadInProgress("4"));
		assertTrue(mServer.requests.contains("GET /site/media/3.mp3 200"));
		assertEquals("song 3", new String(Files.readAllBytes(MediaManager.getInstance().getDownloads().getItem("3").file.toPath()),
				StandardCharsets.UTF_8));
		assertEquals("6 B", MediaManager.getInstance().getDownloadSize("3"));
		List<String> order = ids();
		for (int i = 0; i < 10 && ids().equals(order); i++) {
			AppRun.tap(mApp.get(), "Shuffle");
		}
		assertTrue(order + " " + ids(), !ids().equals(order) && new java.util.HashSet<>(ids()).equals(new java.util.HashSet<>(order)));
		AppRun.tap(mApp.get(), "Remove");
		assertEquals(3, ids().size());
		assertFalse(ids().contains("1") || new File(dir, "1").exists());
	}

	private static List<String> ids() {
		List<String> ids = new ArrayList<String>();
		for (MediaDownloadItem item : MediaManager.getInstance().getDownloads().getItems()) {
			ids.add(item.getId());
		}
		return ids;
	}

	/** A panel with a tap sound plays the !Sounds file the app downloaded into the template's files. */
	@Test
	public void tapSoundPlaysTheDownloadedFile() throws Exception {
		File site = mFolder.newFolder("site");
		new File(site, "files").mkdirs();
		Files.write(new File(site, "files/tap.mp3").toPath(), new byte[] {1, 2, 3});
		mServer = AppRun.startServer(AppRun.site(site, template(button("Knock", 0, "ST=\"tap\""), ""),
				"<Data><_9 _A=\"!Sounds\"/><_10 _A=\"tap\" _P=\"9\" _7=\"https://services.example/site/files/tap.mp3\"/></Data>"));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		AppRun.run(() -> mServer.requests.contains("GET /site/files/tap.mp3 200"));
		AppRun.tap(mApp.get(), "Knock");
		assertEquals(1, mPlayers.size());
		assertTrue(String.valueOf(shadowOf(mPlayers.get(0)).getSourceUri()), shadowOf(mPlayers.get(0)).getSourceUri().getPath().endsWith("/files/tap.mp3"));
		assertEquals(ShadowMediaPlayer.State.STARTED, state(0));
	}
	/** A video stream in a web tag: a YouTube embed plays in its web view; a Vimeo one gets an overlay that opens the browser. */
	@Test
	public void webEmbeddedVideo() throws Exception {
		String youtube = "https://www.youtube.com/embed/abc";
		String vimeo = "https://player.vimeo.com/video/42";
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder("site"), template("<A DS=\"Clips\" OS=\"1\"/>"
				+ "<A ID=\"y\" DT=\"8\" TR=\"0\" LH=\"100\"/><A ID=\"v\" DT=\"8\" TR=\"0\" LH=\"100\"/>", "")
				.replace("</Tags>", "<Tag TagID=\"8\" Name=\"Web\" Type=\"4\"/></Tags>"),
				"<Data><_1 _A=\"y\" _8=\"" + youtube + "\"/><_2 _A=\"v\" _8=\"" + vimeo + "\"/></Data>"));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		List<String> loaded = new ArrayList<String>();
		ViewWeb withOverlay = null;
		for (ViewWeb web : findAll(mApp.get().getWindow().getDecorView(), ViewWeb.class, new ArrayList<ViewWeb>())) {
			loaded.add(shadowOf(web.getWeb()).getLastLoadedUrl());
			if (web.getChildAt(web.getChildCount() - 1).hasOnClickListeners()) {
				withOverlay = web;
			}
		}
		assertEquals(List.of(youtube, vimeo), loaded);
		withOverlay.getChildAt(withOverlay.getChildCount() - 1).performClick();
		Intent browser = shadowOf(mApp.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(vimeo, browser.getDataString());
	}

	/** The views of type {@code type} under {@code view}, added to {@code found}. */
	static <T extends View> List<T> findAll(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				findAll(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}
}
