// Stand-in for Red5: not the real Red5 class.
package org.red5.server.net.rtmp.event;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * An event carrying a buffer of data and a timestamp.
 */
public abstract class BaseEvent implements IRTMPEvent {

	protected IoBuffer data;

	protected int timestamp;

	protected BaseEvent(IoBuffer data) {
		this.data = data;
	}

	public IoBuffer getData() {
		return data;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public synchronized void release() {
		if (data != null) {
			data.free();
			data = null;
		}
	}

	public String toString() {
		return getClass().getSimpleName() + " [timestamp=" + timestamp + ", size=" + (data == null ? 0 : data.limit()) + "]";
	}

}
