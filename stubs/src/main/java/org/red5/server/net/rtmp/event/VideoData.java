// Stand-in for Red5: not the real Red5 class.
package org.red5.server.net.rtmp.event;

import org.apache.mina.core.buffer.IoBuffer;

public class VideoData extends BaseEvent {

	public VideoData(IoBuffer data) {
		super(data);
	}

}
