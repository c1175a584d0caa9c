/*
 * Scales decoded video pictures to a fixed output size with Java2D. make records the output size
 * and pixel type, and init builds the picture/image converter. resize then converts, draws scaled
 * and converts back. Calls go make, init, resize as often as needed, then destroy.
 */
package net.sourceforge.midevio.xuggler;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Resizes pictures with Java2D.
 */
public class JavaVideoResampler {

	private int outWidth;

	private int outHeight;

	private IPixelFormat.Type outType;

	private IConverter converter;

	/**
	 * The input width, height and type are accepted but not stored; only the output values are
	 * kept.
	 */
	public static JavaVideoResampler make(int outWidth, int outHeight, IPixelFormat.Type outType, int inWidth, int inHeight, IPixelFormat.Type inType) {
		JavaVideoResampler resampler = new JavaVideoResampler();
		resampler.outWidth = outWidth;
		resampler.outHeight = outHeight;
		resampler.outType = outType;
		return resampler;
	}

	public void init() {
		converter = ConverterFactory.createConverter(new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_3BYTE_BGR), outType);
	}

	/**
	 * Returns the picture scaled to the output size and type, with its timestamp.
	 * 
	 * @param picture
	 * @return resized picture
	 */
	public IVideoPicture resize(IVideoPicture picture) {
		BufferedImage in = converter.toImage(picture);
		BufferedImage out = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Drawing into the given width and height stretches the image without keeping its aspect
		// ratio. For example, 640x480 to 176x144 scales x by 0.275 and y by 0.3.
		g.drawImage(in, 0, 0, outWidth, outHeight, null);
		g.dispose();
		// The input timestamp is carried over so the encoder's timing is unchanged by the resize.
		return converter.toPicture(out, picture.getTimeStamp());
	}

	public void destroy() {
		converter = null;
	}

}
