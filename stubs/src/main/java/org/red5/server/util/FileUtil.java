// Stand-in for Red5: not the real Red5 class.
package org.red5.server.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	public static void makeDirectory(String directory, boolean createParents) throws IOException {
		File dir = new File(directory);
		boolean made = createParents ? dir.mkdirs() : dir.mkdir();
		if (!made && !dir.isDirectory()) {
			throw new IOException("Could not create directory " + directory);
		}
	}

}
