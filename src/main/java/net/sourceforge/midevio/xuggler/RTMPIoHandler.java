package net.sourceforge.midevio.xuggler;

/**
 * Base of the processors' handlers, named by the stream id.
 */
public abstract class RTMPIoHandler implements IRTMPEventIOHandler {

	protected final String id;

	public RTMPIoHandler(String id) {
		this.id = id;
	}

}
