// Replacement for Xuggler's IPacket, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.*;

import java.lang.ref.Cleaner;

import org.bytedeco.ffmpeg.avcodec.AVPacket;

/**
 * One compressed packet (an AVPacket). Its pts and dts are counted in getTimeBase(), which a new
 * packet starts at 1/1000; reading and encoding set it to the stream's or the coder's time base.
 */
public class IPacket {

	// what the cleaner frees; must not point back at the IPacket
	private static final class Holder implements Runnable {
		AVPacket pkt;

		@Override
		public void run() {
			if (pkt != null) {
				av_packet_free(pkt);
				pkt = null;
			}
		}
	}

	private final Holder holder = new Holder();

	private final Cleaner.Cleanable cleanable;

	private volatile int tbNum = 1;

	private volatile int tbDen = 1000;

	private boolean complete;

	// a live view: it always reads the packet's current time base
	private final IRational timeBase = new IRational(0, 0) {
		@Override
		public int getNumerator() {
			return tbNum;
		}

		@Override
		public int getDenominator() {
			return tbDen;
		}
	};

	private IPacket() {
		holder.pkt = av_packet_alloc();
		cleanable = Native.CLEANER.register(this, holder);
	}

	public static IPacket make() {
		return new IPacket();
	}

	public int getSize() {
		AVPacket p = holder.pkt;
		return p == null ? 0 : p.size();
	}

	public boolean isKeyPacket() {
		AVPacket p = holder.pkt;
		return p != null && (p.flags() & AV_PKT_FLAG_KEY) != 0;
	}

	public int getStreamIndex() {
		AVPacket p = holder.pkt;
		return p == null ? -1 : p.stream_index();
	}

	/** True when the packet holds data from a read or from the encoder. */
	public boolean isComplete() {
		return complete && holder.pkt != null;
	}

	public long getDts() {
		AVPacket p = holder.pkt;
		return p == null ? 0 : p.dts();
	}

	public long getPts() {
		AVPacket p = holder.pkt;
		return p == null ? 0 : p.pts();
	}

	public void setDts(long dts) {
		AVPacket p = holder.pkt;
		if (p != null) {
			p.dts(dts);
		}
	}

	public void setPts(long pts) {
		AVPacket p = holder.pkt;
		if (p != null) {
			p.pts(pts);
		}
	}

	/**
	 * The time base pts and dts are counted in. The object returned follows the packet: after an
	 * encode it reads the coder's time base.
	 */
	public IRational getTimeBase() {
		return timeBase;
	}

	/** Frees the packet. */
	public void delete() {
		complete = false;
		cleanable.clean();
	}

	AVPacket av() {
		return holder.pkt;
	}

	// empties the packet before a read or an encode
	void reset() {
		complete = false;
		if (holder.pkt != null) {
			av_packet_unref(holder.pkt);
		}
	}

	void setComplete(boolean complete) {
		this.complete = complete;
	}

	void setTimeBase(int num, int den) {
		tbNum = num;
		tbDen = den;
	}

	@Override
	public String toString() {
		return "IPacket[size=" + getSize() + ", stream=" + getStreamIndex() + ", pts=" + getPts()
				+ ", dts=" + getDts() + ", timeBase=" + timeBase + ", key=" + isKeyPacket() + "]";
	}
}
