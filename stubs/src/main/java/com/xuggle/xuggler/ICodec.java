// Replacement for Xuggler's ICodec, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.av_guess_codec;
import static org.bytedeco.ffmpeg.global.avformat.av_guess_format;
import static org.bytedeco.ffmpeg.global.avutil.*;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;

/**
 * A codec of libavcodec.
 */
public class ICodec {

	public enum Type {
		CODEC_TYPE_UNKNOWN(AVMEDIA_TYPE_UNKNOWN),
		CODEC_TYPE_VIDEO(AVMEDIA_TYPE_VIDEO),
		CODEC_TYPE_AUDIO(AVMEDIA_TYPE_AUDIO),
		CODEC_TYPE_DATA(AVMEDIA_TYPE_DATA),
		CODEC_TYPE_SUBTITLE(AVMEDIA_TYPE_SUBTITLE),
		CODEC_TYPE_ATTACHMENT(AVMEDIA_TYPE_ATTACHMENT);

		private final int av;

		Type(int av) {
			this.av = av;
		}

		int av() {
			return av;
		}

		static Type of(int av) {
			for (Type t : values()) {
				if (t.av == av) {
					return t;
				}
			}
			return CODEC_TYPE_UNKNOWN;
		}
	}

	public enum ID {
		CODEC_ID_NONE(AV_CODEC_ID_NONE),
		CODEC_ID_FLV1(AV_CODEC_ID_FLV1);

		private final int av;

		ID(int av) {
			this.av = av;
		}

		int av() {
			return av;
		}
	}

	private final AVCodec codec;

	ICodec(AVCodec codec) {
		this.codec = codec;
	}

	AVCodec av() {
		return codec;
	}

	@Override
	public String toString() {
		return codec.name().getString();
	}

	// the encoder for an AV_CODEC_ID_* value, or null
	static ICodec encoder(int avId) {
		AVCodec c = avcodec_find_encoder(avId);
		return c == null || c.isNull() ? null : new ICodec(c);
	}

	/**
	 * The encoder FFmpeg picks for a stream of the given type in the muxer named by fmt, or else
	 * guessed from shortName, url (by its extension) and mimeType. Null when there is none.
	 */
	public static ICodec guessEncodingCodec(IContainerFormat fmt, String shortName, String url,
			String mimeType, Type type) {
		AVOutputFormat of = fmt != null ? fmt.outputFormat() : null;
		if (of == null) {
			of = av_guess_format(shortName, url, mimeType);
		}
		if (of == null || of.isNull()) {
			return null;
		}
		int id = av_guess_codec(of, shortName, url, mimeType,
				(type == null ? Type.CODEC_TYPE_VIDEO : type).av());
		return id == AV_CODEC_ID_NONE ? null : encoder(id);
	}
}
