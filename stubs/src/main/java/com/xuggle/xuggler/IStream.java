// Replacement for Xuggler's IStream, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avformat.AVStream;

/**
 * One stream (an AVStream) of a container, with the coder that decodes or encodes it.
 */
public class IStream {

	private final IContainer container;

	private final AVStream stream;

	private final IStreamCoder coder;

	IStream(IContainer container, AVStream stream, boolean encoder) {
		this.container = container;
		this.stream = stream;
		this.coder = new IStreamCoder(this, encoder);
	}

	/** The coder of this stream; always the same object. */
	public IStreamCoder getStreamCoder() {
		return coder;
	}

	public int getIndex() {
		return stream.index();
	}

	/**
	 * Drops this handle. The AVStream belongs to its container and is freed by the container's
	 * close(); the coder is freed by its own close() or delete().
	 */
	public void delete() {
	}

	AVStream av() {
		return stream;
	}

	IContainer container() {
		return container;
	}
}
