package net.sourceforge.midevio.xuggler;

/**
 * Receives the events that Red5HandlerFactory reads from a stream's FLV output.
 */
public interface IRTMPEventIOHandler {

	void write(Message msg) throws InterruptedException;

}
