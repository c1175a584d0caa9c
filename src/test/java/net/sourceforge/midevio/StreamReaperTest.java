package net.sourceforge.midevio;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import net.sourceforge.midevio.service.SourceService;
import net.sourceforge.midevio.vo.Source;

import org.junit.jupiter.api.Test;

class StreamReaperTest {

	@Test
	void reaperStopsUnwatchedLiveStreamsAndOversizedArchives() throws Exception {
		String url = Webapp.cameraUrl("/reaper");
		Source watched = Webapp.source(url, 320, 240, 300);
		Source unwatched = Webapp.source(url, 176, 144, 300);
		Source archived = Webapp.source(Webapp.cameraUrl("/reaper-archive"), 320, 240, 250);
		archived.setArchive(true);
		try (Webapp app = new Webapp("reaper.interval", "1000", "archive.maximumSize", "3KB",
				"imux.sources", Webapp.sources(archived.getUrl(), 320, 240, 250, false, true))) {
			SourceService service = app.bean("source.service");
			service.addSource(watched);
			Webapp.Subscriber subscriber = Webapp.subscribe(watched);
			service.addSource(unwatched);
			Webapp.waitFor("unwatched stream reaped", 15000, () -> Registry.getProcessor(unwatched.getId()) == null);
			assertNotNull(Registry.getProcessor(watched.getId()));
			assertNotNull(Registry.getFeed(watched.getFeedId()));
			Webapp.waitFor("oversized archive reaped", 15000, () -> Registry.getProcessor(archived.getId()) == null);
			Webapp.waitFor("its feed stopped", 5000, () -> Registry.getFeed(archived.getFeedId()) == null);
			assertNotNull(Registry.getProcessor(watched.getId()));
			assertNotNull(subscriber);
		}
	}

}
