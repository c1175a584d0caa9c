// Replacement for Xuggler's IContainer, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVInputFormat;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avformat.Read_packet_Pointer_BytePointer_int;
import org.bytedeco.ffmpeg.avformat.Seek_Pointer_long_int;
import org.bytedeco.ffmpeg.avformat.Write_packet_Pointer_BytePointer_int;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;

import com.xuggle.xuggler.io.IURLProtocolHandler;
import com.xuggle.xuggler.io.URLProtocolManager;

/**
 * A media file or stream (an AVFormatContext), read with a demuxer or written with a muxer.
 * A url whose protocol has a factory in URLProtocolManager is written through that factory's
 * handler instead of FFmpeg's own IO.
 */
public class IContainer {

	public enum Type {
		READ, WRITE
	}

	// custom IO buffer; bigger than any FLV tag, so each flushed packet is one write
	private static final int IO_BUFFER_SIZE = 256 * 1024;

	// handlers of open custom IO containers, by the address of their AVIO opaque pointer
	private static final Map<Long, IURLProtocolHandler> SINKS = new ConcurrentHashMap<>();

	private static final int EIO = Native.EIO;

	// one callback for all containers, held for the life of the class
	private static final Write_packet_Pointer_BytePointer_int WRITER = new Write_packet_Pointer_BytePointer_int() {
		@Override
		public int call(Pointer opaque, BytePointer buf, int size) {
			// nothing may be thrown back into FFmpeg: that would kill the JVM
			try {
				IURLProtocolHandler h = opaque == null ? null : SINKS.get(opaque.address());
				if (h == null || size < 0) {
					return EIO;
				}
				byte[] bytes = new byte[size];
				buf.position(0).get(bytes, 0, size);
				return h.write(bytes, size) < 0 ? EIO : size;
			} catch (Throwable t) {
				return EIO;
			}
		}
	};

	private volatile AVFormatContext ctx;

	private Type type;

	private final List<IStream> streams = new ArrayList<>();

	private final Map<String, Long> properties = new LinkedHashMap<>();

	private int readRetryCount;

	private boolean headerWritten;

	private boolean trailerWritten;

	// custom IO state
	private IURLProtocolHandler handler;

	private Pointer opaque;

	private AVPacket scratch;

	private IContainer() {
	}

	public static IContainer make() {
		return new IContainer();
	}

	/** Opens with stream info queried on read. */
	public int open(String url, Type type, IContainerFormat fmt) {
		return open(url, type, fmt, false, true);
	}

	/**
	 * Opens url for reading or writing. READ opens with the demuxer named in fmt (or probed);
	 * rtsp goes over TCP. Properties set before are passed as options ("timeout" in seconds).
	 * With queryStreamMetaData false no stream info is read ahead, so sizes may be 0 until the
	 * first decoded frame; streams that turn up later are listed either way. WRITE takes the
	 * muxer from fmt or the url's extension. Returns 0 or a negative FFmpeg error.
	 */
	public synchronized int open(String url, Type type, IContainerFormat fmt,
			boolean streamsCanBeAddedDynamically, boolean queryStreamMetaData) {
		if (ctx != null || url == null || type == null) {
			return Native.EINVAL;
		}
		this.type = type;
		headerWritten = false;
		trailerWritten = false;
		return type == Type.READ ? openRead(url, fmt, queryStreamMetaData) : openWrite(url, fmt);
	}

	private int openRead(String url, IContainerFormat fmt, boolean query) {
		AVInputFormat in = fmt == null ? null : fmt.inputFormat();
		boolean rtsp = url.startsWith("rtsp:") || url.startsWith("rtsps:")
				|| (in != null && in.name().getString().contains("rtsp"));
		AVDictionary opts = new AVDictionary(null);
		if (rtsp) {
			av_dict_set(opts, "rtsp_transport", "tcp", 0);
		}
		setOptions(opts);
		AVFormatContext ic = new AVFormatContext(null);
		int r = avformat_open_input(ic, url, in, opts);
		av_dict_free(opts);
		if (r < 0) {
			return r;
		}
		ctx = ic;
		if (query) {
			r = avformat_find_stream_info(ctx, (AVDictionary) null);
			if (r < 0) {
				close();
				return r;
			}
		}
		return 0;
	}

	private int openWrite(String url, IContainerFormat fmt) {
		AVOutputFormat of = fmt == null ? null : fmt.outputFormat();
		if (of == null) {
			of = av_guess_format(null, url, null);
			if (of == null || of.isNull()) {
				return AVERROR_MUXER_NOT_FOUND();
			}
		}
		AVFormatContext oc = new AVFormatContext(null);
		int r = avformat_alloc_output_context2(oc, of, (String) null, url);
		if (r < 0) {
			return r;
		}
		IURLProtocolHandler h = URLProtocolManager.getManager().getHandler(url, AVIO_FLAG_WRITE);
		if (h != null) {
			// write through the registered handler
			if (h.open(url, AVIO_FLAG_WRITE) < 0) {
				avformat_free_context(oc);
				return EIO;
			}
			Pointer key = av_malloc(1);
			BytePointer buffer = new BytePointer(av_malloc(IO_BUFFER_SIZE));
			AVIOContext pb = avio_alloc_context(buffer, IO_BUFFER_SIZE, 1, key,
					(Read_packet_Pointer_BytePointer_int) null, WRITER, (Seek_Pointer_long_int) null);
			SINKS.put(key.address(), h);
			oc.pb(pb);
			oc.flags(oc.flags() | AVFormatContext.AVFMT_FLAG_CUSTOM_IO
					| AVFormatContext.AVFMT_FLAG_FLUSH_PACKETS);
			handler = h;
			opaque = key;
		} else if ((of.flags() & AVFMT_NOFILE) == 0) {
			AVIOContext pb = new AVIOContext(null);
			r = avio_open(pb, url, AVIO_FLAG_WRITE);
			if (r < 0) {
				avformat_free_context(oc);
				return r;
			}
			oc.pb(pb);
			// each packet reaches the file when written, so the file grows as it is recorded
			oc.flags(oc.flags() | AVFormatContext.AVFMT_FLAG_FLUSH_PACKETS);
		}
		ctx = oc;
		return 0;
	}

	// the properties as FFmpeg options; "timeout" is given in seconds, FFmpeg wants microseconds
	private void setOptions(AVDictionary opts) {
		for (Map.Entry<String, Long> e : properties.entrySet()) {
			long v = e.getValue();
			if ("timeout".equals(e.getKey())) {
				v *= 1000000L;
			}
			av_dict_set(opts, e.getKey(), Long.toString(v), 0);
		}
	}

	/** How often a failed read is tried again before readNextPacket gives up (0: never). */
	public void setReadRetryCount(int count) {
		readRetryCount = Math.max(0, count);
	}

	/**
	 * Accepted and ignored: FFmpeg's demuxers size their own read buffers, and rtsp would take
	 * the value as its socket buffer size, where a small one (callers pass 512) only hurts.
	 */
	public void setInputBufferLength(int length) {
	}

	/**
	 * An option for the next open (READ) or writeHeader (WRITE). "timeout" is in seconds and
	 * handed to FFmpeg in microseconds.
	 */
	public int setProperty(String name, long value) {
		if (name == null) {
			return Native.EINVAL;
		}
		properties.put(name, value);
		return 0;
	}

	/** The number of streams, or -1 when not open. */
	public synchronized int getNumStreams() {
		return ctx == null ? -1 : ctx.nb_streams();
	}

	public synchronized IStream getStream(int i) {
		if (ctx == null || i < 0 || i >= ctx.nb_streams()) {
			return null;
		}
		// streams may appear while reading
		while (streams.size() < ctx.nb_streams()) {
			streams.add(new IStream(this, ctx.streams(streams.size()), type == Type.WRITE));
		}
		return streams.get(i);
	}

	/** Adds an output stream whose coder is an encoder; null on failure. */
	public synchronized IStream addNewStream(int id) {
		if (ctx == null || type != Type.WRITE || headerWritten) {
			return null;
		}
		AVStream st = avformat_new_stream(ctx, null);
		if (st == null || st.isNull()) {
			return null;
		}
		st.id(id);
		return getStream(st.index());
	}

	/**
	 * Reads the next packet of any stream into pkt, with its time base set to the stream's.
	 * Returns 0, or a negative error at the end or on failure.
	 */
	public synchronized int readNextPacket(IPacket pkt) {
		if (ctx == null || type != Type.READ || pkt == null || pkt.av() == null) {
			return Native.EINVAL;
		}
		int r;
		int tries = 0;
		do {
			pkt.reset();
			r = av_read_frame(ctx, pkt.av());
		} while (r < 0 && r != AVERROR_EOF() && tries++ < readRetryCount);
		if (r < 0) {
			return r;
		}
		AVStream st = ctx.streams(pkt.av().stream_index());
		pkt.setTimeBase(st.time_base().num(), st.time_base().den());
		pkt.setComplete(true);
		return r;
	}

	/**
	 * Writes the container header, after the coders are open (their parameters go to the
	 * streams now). Custom IO output gets flvflags=no_duration_filesize, as it can't seek back.
	 */
	public synchronized int writeHeader() {
		if (ctx == null || type != Type.WRITE || headerWritten) {
			return Native.EINVAL;
		}
		for (IStream s : streams) {
			s.getStreamCoder().copyToStream();
		}
		AVDictionary opts = new AVDictionary(null);
		if (handler != null) {
			av_dict_set(opts, "flvflags", "no_duration_filesize", 0);
		}
		setOptions(opts);
		int r = avformat_write_header(ctx, opts);
		av_dict_free(opts);
		if (r < 0) {
			return r;
		}
		headerWritten = true;
		if (ctx.pb() != null && !ctx.pb().isNull()) {
			avio_flush(ctx.pb());
		}
		return 0;
	}

	/**
	 * Writes a complete packet to its stream, its timestamps rescaled from the packet's time base
	 * to the stream's. The packet itself is left as it was.
	 */
	public synchronized int writePacket(IPacket pkt) {
		if (ctx == null || !headerWritten || trailerWritten || pkt == null || !pkt.isComplete()) {
			return Native.EINVAL;
		}
		int index = pkt.getStreamIndex();
		if (index < 0 || index >= ctx.nb_streams()) {
			return Native.EINVAL;
		}
		if (scratch == null) {
			scratch = av_packet_alloc();
		}
		int r = av_packet_ref(scratch, pkt.av());
		if (r < 0) {
			return r;
		}
		IRational from = pkt.getTimeBase();
		if (from.getNumerator() <= 0 || from.getDenominator() <= 0) {
			from = getStream(index).getStreamCoder().getTimeBase();
		}
		av_packet_rescale_ts(scratch, from.av(), ctx.streams(index).time_base());
		r = av_write_frame(ctx, scratch);
		av_packet_unref(scratch);
		return r;
	}

	public synchronized int writeTrailer() {
		if (ctx == null || !headerWritten || trailerWritten) {
			return Native.EINVAL;
		}
		trailerWritten = true;
		return av_write_trailer(ctx);
	}

	public synchronized boolean isOpened() {
		return ctx != null;
	}

	/**
	 * Frees the container and its streams' coders and closes the output (a custom IO handler gets
	 * close()). No trailer is written here: call writeTrailer() first.
	 */
	public synchronized int close() {
		if (ctx == null) {
			return 0;
		}
		for (IStream s : streams) {
			s.getStreamCoder().close();
		}
		streams.clear();
		int r = 0;
		IURLProtocolHandler h = handler;
		if (type == Type.READ) {
			avformat_close_input(ctx);
		} else {
			AVIOContext pb = ctx.pb();
			if (h != null) {
				if (pb != null && !pb.isNull()) {
					// FFmpeg may have swapped the buffer: free the one it holds now
					av_free(pb.buffer());
					avio_context_free(pb);
				}
				SINKS.remove(opaque.address());
				av_free(opaque);
				opaque = null;
				handler = null;
			} else if (pb != null && !pb.isNull()) {
				r = avio_closep(pb);
			}
			ctx.pb(null);
			avformat_free_context(ctx);
		}
		ctx = null;
		if (scratch != null) {
			av_packet_free(scratch);
			scratch = null;
		}
		// last, so an exception from the handler leaves nothing half freed
		return h != null ? h.close() : r;
	}

	public void delete() {
		close();
	}

	// the format context, null when not open
	AVFormatContext av() {
		return ctx;
	}
}
