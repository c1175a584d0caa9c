/*
 * Drives the source service as a client would. It adds sources and shares one HTTP feed between
 * two outputs, then checks errors for duplicate and unsupported sources. It stops and removes
 * single sources, stops a whole feed, and stops a source that never received a picture.
 */
package net.sourceforge.midevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.sourceforge.midevio.service.SourceService;
import net.sourceforge.midevio.vo.Source;

import org.junit.jupiter.api.Test;

class SourceServiceTest {

	@Test
	void clientAddsGetsStopsAndRemovesSources() throws Exception {
		String url = Webapp.cameraUrl("/sources");
		// Same url at two sizes: one feed id, two source ids.
		Source small = Webapp.source(url, 176, 144, 300);
		Source large = Webapp.source(url, 352, 288, 300);
		large.setLive(true);
		try (Webapp app = new Webapp()) {
			SourceService service = app.bean("source.service");
			// addSource and getSource both return the source id, and no error is sent for either.
			assertEquals(small.getId(), service.addSource(small));
			assertEquals(large.getId(), service.getSource(large));
			assertTrue(service.getSources().contains(small) && service.getSources().contains(large));
			assertTrue(app.client.errors.isEmpty());
			// both outputs run on one feed
			Webapp.Subscriber first = Webapp.subscribe(small);
			Webapp.Subscriber second = Webapp.subscribe(large);
			Webapp.waitFor("video", 10000, () -> first.kinds.contains("video") && second.kinds.contains("video"));
			// Each running output observes the shared feed, so two sources give two observers.
			assertEquals(2, Registry.getFeed(small.getFeedId()).countObservers());

			service.addSource(Webapp.source(url, 176, 144, 300));
			// A source equal to one already added fails with source.exists. Errors are read by
			// index, so call order matters.
			assertEquals("onError:source.exists", app.client.errors.get(0));
			// An ftp url is neither HTTP nor RTSP, so it fails with source.type.unknown.
			service.addSource(Webapp.source("ftp://127.0.0.1/cam.jpg", 176, 144, 300));
			assertEquals("onError:source.type.unknown", app.client.errors.get(1));

			// Stopping ends the processor but keeps the source listed; only removeSource drops it.
			service.stopSource(large);
			assertNull(Registry.getProcessor(large.getId()));
			assertTrue(service.getSources().contains(large));
			service.removeSource(large);
			assertFalse(service.getSources().contains(large));

			service.getSource(large);
			Webapp.Subscriber third = Webapp.subscribe(large);
			Webapp.waitFor("video", 10000, () -> third.kinds.contains("video"));
			// Stopping the feed stops every source on it, so both processors, the feed and the
			// list entries are gone.
			service.stopFeed(small);
			assertTrue(service.getSources().isEmpty());
			assertNull(Registry.getProcessor(small.getId()));
			assertNull(Registry.getProcessor(large.getId()));
			assertNull(Registry.getFeed(small.getFeedId()));

			// a source stopped while it waits for its first picture stops waiting
			Source unreachable = Webapp.source("http://127.0.0.1:1/none.jpg", 176, 144, 300);
			service.addSource(unreachable);
			Webapp.waitFor("processor", 5000, () -> Registry.getProcessor(unreachable.getId()) != null);
			// The short pause lets the processor start waiting for its first picture before it is
			// stopped.
			Thread.sleep(500);
			long start = System.currentTimeMillis();
			service.stopSource(unreachable);
			// stopSource must return within 5 s instead of blocking on the missing picture.
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}

}
