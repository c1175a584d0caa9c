/*
 * Checks that the stream reaper stops live streams nobody watches and archives that have grown too
 * big, while a watched stream keeps running. The webapp starts with a reaper run every 1000 ms, a
 * 3KB archive limit and one archive-only source. A watched and an unwatched live source are then
 * added at runtime, and the test waits for each expected outcome in turn.
 */
package net.sourceforge.midevio;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import net.sourceforge.midevio.service.SourceService;
import net.sourceforge.midevio.vo.Source;

import org.junit.jupiter.api.Test;
import org.red5.server.stream.IProviderService;

class StreamReaperTest {

	@Test
	void reaperStopsUnwatchedLiveStreamsAndOversizedArchives() throws Exception {
		String url = Webapp.cameraUrl("/reaper");
		Source watched = Webapp.source(url, 320, 240, 300);
		// Same camera as the watched source, but a different size (176x144).
		Source unwatched = Webapp.source(url, 176, 144, 300);
		Source archived = Webapp.source(Webapp.cameraUrl("/reaper-archive"), 320, 240, 250);
		archived.setArchive(true);
		// A 3KB limit is small enough that the archive outgrows it within a few reaper runs.
		try (Webapp app = new Webapp("reaper.interval", "1000", "archive.maximumSize", "3KB",
				"imux.sources", Webapp.sources(archived.getUrl(), 320, 240, 250, false, true))) {
			SourceService service = app.bean("source.service");
			// subscribed before the stream starts, so no reaper run finds it unwatched
			Webapp.waitFor("archive", 10000, () -> Registry.getProcessor(archived.getId()) != null);
			Webapp.Subscriber subscriber = new Webapp.Subscriber();
			IProviderService providerService = app.bean("providerService");
			// The subscription needs the archived processor's scope, which is why the wait above
			// comes first.
			providerService.getLiveProviderInput(Registry.getProcessor(archived.getId()).getScope(), watched.getId(), true).subscribe(subscriber);
			service.addSource(watched);
			// Exactly one observer means the subscriber is attached to the watched feed.
			Webapp.waitFor("watched stream observing", 10000, () -> Registry.getFeed(watched.getFeedId()) != null && Registry.getFeed(watched.getFeedId()).countObservers() == 1);
			service.addSource(unwatched);
			// 15000 ms leaves room for several reaper runs at the 1000 ms interval.
			Webapp.waitFor("unwatched stream reaped", 15000, () -> Registry.getProcessor(unwatched.getId()) == null);
			assertNotNull(Registry.getFeed(watched.getFeedId()));
			Webapp.waitFor("oversized archive reaped", 15000, () -> Registry.getProcessor(archived.getId()) == null);
			// The feed is stopped after its processor, so it gets a wait of its own.
			Webapp.waitFor("its feed stopped", 5000, () -> Registry.getFeed(archived.getFeedId()) == null);
			assertNotNull(Registry.getProcessor(watched.getId()));
			Webapp.waitFor("watched video", 5000, () -> subscriber.kinds.contains("video"));
		}
	}

}
