// Part of the replacement for Xuggler, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

import java.lang.ref.Cleaner;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.Loader;

/**
 * Shared bits: the errno-based FFmpeg errors and a cleaner that frees the native memory of
 * pictures, packets and resamplers dropped without delete() (delete() frees at once).
 */
final class Native {

	static {
		// the errno errors are natives of a parent class that only loading avutil binds
		Loader.load(avutil.class);
	}

	static final int EINVAL = avutil.AVERROR_EINVAL();

	static final int EAGAIN = avutil.AVERROR_EAGAIN();

	static final int EIO = avutil.AVERROR_EIO();

	static final Cleaner CLEANER = Cleaner.create();

	private Native() {
	}
}
