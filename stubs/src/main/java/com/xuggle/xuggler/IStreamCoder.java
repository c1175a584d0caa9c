// Replacement for Xuggler's IStreamCoder, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;

/**
 * The decoder of an input stream or the encoder of an output stream (an AVCodecContext).
 * close() and delete() free the codec context; a closed coder can't be opened again.
 */
public class IStreamCoder {

	public enum Flags {
		FLAG_QSCALE(AV_CODEC_FLAG_QSCALE);

		private final int av;

		Flags(int av) {
			this.av = av;
		}
	}

	private static final IRational MICROS = IRational.make(1, 1000000);

	private final IStream stream;

	private final boolean encoder;

	private AVCodecContext ctx;

	private AVCodec codec;

	// decoder output, handed on to the caller's picture
	private AVFrame decoded;

	// last decoded timestamp (microseconds) and last encoded pts (coder time base)
	private long lastMicros = -1;

	private long lastPts = Long.MIN_VALUE;

	private long dropped;

	IStreamCoder(IStream stream, boolean encoder) {
		this.stream = stream;
		this.encoder = encoder;
		ctx = avcodec_alloc_context3(null);
		if (!encoder) {
			AVStream st = stream.av();
			avcodec_parameters_to_context(ctx, st.codecpar());
			ctx.pkt_timebase(st.time_base());
			AVCodec c = avcodec_find_decoder(ctx.codec_id());
			codec = c == null || c.isNull() ? null : c;
		}
	}

	public ICodec.Type getCodecType() {
		return ctx == null ? ICodec.Type.CODEC_TYPE_UNKNOWN : ICodec.Type.of(ctx.codec_type());
	}

	/** Picks the encoder for an id. */
	public void setCodec(ICodec.ID id) {
		setCodec(id == null ? null : ICodec.encoder(id.av()));
	}

	/** Picks the encoder of an output stream; the settings made so far are kept. */
	public synchronized void setCodec(ICodec c) {
		if (!encoder || c == null || ctx == null || isOpen()) {
			return;
		}
		AVCodecContext n = avcodec_alloc_context3(c.av());
		// carry over what was set before the codec was chosen
		n.width(ctx.width()).height(ctx.height()).pix_fmt(ctx.pix_fmt()).time_base(ctx.time_base());
		n.bit_rate(ctx.bit_rate()).bit_rate_tolerance(ctx.bit_rate_tolerance());
		n.gop_size(ctx.gop_size()).global_quality(ctx.global_quality()).flags(ctx.flags());
		avcodec_free_context(ctx);
		ctx = n;
		codec = c.av();
	}

	/**
	 * Opens the codec. An encoder gets the global header flag when its muxer needs it and copies
	 * its parameters to the stream.
	 */
	public synchronized int open() {
		if (ctx == null) {
			return Native.EINVAL;
		}
		if (isOpen()) {
			return 0;
		}
		if (codec == null) {
			return encoder ? AVERROR_ENCODER_NOT_FOUND() : AVERROR_DECODER_NOT_FOUND();
		}
		if (encoder) {
			if (ctx.pix_fmt() == AV_PIX_FMT_NONE) {
				ctx.pix_fmt(AV_PIX_FMT_YUV420P);
			}
			if (ctx.time_base().num() <= 0 || ctx.time_base().den() <= 0) {
				ctx.time_base(IRational.make(1, 1000).av());
			}
			AVFormatContext oc = stream.container().av();
			if (oc != null && (oc.oformat().flags() & AVFMT_GLOBALHEADER) != 0) {
				ctx.flags(ctx.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
			}
		}
		int r = avcodec_open2(ctx, codec, (AVDictionary) null);
		if (r >= 0 && encoder) {
			copyToStream();
		}
		if (r >= 0 && !encoder && decoded == null) {
			decoded = av_frame_alloc();
		}
		return r;
	}

	public synchronized boolean isOpen() {
		return ctx != null && avcodec_is_open(ctx) > 0;
	}

	/** Frees the codec context. */
	public synchronized void close() {
		if (ctx != null) {
			avcodec_free_context(ctx);
			ctx = null;
		}
		if (decoded != null) {
			av_frame_free(decoded);
			decoded = null;
		}
	}

	public void delete() {
		close();
	}

	/**
	 * Decodes a packet. The whole packet goes to the decoder on the first call, so the result is
	 * the packet size from offset on (or a negative error); a later call with offset > 0 decodes
	 * nothing more. The picture is complete when a frame came out; it then has the frame's size,
	 * type and timestamp in microseconds.
	 */
	public synchronized int decodeVideo(IVideoPicture pic, IPacket pkt, int offset) {
		if (encoder || !isOpen() || pic == null || pkt == null || pkt.av() == null) {
			return Native.EINVAL;
		}
		pic.setComplete(false, pic.getPixelType(), pic.getWidth(), pic.getHeight(), pic.getTimeStamp());
		int size = pkt.getSize();
		if (offset < 0 || offset >= size) {
			return Native.EINVAL;
		}
		if (offset > 0) {
			return size - offset;
		}
		int r = avcodec_send_packet(ctx, pkt.av());
		boolean got = false;
		if (r == Native.EAGAIN) {
			// the decoder is full: take a frame out, then try again
			got = receive(pic);
			r = avcodec_send_packet(ctx, pkt.av());
			if (r == Native.EAGAIN) {
				return 0;
			}
		}
		if (r < 0) {
			return r;
		}
		if (!got) {
			receive(pic);
		}
		return size;
	}

	private boolean receive(IVideoPicture pic) {
		if (avcodec_receive_frame(ctx, decoded) < 0) {
			return false;
		}
		long ts = decoded.best_effort_timestamp();
		if (ts == AV_NOPTS_VALUE) {
			ts = decoded.pts();
		}
		long micros;
		if (ts == AV_NOPTS_VALUE) {
			// e.g. the first H.264 frame of an RTSP stream
			micros = lastMicros + 1;
		} else {
			micros = IRational.of(ctx.pkt_timebase()).rescale(ts, MICROS);
		}
		lastMicros = micros;
		pic.fromDecoder(decoded, micros);
		return true;
	}

	/**
	 * Encodes a picture (null flushes the encoder). The packet is complete when the encoder gave
	 * one; its pts and dts are then in this coder's time base, which is also its getTimeBase().
	 * The encoder pts is the picture's timestamp rescaled to the time base, kept rising.
	 * Returns the packet size, 0 when no packet came out, or a negative error.
	 */
	public synchronized int encodeVideo(IPacket out, IVideoPicture pic, int suggestedBufferSize) {
		if (!encoder || !isOpen() || out == null || out.av() == null) {
			return Native.EINVAL;
		}
		out.reset();
		AVFrame f = null;
		if (pic != null) {
			f = pic.getAVFrame();
			if (f == null || !pic.isComplete() || f.width() != ctx.width() || f.height() != ctx.height()
					|| f.format() != ctx.pix_fmt()) {
				dropped++;
				return Native.EINVAL;
			}
			long pts = MICROS.rescale(pic.getTimeStamp(), IRational.of(ctx.time_base()));
			if (lastPts != Long.MIN_VALUE && pts <= lastPts) {
				pts = lastPts + 1;
			}
			lastPts = pts;
			f.pts(pts);
			f.pict_type(pic.isKeyFrame() ? AV_PICTURE_TYPE_I : AV_PICTURE_TYPE_NONE);
		}
		int r = avcodec_send_frame(ctx, f);
		if (r < 0 && r != Native.EAGAIN) {
			if (pic != null) {
				dropped++;
			}
			return r == AVERROR_EOF() ? 0 : r;
		}
		r = avcodec_receive_packet(ctx, out.av());
		if (r == Native.EAGAIN || r == AVERROR_EOF()) {
			return 0;
		}
		if (r < 0) {
			return r;
		}
		AVRational tb = ctx.time_base();
		out.av().stream_index(stream.getIndex());
		out.setTimeBase(tb.num(), tb.den());
		out.setComplete(true);
		return out.getSize();
	}

	public int getWidth() {
		return ctx == null ? 0 : ctx.width();
	}

	public int getHeight() {
		return ctx == null ? 0 : ctx.height();
	}

	public void setWidth(int width) {
		if (ctx != null) {
			ctx.width(width);
		}
	}

	public void setHeight(int height) {
		if (ctx != null) {
			ctx.height(height);
		}
	}

	public IPixelFormat.Type getPixelType() {
		return ctx == null ? IPixelFormat.Type.NONE : IPixelFormat.Type.of(ctx.pix_fmt());
	}

	public void setPixelType(IPixelFormat.Type type) {
		if (ctx != null && type != null) {
			ctx.pix_fmt(type.av());
		}
	}

	/** The encoder's frame rate, or for an input stream the rate FFmpeg guesses (0/1 unknown). */
	public IRational getFrameRate() {
		if (ctx == null) {
			return IRational.make(0, 1);
		}
		if (encoder) {
			return IRational.of(ctx.framerate());
		}
		AVFormatContext ic = stream.container().av();
		return ic == null ? IRational.make(0, 1)
				: IRational.of(av_guess_frame_rate(ic, stream.av(), (AVFrame) null));
	}

	/** For an encoder the codec time base; for a decoder the time base of its packets. */
	public IRational getTimeBase() {
		if (ctx == null) {
			return IRational.make(0, 1);
		}
		return IRational.of(encoder ? ctx.time_base() : ctx.pkt_timebase());
	}

	/** Sets the time base, reduced (e.g. 5/1000 becomes 1/200). */
	public void setTimeBase(IRational timeBase) {
		if (ctx != null && timeBase != null) {
			ctx.time_base(timeBase.reduce().av());
		}
	}

	public void setFlag(Flags flag, boolean value) {
		if (ctx != null && flag != null) {
			ctx.flags(value ? ctx.flags() | flag.av : ctx.flags() & ~flag.av);
		}
	}

	public void setBitRate(int bitRate) {
		if (ctx != null) {
			ctx.bit_rate(bitRate);
		}
	}

	public void setBitRateTolerance(int tolerance) {
		if (ctx != null) {
			ctx.bit_rate_tolerance(tolerance);
		}
	}

	public void setNumPicturesInGroupOfPictures(int gopSize) {
		if (ctx != null) {
			ctx.gop_size(gopSize);
		}
	}

	public void setGlobalQuality(int quality) {
		if (ctx != null) {
			ctx.global_quality(quality);
		}
	}

	/** Pictures the encoder refused (wrong size or type, or an encoder error). */
	public long getNumDroppedFrames() {
		return dropped;
	}

	// the stream's codec parameters from the opened encoder
	synchronized void copyToStream() {
		if (encoder && isOpen()) {
			avcodec_parameters_from_context(stream.av().codecpar(), ctx);
			stream.av().time_base(ctx.time_base());
		}
	}
}
