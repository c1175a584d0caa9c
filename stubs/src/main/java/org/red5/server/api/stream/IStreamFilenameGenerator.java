// Stand-in for Red5: not the real Red5 interface.
package org.red5.server.api.stream;

import org.red5.server.api.IScope;

public interface IStreamFilenameGenerator {

	enum GenerationType {
		PLAYBACK, RECORD
	}

	String generateFilename(IScope scope, String name, GenerationType type);

	String generateFilename(IScope scope, String name, String extension, GenerationType type);

	boolean resolvesToAbsolutePath();

}
