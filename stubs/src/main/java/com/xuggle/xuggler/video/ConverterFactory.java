// Replacement for Xuggler's ConverterFactory, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler.video;

import java.awt.image.BufferedImage;

import com.xuggle.xuggler.IPixelFormat;

/**
 * Makes converters for TYPE_3BYTE_BGR images.
 */
public class ConverterFactory {

	private ConverterFactory() {
	}

	/**
	 * A converter between images like this one (TYPE_3BYTE_BGR) and pictures of pictureType.
	 */
	public static IConverter createConverter(BufferedImage image, IPixelFormat.Type pictureType) {
		if (image == null || image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
			throw new IllegalArgumentException("only TYPE_3BYTE_BGR images are supported");
		}
		if (pictureType == null || pictureType == IPixelFormat.Type.NONE) {
			throw new IllegalArgumentException("a picture type is required");
		}
		return new BgrConverter(pictureType);
	}
}
