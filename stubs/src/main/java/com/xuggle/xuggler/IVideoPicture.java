// Replacement for Xuggler's IVideoPicture, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.*;

import java.lang.ref.Cleaner;

import org.bytedeco.ffmpeg.avutil.AVFrame;

/**
 * One raw video frame (an AVFrame) with a timestamp in microseconds.
 */
public class IVideoPicture {

	// what the cleaner frees; must not point back at the picture
	private static final class Holder implements Runnable {
		AVFrame frame;

		@Override
		public void run() {
			if (frame != null) {
				av_frame_free(frame);
				frame = null;
			}
		}
	}

	private final Holder holder = new Holder();

	private final Cleaner.Cleanable cleanable;

	private boolean complete;

	private long timeStamp;

	private boolean keyFrame;

	private IVideoPicture() {
		holder.frame = av_frame_alloc();
		cleanable = Native.CLEANER.register(this, holder);
	}

	/**
	 * A picture with room for w x h pixels of the given type. With w or h 0 no buffer is made; a
	 * decode or resample fills in the size later.
	 */
	public static IVideoPicture make(IPixelFormat.Type type, int w, int h) {
		IVideoPicture p = new IVideoPicture();
		p.ensure(type == null ? IPixelFormat.Type.NONE : type, w, h);
		return p;
	}

	/** A deep copy: its own pixel buffer, so it outlives the original. */
	public static IVideoPicture make(IVideoPicture src) {
		IVideoPicture p = new IVideoPicture();
		AVFrame s = src.holder.frame;
		if (s != null) {
			AVFrame d = p.holder.frame;
			d.format(s.format()).width(s.width()).height(s.height());
			if (s.data(0) != null && !s.data(0).isNull() && s.width() > 0 && s.height() > 0) {
				if (av_frame_get_buffer(d, 0) < 0 || av_frame_copy(d, s) < 0) {
					throw new OutOfMemoryError("could not copy picture");
				}
			}
			av_frame_copy_props(d, s);
		}
		p.complete = src.complete;
		p.timeStamp = src.timeStamp;
		p.keyFrame = src.keyFrame;
		return p;
	}

	public boolean isComplete() {
		return complete && holder.frame != null;
	}

	/**
	 * Marks the picture complete or not and sets its type, size and timestamp (microseconds). A
	 * new type or size gives the picture a new buffer.
	 */
	public void setComplete(boolean complete, IPixelFormat.Type type, int w, int h, long timestamp) {
		if (complete) {
			ensure(type, w, h);
		}
		this.complete = complete;
		this.timeStamp = timestamp;
	}

	public int getWidth() {
		AVFrame f = holder.frame;
		return f == null ? 0 : f.width();
	}

	public int getHeight() {
		AVFrame f = holder.frame;
		return f == null ? 0 : f.height();
	}

	public IPixelFormat.Type getPixelType() {
		AVFrame f = holder.frame;
		return f == null ? IPixelFormat.Type.NONE : IPixelFormat.Type.of(f.format());
	}

	/** Microseconds. */
	public long getTimeStamp() {
		return timeStamp;
	}

	/** Microseconds. */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public boolean isKeyFrame() {
		return keyFrame;
	}

	/** A key frame is encoded as an intra picture. */
	public void setKeyFrame(boolean keyFrame) {
		this.keyFrame = keyFrame;
	}

	/** The frame quality handed to the encoder (used with FLAG_QSCALE). */
	public void setQuality(int quality) {
		AVFrame f = holder.frame;
		if (f != null) {
			f.quality(quality);
		}
	}

	/** Frees the picture. */
	public void delete() {
		complete = false;
		cleanable.clean();
	}

	/**
	 * The FFmpeg frame behind this picture (data, linesize, format, width, height), for code that
	 * moves pixels in or out. Null after delete().
	 */
	public AVFrame getAVFrame() {
		return holder.frame;
	}

	// gives the frame this type and size, with a fresh buffer when they change
	void ensure(IPixelFormat.Type type, int w, int h) {
		AVFrame f = holder.frame;
		if (f == null) {
			return;
		}
		boolean hasBuffer = f.buf(0) != null && !f.buf(0).isNull();
		if (hasBuffer && f.format() == type.av() && f.width() == w && f.height() == h) {
			return;
		}
		av_frame_unref(f);
		f.format(type.av()).width(w).height(h);
		if (type != IPixelFormat.Type.NONE && w > 0 && h > 0 && av_frame_get_buffer(f, 0) < 0) {
			throw new OutOfMemoryError("could not allocate a " + w + "x" + h + " " + type + " picture");
		}
	}

	// takes over a decoded frame; src is left empty
	void fromDecoder(AVFrame src, long timeStampMicros) {
		AVFrame f = holder.frame;
		if (f == null) {
			av_frame_unref(src);
			return;
		}
		av_frame_unref(f);
		av_frame_move_ref(f, src);
		keyFrame = (f.flags() & AVFrame.AV_FRAME_FLAG_KEY) != 0;
		timeStamp = timeStampMicros;
		complete = true;
	}

	@Override
	public String toString() {
		return "IVideoPicture[" + getWidth() + "x" + getHeight() + " " + getPixelType() + ", ts="
				+ timeStamp + ", complete=" + complete + ", key=" + keyFrame + "]";
	}
}
