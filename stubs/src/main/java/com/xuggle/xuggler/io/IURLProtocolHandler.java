// Replacement for Xuggler's IURLProtocolHandler, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler.io;

/**
 * Receives the bytes a muxer writes to a url of a registered protocol. Negative results are
 * errors.
 */
public interface IURLProtocolHandler {

	/** Called once when the container opens; flags is FFmpeg's AVIO_FLAG_WRITE for output. */
	int open(String url, int flags);

	/** The next size bytes of output, in buf[0..size). */
	int write(byte[] buf, int size);

	int close();
}
