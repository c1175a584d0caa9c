/*
 * Tests the RTSP path against a Python stub camera on a free local port. The feed must stream
 * increasing timestamps and metadata to a live subscriber and write an archive. When the camera
 * stops sending, the data timeout removes both feed and processor.
 */
package net.sourceforge.midevio;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import net.sourceforge.midevio.feed.RTSPFeed;
import net.sourceforge.midevio.vo.Source;

import org.junit.jupiter.api.Test;

class RtspCameraTest {

	@Test
	void shutdownBeforeTheFeedRuns() {
		// Shutting down a feed that never ran must not throw.
		assertDoesNotThrow(() -> new RTSPFeed().shutdown());
	}

	@Test
	void rtspCameraToLiveStreamAndArchiveUntilItStopsSending() throws Exception {
		int port;
		// Binding port 0 picks a free port. The socket is closed at once so the stub camera can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process camera = new ProcessBuilder("/usr/bin/python3", "stubs/rtsp-camera.py", String.valueOf(port)).inheritIO().start();
		String url = "rtsp://127.0.0.1:" + port + "/cam";
		Source source = Webapp.source(url, 352, 288, 200);
		File file = Webapp.archiveFile(source, source.getId());
		file.delete();
		// The 4000 ms data timeout is set through a throwaway instance and 20000 is restored in
		// finally, so the value outlives the instance.
		new RTSPFeed().setDataTimeout("4000");
		try {
			// Polls until the stub accepts TCP connections before the webapp starts reading from
			// it.
			Webapp.waitFor("camera", 10000, () -> {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			try (Webapp app = new Webapp("imux.rtsp.sources", Webapp.sources(url, 352, 288, 200, true, true))) {
				Webapp.Subscriber subscriber = Webapp.subscribe(source);
				Webapp.waitFor("video", 20000, () -> subscriber.timestamps.size() >= 10);
				assertEquals(352, subscriber.metaData("width"));
				for (int i = 1; i < subscriber.timestamps.size(); i++) {
					assertTrue(subscriber.timestamps.get(i) > subscriber.timestamps.get(i - 1));
				}
				camera.destroy();
				// After the camera is killed, the data timeout must remove both the feed and the
				// processor from the registry.
				Webapp.waitFor("data timeout", 20000, () -> Registry.getFeed(source.getFeedId()) == null && Registry.getProcessor(source.getId()) == null);
			}
			// the encoder counts whole frames of the 200 ms interval
			assertEquals("flv1 352x288 5/1", Webapp.probe(file, true));
		} finally {
			// Killing the camera again covers an early failure; calling destroy on an ended
			// process is harmless.
			camera.destroy();
			new RTSPFeed().setDataTimeout("20000");
		}
	}

}
