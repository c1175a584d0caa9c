// Replacement for Xuggler's IConverter, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler.video;

import java.awt.image.BufferedImage;

import com.xuggle.xuggler.IVideoPicture;

/**
 * Converts between BufferedImages and IVideoPictures.
 */
public interface IConverter {

	/** The image as a complete picture with the given timestamp (microseconds). */
	IVideoPicture toPicture(BufferedImage image, long timestamp);

	/** The picture as a new TYPE_3BYTE_BGR image. */
	BufferedImage toImage(IVideoPicture picture);
}
