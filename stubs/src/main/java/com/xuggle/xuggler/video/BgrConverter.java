// Part of the replacement for Xuggler, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler.video;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

/**
 * TYPE_3BYTE_BGR images to and from pictures, through a BGR24 picture and swscale.
 */
final class BgrConverter implements IConverter {

	private static final IPixelFormat.Type BGR = IPixelFormat.Type.BGR24;

	private final IPixelFormat.Type pictureType;

	// kept between calls while the size and type stay the same
	private IVideoResampler toPicture;

	private IVideoResampler toImage;

	/**
	 * This converter keeps each picture at the image's own size; Xuggler's BgrConverter also takes
	 * separate picture and image sizes and scales between them.
	 */
	BgrConverter(IPixelFormat.Type pictureType) {
		this.pictureType = pictureType;
	}

	@Override
	public synchronized IVideoPicture toPicture(BufferedImage image, long timestamp) {
		int w = image.getWidth(), h = image.getHeight();
		IVideoPicture bgr = IVideoPicture.make(BGR, w, h);
		AVFrame f = bgr.getAVFrame();
		int ls = f.linesize(0);
		byte[] src = bgrBytes(image);
		BytePointer data = f.data(0);
		if (ls == w * 3) {
			data.position(0).put(src, 0, w * 3 * h);
		} else {
			for (int y = 0; y < h; y++) {
				data.position((long) y * ls).put(src, y * w * 3, w * 3);
			}
		}
		bgr.setComplete(true, BGR, w, h, timestamp);
		if (pictureType == BGR) {
			return bgr;
		}
		toPicture = resampler(toPicture, w, h, pictureType, w, h, BGR);
		IVideoPicture out = IVideoPicture.make(pictureType, w, h);
		int r = toPicture.resample(out, bgr);
		bgr.delete();
		if (r < 0) {
			out.delete();
			throw new IllegalStateException("could not convert image: " + r);
		}
		return out;
	}

	@Override
	public synchronized BufferedImage toImage(IVideoPicture picture) {
		if (picture == null || !picture.isComplete()) {
			throw new IllegalArgumentException("picture is not complete");
		}
		int w = picture.getWidth(), h = picture.getHeight();
		IVideoPicture bgr = picture;
		if (picture.getPixelType() != BGR) {
			toImage = resampler(toImage, w, h, BGR, w, h, picture.getPixelType());
			bgr = IVideoPicture.make(BGR, w, h);
			int r = toImage.resample(bgr, picture);
			if (r < 0) {
				bgr.delete();
				throw new IllegalStateException("could not convert picture: " + r);
			}
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		byte[] dst = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		AVFrame f = bgr.getAVFrame();
		int ls = f.linesize(0);
		BytePointer data = f.data(0);
		for (int y = 0; y < h; y++) {
			data.position((long) y * ls).get(dst, y * w * 3, w * 3);
		}
		if (bgr != picture) {
			bgr.delete();
		}
		return image;
	}

	// a resampler for these sizes and types, reusing the old one when it fits
	private static IVideoResampler resampler(IVideoResampler old, int outW, int outH,
			IPixelFormat.Type outType, int inW, int inH, IPixelFormat.Type inType) {
		if (old != null && old.getOutputWidth() == outW && old.getOutputHeight() == outH
				&& old.getOutputPixelFormat() == outType && old.getInputWidth() == inW
				&& old.getInputHeight() == inH && old.getInputPixelFormat() == inType) {
			return old;
		}
		if (old != null) {
			old.delete();
		}
		IVideoResampler r = IVideoResampler.make(outW, outH, outType, inW, inH, inType);
		if (r == null) {
			throw new IllegalStateException("swscale can't convert " + inType + " to " + outType);
		}
		return r;
	}

	// the image's pixels as packed B,G,R rows, without a copy when the raster is plain
	private static byte[] bgrBytes(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		WritableRaster raster = image.getRaster();
		if (raster.getParent() == null && raster.getSampleModelTranslateX() == 0
				&& raster.getSampleModelTranslateY() == 0
				&& raster.getSampleModel() instanceof ComponentSampleModel
				&& ((ComponentSampleModel) raster.getSampleModel()).getScanlineStride() == w * 3
				&& raster.getDataBuffer() instanceof DataBufferByte
				&& raster.getDataBuffer().getOffset() == 0) {
			return ((DataBufferByte) raster.getDataBuffer()).getData();
		}
		// An image of any other type or layout is redrawn here as TYPE_3BYTE_BGR, whereas
		// Xuggler's converter rejects an image that is not TYPE_3BYTE_BGR with an
		// IllegalArgumentException.
		BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = copy.getGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return ((DataBufferByte) copy.getRaster().getDataBuffer()).getData();
	}
}
