/*
 * Checks MediaDownloads bookkeeping: items added to one instance are read back, with tag, size and
 * file, by a fresh instance through checkDatas. Removal deletes the item's file and keeps the item
 * gone for later instances. The second test runs the audio walks on another thread, so a walk that
 * never ends fails by timeout instead of hanging.
 */
package com.cybetec.services.media.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybetec.model.data.Template;
import com.cybetec.model.data.TestTemplate;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads come back with their tag, size and file; a removed download takes its file along. */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadsTest {

	@Test
	public void downloadsReadBackWhatWasSaved() throws Exception {
		Template t = TestTemplate.of("<_1 xA=\"b1\"/><_2 xA=\"b2\"/><_3 xA=\"b3\"/>");
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File kept = new File(dir, "kept.mp3");
		File lost = new File(dir, "lost.mp3");
		assertTrue(kept.createNewFile() && lost.createNewFile());
		MediaDownloads downloads = new MediaDownloads();
		MediaDownloadItem done = new MediaDownloadItem(t.getData("1"), 5);
		done.fileSize = 42;
		done.file = kept;
		assertTrue(downloads.addItem(done));
		// A second item for data 1 is refused, and the read-back tag 5 shows that the first one
		// stays.
		assertFalse(downloads.addItem(new MediaDownloadItem(t.getData("1"), 6)));
		MediaDownloadItem gone = new MediaDownloadItem(t.getData("2"), 5);
		gone.file = lost;
		downloads.addItem(gone);
		downloads.addItem(new MediaDownloadItem(t.getData("3"), 7));
		// Deleting the file after adding makes item 2 read back as not downloaded.
		assertTrue(lost.delete());

		MediaDownloads next = new MediaDownloads();
		next.checkDatas(t, null);
		MediaDownloadItem item = next.getItem("1");
		assertEquals(5, item.tagId);
		assertEquals(42, item.fileSize);
		assertEquals(kept, item.file);
		assertFalse(next.getItem("2").isDownloaded());
		assertNull(next.getItem("3").file);
		assertEquals(7, next.getItem("3").tagId);

		assertTrue(next.removeItem("1"));
		assertFalse(kept.exists());
		// Removing an item that was already removed gives false.
		assertFalse(next.removeItem("1"));
		next = new MediaDownloads();
		next.checkDatas(t, null);
		assertNull(next.getItem("1"));
		// Only items 2 and 3 are left after the removal.
		assertEquals(2, next.getItems().size());
	}

	/** Skipping to the next or previous downloaded audio among video downloads alone finds none, and ends. */
	@Test
	public void nextAudioAmongVideoDownloadsOnlyIsNone() throws Exception {
		Template t = TestTemplate.of("<_1 xA=\"v1\"/><_2 xA=\"v2\"/>");
		MediaDownloads downloads = new MediaDownloads();
		downloads.addItem(new MediaDownloadItem(t.getData("1"), 6));
		downloads.addItem(new MediaDownloadItem(t.getData("2"), 6));
		FutureTask<List<MediaDownloadItem>> walks = new FutureTask<>(
				() -> Arrays.asList(downloads.getNextAudioItem("1"), downloads.getPrevAudioItem("1")));
		Thread walker = new Thread(walks);
		// Daemon, so a walk stuck in a loop cannot keep the test JVM alive after the 20 s limit
		// fails the test.
		walker.setDaemon(true);
		walker.start();
		assertEquals(Arrays.asList(null, null), walks.get(20, TimeUnit.SECONDS));
	}
}
