// Replacement for Xuggler's IPixelFormat, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * Pixel layouts, each tied to an AV_PIX_FMT_* value.
 */
public class IPixelFormat {

	private IPixelFormat() {
	}

	public enum Type {
		NONE(AV_PIX_FMT_NONE),
		YUV420P(AV_PIX_FMT_YUV420P),
		YUYV422(AV_PIX_FMT_YUYV422),
		UYVY422(AV_PIX_FMT_UYVY422),
		RGB24(AV_PIX_FMT_RGB24),
		BGR24(AV_PIX_FMT_BGR24),
		YUV422P(AV_PIX_FMT_YUV422P),
		YUV444P(AV_PIX_FMT_YUV444P),
		YUV440P(AV_PIX_FMT_YUV440P),
		YUV410P(AV_PIX_FMT_YUV410P),
		YUV411P(AV_PIX_FMT_YUV411P),
		YUVJ420P(AV_PIX_FMT_YUVJ420P),
		YUVJ422P(AV_PIX_FMT_YUVJ422P),
		YUVJ444P(AV_PIX_FMT_YUVJ444P),
		YUVJ440P(AV_PIX_FMT_YUVJ440P),
		YUVJ411P(AV_PIX_FMT_YUVJ411P),
		YUVA420P(AV_PIX_FMT_YUVA420P),
		NV12(AV_PIX_FMT_NV12),
		NV21(AV_PIX_FMT_NV21),
		NV16(AV_PIX_FMT_NV16),
		GRAY8(AV_PIX_FMT_GRAY8),
		GRAY16LE(AV_PIX_FMT_GRAY16LE),
		ARGB(AV_PIX_FMT_ARGB),
		RGBA(AV_PIX_FMT_RGBA),
		ABGR(AV_PIX_FMT_ABGR),
		BGRA(AV_PIX_FMT_BGRA),
		RGB565LE(AV_PIX_FMT_RGB565LE),
		BGR565LE(AV_PIX_FMT_BGR565LE),
		YUV420P10LE(AV_PIX_FMT_YUV420P10LE),
		YUV422P10LE(AV_PIX_FMT_YUV422P10LE),
		YUV444P10LE(AV_PIX_FMT_YUV444P10LE),
		P010LE(AV_PIX_FMT_P010LE);

		private final int av;

		Type(int av) {
			this.av = av;
		}

		// the AV_PIX_FMT_* value
		int av() {
			return av;
		}

		// the type of an AV_PIX_FMT_* value, NONE when it has no name here
		static Type of(int av) {
			for (Type t : values()) {
				if (t.av == av) {
					return t;
				}
			}
			return NONE;
		}
	}
}
