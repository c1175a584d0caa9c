/*
 * Starts the webapp through the Webapp helper and checks both what startup sets up and what
 * closing it tears down. The first test starts with no sources and captures Configuration's log,
 * then checks the archive root, the empty source list and the reaper's scheduled job. The second
 * runs one live source until video reaches a subscriber, then checks that its processor, feed and
 * image grabber have left the Registry.
 */
package net.sourceforge.midevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;

import net.sourceforge.midevio.job.StreamReaper;
import net.sourceforge.midevio.service.ArchiveService;
import net.sourceforge.midevio.service.SourceService;
import net.sourceforge.midevio.vo.Source;

import org.junit.jupiter.api.Test;
import org.red5.server.api.scheduling.ISchedulingService;
import org.slf4j.LoggerFactory;

class StartStopTest {

	@Test
	void startWithoutSourcesSetsUpArchiveRootAndReaperAndStopRemovesThem() throws Exception {
		// Collects events logged through Configuration's logger so the test can find the "Sources
		// were not specified" message.
		ListAppender<ILoggingEvent> logged = new ListAppender<>();
		logged.start();
		((Logger) LoggerFactory.getLogger(Configuration.class)).addAppender(logged);
		// Declared outside the try so the job can still be looked up after the context is closed.
		ISchedulingService scheduler;
		String reaperJob;
		try (Webapp app = new Webapp()) {
			// The archive root is absolute and ends in a slash.
			assertEquals(new File("webapps/imux/streams").getAbsolutePath() + "/", ArchiveService.getArchiveRootPath());
			assertTrue(new File(ArchiveService.getArchiveRootPath()).isDirectory());
			assertTrue(((SourceService) app.bean("source.service")).getSources().isEmpty());
			assertTrue(logged.list.stream().anyMatch(e -> e.getFormattedMessage().equals("Sources were not specified")));
			scheduler = Application.getSchedulingService();
			reaperJob = ((StreamReaper) app.bean("streamReaper")).getName();
			assertTrue(scheduler.getScheduledJobNames().contains(reaperJob));
		}
		// Closing the webapp must have unscheduled the reaper's job.
		assertFalse(scheduler.getScheduledJobNames().contains(reaperJob));
	}

	@Test
	void stopShutsDownRunningFeedsAndProcessors() throws Exception {
		String url = Webapp.cameraUrl("/stop");
		// Built from the same url, size and interval as the configured source, and used only for
		// its ids in the Registry lookups.
		Source source = Webapp.source(url, 320, 240, 300);
		try (Webapp app = new Webapp("imux.sources", Webapp.sources(url, 320, 240, 300, true, false))) {
			Webapp.Subscriber subscriber = Webapp.subscribe(source);
			// Video must arrive first, so the feed, processor and grabber are surely running
			// before close.
			Webapp.waitFor("video", 10000, () -> subscriber.kinds.contains("video"));
		}
		assertNull(Registry.getProcessor(source.getId()));
		assertNull(Registry.getFeed(source.getFeedId()));
		assertNull(Registry.getImageGrabber(source.getFeedId()));
	}

}
