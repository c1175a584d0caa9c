// Replacement for Xuggler's URLProtocolManager, handing on to FFmpeg through org.bytedeco:ffmpeg.
package com.xuggle.xuggler.io;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Protocol factories by name. IContainer asks it for a handler before using FFmpeg's own IO.
 */
public class URLProtocolManager {

	private static final URLProtocolManager MANAGER = new URLProtocolManager();

	private final Map<String, IURLProtocolHandlerFactory> factories = new ConcurrentHashMap<>();

	private URLProtocolManager() {
	}

	public static URLProtocolManager getManager() {
		return MANAGER;
	}

	/** Registers (or replaces) the factory for urls "protocol:...". */
	public void registerFactory(String protocol, IURLProtocolHandlerFactory factory) {
		if (protocol == null || factory == null) {
			throw new IllegalArgumentException("protocol and factory are required");
		}
		factories.put(protocol, factory);
	}

	/** The handler for the url's scheme (the part before the first ':'), null when none. */
	public IURLProtocolHandler getHandler(String url, int flags) {
		int colon = url == null ? -1 : url.indexOf(':');
		if (colon <= 0) {
			return null;
		}
		String protocol = url.substring(0, colon);
		IURLProtocolHandlerFactory factory = factories.get(protocol);
		return factory == null ? null : factory.getHandler(protocol, url, flags);
	}
}
