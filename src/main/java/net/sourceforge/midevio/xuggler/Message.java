package net.sourceforge.midevio.xuggler;

import org.red5.server.net.rtmp.event.IRTMPEvent;

/**
 * Carries one event to an IRTMPEventIOHandler.
 */
public class Message {

	private final IRTMPEvent data;

	public Message(IRTMPEvent data) {
		this.data = data;
	}

	public IRTMPEvent getData() {
		return data;
	}

}
