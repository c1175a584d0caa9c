// Replacement for Xuggler's IVideoResampler, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

import java.lang.ref.Cleaner;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Scales and converts pictures of one size and type into another (libswscale).
 */
public class IVideoResampler {

	// what the cleaner frees; must not point back at the resampler
	private static final class Holder implements Runnable {
		SwsContext sws;

		@Override
		public void run() {
			if (sws != null) {
				sws_freeContext(sws);
				sws = null;
			}
		}
	}

	private final Holder holder = new Holder();

	private final Cleaner.Cleanable cleanable;

	private final int outW, outH, inW, inH;

	private final IPixelFormat.Type outType, inType;

	private IVideoResampler(SwsContext sws, int outW, int outH, IPixelFormat.Type outType, int inW,
			int inH, IPixelFormat.Type inType) {
		holder.sws = sws;
		cleanable = Native.CLEANER.register(this, holder);
		this.outW = outW;
		this.outH = outH;
		this.outType = outType;
		this.inW = inW;
		this.inH = inH;
		this.inType = inType;
	}

	/**
	 * A resampler from inW x inH inType pictures to outW x outH outType pictures, or null when
	 * swscale can't do it.
	 */
	public static IVideoResampler make(int outW, int outH, IPixelFormat.Type outType, int inW,
			int inH, IPixelFormat.Type inType) {
		if (outW <= 0 || outH <= 0 || inW <= 0 || inH <= 0 || outType == null || inType == null
				|| outType == IPixelFormat.Type.NONE || inType == IPixelFormat.Type.NONE) {
			return null;
		}
		// full range (JPEG) YUV goes in as plain YUV with the range set, as swscale asks
		int inFmt = unJpeg(inType.av()), outFmt = unJpeg(outType.av());
		SwsContext sws = sws_getContext(inW, inH, inFmt, outW, outH, outFmt, SWS_BICUBIC, null, null,
				(DoublePointer) null);
		if (sws == null || sws.isNull()) {
			return null;
		}
		if (inFmt != inType.av() || outFmt != outType.av()) {
			PointerPointer<IntPointer> inv = new PointerPointer<>(1), table = new PointerPointer<>(1);
			IntPointer srcRange = new IntPointer(1), dstRange = new IntPointer(1);
			IntPointer b = new IntPointer(1), c = new IntPointer(1), sat = new IntPointer(1);
			if (sws_getColorspaceDetails(sws, inv, srcRange, table, dstRange, b, c, sat) >= 0) {
				sws_setColorspaceDetails(sws, new IntPointer(inv.get(0)),
						inFmt != inType.av() ? 1 : srcRange.get(), new IntPointer(table.get(0)),
						outFmt != outType.av() ? 1 : dstRange.get(), b.get(), c.get(), sat.get());
			}
		}
		return new IVideoResampler(sws, outW, outH, outType, inW, inH, inType);
	}

	// the plain YUV format of a full range (JPEG) one
	private static int unJpeg(int fmt) {
		if (fmt == AV_PIX_FMT_YUVJ420P) {
			return AV_PIX_FMT_YUV420P;
		} else if (fmt == AV_PIX_FMT_YUVJ422P) {
			return AV_PIX_FMT_YUV422P;
		} else if (fmt == AV_PIX_FMT_YUVJ444P) {
			return AV_PIX_FMT_YUV444P;
		} else if (fmt == AV_PIX_FMT_YUVJ440P) {
			return AV_PIX_FMT_YUV440P;
		} else if (fmt == AV_PIX_FMT_YUVJ411P) {
			return AV_PIX_FMT_YUV411P;
		}
		return fmt;
	}

	/**
	 * Scales in into out. out gets the output size and type, in's timestamp and key flag, and is
	 * marked complete. Returns the output height, or a negative error (out is then incomplete).
	 */
	public synchronized int resample(IVideoPicture out, IVideoPicture in) {
		SwsContext sws = holder.sws;
		if (sws == null || out == null || in == null || !in.isComplete() || in.getWidth() != inW
				|| in.getHeight() != inH || in.getPixelType() != inType) {
			if (out != null) {
				out.setComplete(false, outType, outW, outH, in == null ? 0 : in.getTimeStamp());
			}
			return Native.EINVAL;
		}
		out.ensure(outType, outW, outH);
		AVFrame src = in.getAVFrame();
		AVFrame dst = out.getAVFrame();
		// an encoder may still hold the old pixels
		if (av_frame_make_writable(dst) < 0) {
			out.setComplete(false, outType, outW, outH, in.getTimeStamp());
			return Native.EINVAL;
		}
		int r = sws_scale(sws, src.data(), src.linesize(), 0, inH, dst.data(), dst.linesize());
		out.setComplete(r > 0, outType, outW, outH, in.getTimeStamp());
		out.setKeyFrame(in.isKeyFrame());
		return r > 0 ? r : (r < 0 ? r : Native.EINVAL);
	}

	public int getInputWidth() {
		return inW;
	}

	public int getInputHeight() {
		return inH;
	}

	public IPixelFormat.Type getInputPixelFormat() {
		return inType;
	}

	public int getOutputWidth() {
		return outW;
	}

	public int getOutputHeight() {
		return outH;
	}

	public IPixelFormat.Type getOutputPixelFormat() {
		return outType;
	}

	/** Frees the swscale context. */
	public synchronized void delete() {
		cleanable.clean();
	}
}
