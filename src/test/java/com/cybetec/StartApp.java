/*
 * Runs as a program rather than as a check. It starts the optional server, builds the intent from
 * the command property, starts the activity and waits for background tasks to end. It then prints
 * the shown texts, writes the screenshot and prints the server's requests, and stops the server in
 * a finally block.
 */
package com.cybetec;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.annotation.GraphicsMode;
import stubserver.ServicesServer;

/**
 * The start command (README): starts the replacement server, then the app from MagazineActivity,
 * prints the texts on screen and writes a PNG of the screen. Options, as system properties:
 * {@code site} (another site folder), {@code command} (a command URL delivered as the app's links and
 * notifications deliver it: {@code cmd://…} as MagazineActivity.EXTRA_COMMAND, any other scheme as
 * a deep link), {@code noserver}, {@code png} (where the screenshot goes).
 */
@RunWith(RobolectricTestRunner.class)
// the app's process starts when the activity is built, after the server is up, as on a device
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Boolean.getBoolean is true only when the property is "true"; without site, the published
		// stubs/site folder is served.
		ServicesServer server = Boolean.getBoolean("noserver") ? null
				: AppRun.startServer(new File(System.getProperty("site", AppRun.SITE.getPath())));
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String command = System.getProperty("command");
		// Any "cmd:" URL rides as an extra on the MAIN intent; any other command replaces the
		// intent with an ACTION_VIEW for the parsed URI.
		if (command != null && command.startsWith("cmd:")) {
			intent.putExtra(MagazineActivity.EXTRA_COMMAND, command);
		} else if (command != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(command));
		}
		try {
			MagazineActivity activity = AppRun.start(intent).get();
			// the page builds that the start and its command began end before the screen is read
			AppRun.run(AppRun::settled);
			View screen = activity.getWindow().getDecorView();
			List<String> texts = AppRun.texts(screen);
			System.out.println("Texts on screen:");
			for (String text : texts) {
				System.out.println("  " + text);
			}
			// Relative to the working directory unless png says otherwise.
			File png = new File(System.getProperty("png", "target/screen.png"));
			AppRun.screenshot(screen, png);
			System.out.println("Screenshot: " + png.getAbsolutePath());
			// server is null when noserver is set, so there are no requests to print.
			if (server != null) {
				System.out.println("Requests: " + server.requests);
			}
		} finally {
			// The server is stopped even when the start or the screenshot throws.
			if (server != null) {
				server.stop();
			}
		}
	}
}
