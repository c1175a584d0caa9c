/*
 * Tests the HTTP camera path end to end. A live source streams metadata then video to a
 * subscriber. Archive-only sources give FLV files at the source size with both the native and the
 * Java resize. The If-Modified-Since date ignores default zone and locale, and the cleaner job
 * removes only stale images.
 */
package net.sourceforge.midevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import net.sourceforge.midevio.feed.ImageFeed;
import net.sourceforge.midevio.service.ArchiveService;
import net.sourceforge.midevio.util.TimeUtil;
import net.sourceforge.midevio.vo.Source;

import org.junit.jupiter.api.Test;
import org.red5.server.api.scheduling.IScheduledJob;

class HttpCameraTest {

	@Test
	void liveStreamSendsMetaDataThenOneVideoEventPerInterval() throws Exception {
		String url = Webapp.cameraUrl("/live");
		Source source = Webapp.source(url, 352, 288, 500);
		try (Webapp app = new Webapp("imux.sources", Webapp.sources(url, 352, 288, 500, true, false))) {
			Webapp.Subscriber subscriber = Webapp.subscribe(source);
			Webapp.waitFor("video", 15000, () -> subscriber.timestamps.size() >= 5);
			// The first event is a notify carrying the metadata, whose width and height match the
			// source.
			assertEquals("notify", subscriber.kinds.get(0));
			assertEquals(352, subscriber.metaData("width"));
			assertEquals(288, subscriber.metaData("height"));
			// timestamps are whole frames, so a capture late by half an interval skips one slot
			for (int i = 1; i < 5; i++) {
				assertTrue(subscriber.timestamps.get(i) > subscriber.timestamps.get(i - 1), "timestamps " + subscriber.timestamps);
			}
			// Mean step over four gaps for a 500 ms interval. For example, timestamps 0, 500,
			// 1000, 2000, 2500 give 625 and pass. Allowing up to 1000 exclusive tolerates one
			// skipped slot.
			int step = (subscriber.timestamps.get(4) - subscriber.timestamps.get(0)) / 4;
			assertTrue(step > 250 && step < 1000, "mean timestamp step " + step);
		}
	}

	@Test
	void archiveIsAPlayableFlvAtTheSourceSize() throws Exception {
		String url = Webapp.cameraUrl("/archive-only");
		Source source = Webapp.source(url, 352, 288, 250);
		// The old file is deleted first so that a leftover from an earlier run cannot satisfy the
		// size wait.
		File file = Webapp.archiveFile(source, source.getId());
		file.delete();
		try (Webapp app = new Webapp("imux.sources", Webapp.sources(url, 352, 288, 250, false, true))) {
			Webapp.waitFor("archive", 10000, () -> file.length() > 10000);
		}
		// The probe runs after the webapp has closed, so the file is finished. It expects the flv1
		// codec at the source size.
		assertEquals("flv1 352x288", Webapp.probe(file));
	}

	@Test
	void javaResizeScalesToTheSourceSize() throws Exception {
		String url = Webapp.cameraUrl("/java-resize");
		Source source = Webapp.source(url, 176, 144, 250);
		File file = Webapp.archiveFile(source, source.getId());
		file.delete();
		// useJavaResize switches scaling to the Java2D resampler. The smaller 176x144 output gets
		// a lower 5000-byte threshold.
		try (Webapp app = new Webapp("imux.useJavaResize", "true", "imux.sources", Webapp.sources(url, 176, 144, 250, false, true))) {
			Webapp.waitFor("archive", 10000, () -> file.length() > 5000);
		}
		assertEquals("flv1 176x144", Webapp.probe(file));
	}

	@Test
	void ifModifiedSinceIsAnHttpDateInGmtWhateverTheDefaultZoneAndLocale() {
		// The default zone and locale are saved and restored in finally so that later tests see
		// the real defaults.
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
			Locale.setDefault(Locale.GERMANY);
			// Half an hour after the epoch must print in GMT with English names. Berlin time would
			// give 01:30, and the German locale would give other day names.
			assertEquals("Thu, 01 Jan 1970 00:30:00 GMT", TimeUtil.getGMTStringForHTTP(30 * 60 * 1000L));
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(1000);
			// calcUTCTime of a calendar at 1000 ms returns 1000 and leaves the calendar's time
			// unchanged.
			assertEquals(1000, TimeUtil.calcUTCTime(cal));
			assertEquals(1000, cal.getTimeInMillis());
		} finally {
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}

	@Test
	void cleanerDeletesOnlyImagesOlderThanFiveMinutes() throws Exception {
		String url = Webapp.cameraUrl("/cleaner");
		Source source = Webapp.source(url, 320, 240, 300);
		try (Webapp app = new Webapp("imux.sources", Webapp.sources(url, 320, 240, 300, true, false))) {
			File dir = new File(ArchiveService.getArchiveRootPath() + source.getFeedId());
			// Waits until the feed has written at least one image into its folder, which is named
			// by the feed id.
			Webapp.waitFor("images", 10000, () -> dir.list() != null && dir.list().length > 0);
			File old = new File(dir, "1000.jpg");
			Files.write(old.toPath(), new byte[] { 1 });
			// A fake image dated 301 s back, just over the five-minute limit.
			old.setLastModified(System.currentTimeMillis() - 301000);
			// The cleaner is a private nested class of ImageFeed. Reflection builds one for this
			// source's feed and runs it once, without waiting for its schedule.
			Constructor<?> cleaner = Class.forName(ImageFeed.class.getName() + "$CleanerJob").getDeclaredConstructor(ImageFeed.class);
			cleaner.setAccessible(true);
			((IScheduledJob) cleaner.newInstance(Registry.getImageFeed(source.getFeedId()))).execute(Application.getSchedulingService());
			assertFalse(old.exists());
			// Fresh camera images survive the run, so only the stale file was deleted.
			assertTrue(dir.list().length > 0);
		}
	}

}
