// Replacement for Xuggler's IURLProtocolHandlerFactory, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler.io;

/**
 * Makes the handler for a url of the protocol it is registered for.
 */
public interface IURLProtocolHandlerFactory {

	IURLProtocolHandler getHandler(String protocol, String url, int flags);
}
