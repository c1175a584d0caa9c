/*
 * Checks the stream filename generator. A stream name resolves under "streams/" in a folder named
 * by the part before the underscore, the feed id. Names that would leave that folder are refused.
 */
package net.sourceforge.midevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.api.stream.IStreamFilenameGenerator.GenerationType;

class FilenameGeneratorTest {

	@Test
	void namesResolveToTheFeedFolderOfTheStreamsScopeAndPathsAreRefused() {
		try (Webapp app = new Webapp()) {
			IStreamFilenameGenerator generator = app.bean("streamFilenameGenerator");
			// Recording keeps the extension passed in, while the playback name is returned without
			// one.
			assertEquals("streams/1f2e/1f2e_clip.flv", generator.generateFilename(app.client.getScope(), "1f2e_clip", ".flv", GenerationType.RECORD));
			assertEquals("streams/1f2e/1f2e_clip", generator.generateFilename(app.client.getScope(), "1f2e_clip", GenerationType.PLAYBACK));
			// A bare ".." and a path after the feed id both throw IllegalArgumentException instead
			// of yielding a path.
			assertThrows(IllegalArgumentException.class, () -> generator.generateFilename(app.client.getScope(), "..", GenerationType.PLAYBACK));
			assertThrows(IllegalArgumentException.class, () -> generator.generateFilename(app.client.getScope(), "1f2e_../../x", ".flv", GenerationType.RECORD));
		}
	}

}
