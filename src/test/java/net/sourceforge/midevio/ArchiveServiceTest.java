/*
 * End-to-end tests of the archive service on a running webapp. They schedule recordings of a test
 * camera and wait for the processor to appear in and leave the registry. Then they probe the FLV,
 * list, stop and remove archives, and check the error keys sent to the client. A 300 ms check
 * interval lets start, end and size limits be noticed quickly.
 */
package net.sourceforge.midevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.sourceforge.midevio.process.Processor;
import net.sourceforge.midevio.service.ArchiveService;
import net.sourceforge.midevio.vo.Archive;
import net.sourceforge.midevio.vo.Source;

import org.junit.jupiter.api.Test;

class ArchiveServiceTest {

	/**
	 * Times are offsets from now in milliseconds: startIn 1500 and endIn 5000 start in 1.5 s and
	 * end about 3.5 s later. The clock is read twice, so the end is measured from a slightly later
	 * now.
	 */
	static Archive archive(Source source, String fileName, long startIn, long endIn) {
		Archive archive = new Archive();
		archive.setSource(source);
		archive.setFileName(fileName);
		archive.setStartTime(System.currentTimeMillis() + startIn);
		archive.setEndTime(System.currentTimeMillis() + endIn);
		return archive;
	}

	@Test
	void scheduledArchiveRecordsBetweenStartAndEndAndIsListedAndRemoved() throws Exception {
		Source source = Webapp.source(Webapp.cameraUrl("/archive"), 320, 240, 250);
		// The test predicts the returned id, the feed id then "_" then the file name, and the file
		// path before scheduling.
		String processId = source.getFeedId() + "_clip";
		File file = Webapp.archiveFile(source, processId);
		try (Webapp app = new Webapp("archive.checkInterval", "300")) {
			ArchiveService service = app.bean("archive.service");
			assertEquals(processId, service.addArchive(archive(source, "clip", 1500, 5000)));
			// The start lies in the future, so no processor is running yet.
			assertNull(Registry.getProcessor(processId));
			Webapp.waitFor("archive start", 5000, () -> Registry.getProcessor(processId) != null);
			// a second job for the same archive leaves the recording alone
			Processor recording = Registry.getProcessor(processId);
			// Rescheduling the same source and file name while it records returns the same id. A
			// second later, the registered processor is still the same object, so nothing
			// restarted.
			assertEquals(processId, service.addArchive(archive(source, "clip", 0, 3000)));
			Thread.sleep(1000);
			assertSame(recording, Registry.getProcessor(processId));
			Webapp.waitFor("archive end", 10000, () -> Registry.getProcessor(processId) == null);
			assertEquals("flv1 320x240", Webapp.probe(file));

			assertTrue(service.getArchives().contains(file.getName()));
			assertTrue(service.getArchivesForSource(source).contains(file.getName()));
			service.removeArchive(file.getName());
			assertFalse(file.exists());
			assertTrue(app.client.errors.isEmpty());
			// Removing the same file again fails with archive.not.found. Errors are read by index,
			// so the order of failing calls matters.
			service.removeArchive(file.getName());
			assertEquals("onError:archive.not.found", app.client.errors.get(0));

			// A five-hour window is refused: addArchive returns null and the client receives
			// archive.duration.invalid.
			assertNull(service.addArchive(archive(source, "long", 0, 5 * 60 * 60 * 1000L)));
			assertEquals("onError:archive.duration.invalid", app.client.errors.get(1));
		}
	}

	@Test
	void archiveStartingNowIsStoppedByClientOrMaximumSize() throws Exception {
		Source source = Webapp.source(Webapp.cameraUrl("/stop-archive"), 320, 240, 250);
		try (Webapp app = new Webapp("archive.checkInterval", "300", "archive.maximumSize", "3KB")) {
			ArchiveService service = app.bean("archive.service");
			String stopped = service.addArchive(archive(source, "stopped", 0, 60000));
			Webapp.waitFor("archive start", 5000, () -> Webapp.archiveFile(source, stopped).length() > 1000);
			// stopArchive takes the file name with ".flv" and stops synchronously: the processor
			// and time checker are gone as soon as it returns.
			service.stopArchive(stopped + ".flv");
			assertNull(Registry.getProcessor(stopped));
			assertNull(Registry.getArchiveTimeChecker(stopped));

			// The file name is given with ".flv" already, and the file expected is the same as for
			// the plain name "removed".
			Archive removed = archive(source, "removed.flv", 0, 60000);
			String removedId = service.addArchive(removed);
			File removedFile = Webapp.archiveFile(source, "removed");
			Webapp.waitFor("archive start", 5000, () -> removedFile.length() > 1000);
			service.removeArchive(removed);
			assertNull(Registry.getProcessor(removedId));
			assertNull(Registry.getArchiveTimeChecker(removedId));
			assertFalse(removedFile.exists());

			String large = service.addArchive(archive(source, "large", 0, 60000));
			Webapp.waitFor("archive start", 5000, () -> Registry.getProcessor(large) != null);
			// The end is a minute away, so the stop within 15 s comes from the 3KB maximum size.
			// The file may outgrow the limit before the stop, so only a lower bound is asserted.
			Webapp.waitFor("maximum size", 15000, () -> Registry.getProcessor(large) == null);
			assertTrue(Webapp.archiveFile(source, large).length() > 3 * 1024);
		}
	}

}
