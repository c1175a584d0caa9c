// Stand-in for Red5: not the real Red5 class.
package org.red5.server.util;

import java.util.Locale;

public class PropertyConverter {

	/**
	 * Converts "30s", "5m", "2h", "1d" or a plain number of seconds to seconds.
	 */
	public static int convertStringToTimeSeconds(String value) {
		String s = value.trim().toLowerCase(Locale.ROOT);
		int mult = 1;
		if (s.endsWith("s")) {
			s = s.substring(0, s.length() - 1);
		} else if (s.endsWith("m")) {
			mult = 60;
			s = s.substring(0, s.length() - 1);
		} else if (s.endsWith("h")) {
			mult = 3600;
			s = s.substring(0, s.length() - 1);
		} else if (s.endsWith("d")) {
			mult = 86400;
			s = s.substring(0, s.length() - 1);
		}
		return Integer.parseInt(s.trim()) * mult;
	}

	/**
	 * Converts "100B", "300KB", "300MB", "2GB" or a plain number of bytes to bytes.
	 */
	public static long convertStringToMemorySizeLong(String value) {
		String s = value.trim().toUpperCase(Locale.ROOT);
		long mult = 1;
		if (s.endsWith("KB")) {
			mult = 1024L;
			s = s.substring(0, s.length() - 2);
		} else if (s.endsWith("MB")) {
			mult = 1024L * 1024;
			s = s.substring(0, s.length() - 2);
		} else if (s.endsWith("GB")) {
			mult = 1024L * 1024 * 1024;
			s = s.substring(0, s.length() - 2);
		} else if (s.endsWith("B")) {
			s = s.substring(0, s.length() - 1);
		}
		return Long.parseLong(s.trim()) * mult;
	}

}
