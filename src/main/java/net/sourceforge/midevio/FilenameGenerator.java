/*
 * Maps a stream name to a path under a record or playback root, putting each stream in a folder
 * named after the text before its first underscore. The roots come from the two setters. Names
 * whose file or folder part contains a path separator, NUL, or is a dot segment are rejected with
 * IllegalArgumentException.
 */
package net.sourceforge.midevio;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IScope;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.slf4j.Logger;

public class FilenameGenerator implements IStreamFilenameGenerator {

    private static final Logger log = Red5LoggerFactory.getLogger(FilenameGenerator.class, "imux");

	private String recordPath;
	
	private String playbackPath;
	
	public String generateFilename(IScope scope, String name, GenerationType type) {
        // A null extension means nothing is appended after the name.
        return generateFilename(scope, name, null, type);
	}

	public String generateFilename(IScope scope, String name, String extension, GenerationType type) {
        log.debug("Get stream directory: scope={}, name={}, type={}", scope, name, type.toString());
        // file structure looks like:
        // [playback|record]path / feed_id / file_name
		StringBuilder filename = new StringBuilder();
        // Any type other than PLAYBACK falls through to the record root.
        if(type.equals(GenerationType.PLAYBACK)) {
			log.debug("Playback path used");
			filename.insert(0, playbackPath);
		} else {
			log.debug("Record path used");
			filename.insert(0, recordPath);
		}
        filename.append('/');
		// parse out the provider/feed id
		String[] parts = name.split("_");
		// For "cam7_lobby" the folder is "cam7", giving recordPath/cam7/cam7_lobby; a name with no
		// underscore uses the whole name as its folder.
		String feedId = parts[0];
		// Both parts are checked because one becomes a directory and the other a file name, and a
		// separator or ".." in either could leave the root.
		if (!isPathSegment(name) || !isPathSegment(feedId)) {
			log.warn("Invalid stream name: {}", name);
			throw new IllegalArgumentException("Invalid stream name: " + name);
		}
        // add the provider
		filename.append(feedId);
        filename.append('/');
        // add the recording name
        filename.append(name);
        // add the extension if present
        if (extension != null) {
        	// Appended verbatim, so the caller supplies any leading dot.
        	filename.append(extension);
        }	    
        log.debug("Generated filename: {}", filename.toString());	    		
	    return filename.toString();	    
	}

	public boolean resolvesToAbsolutePath() {
		return false;
	}

	/**
	 * Only exact "." and ".." are refused; names such as "..a" pass.
	 */
	private static boolean isPathSegment(String segment) {
		return segment.indexOf('/') < 0 && segment.indexOf('\\') < 0 && segment.indexOf('\0') < 0
				&& !".".equals(segment) && !"..".equals(segment);
	}

	/**
	 * Set playback path.
	 *
	 * @param path to set as playback path
	 */
	public void setPlaybackPath(String path) {
		log.debug("Set playback path: {}", path);
		playbackPath = path;
	}

	/**
	 * Set record path.
	 *
	 * @param path to set as record path
	 */
	public void setRecordPath(String path) {
		log.debug("Set record path: {}", path);
		recordPath = path;
	}
	
}
