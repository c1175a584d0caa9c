package net.sourceforge.midevio.xuggler;

import com.xuggle.xuggler.ISimpleMediaFile;
import com.xuggle.xuggler.io.IURLProtocolHandler;
import com.xuggle.xuggler.io.IURLProtocolHandlerFactory;
import com.xuggle.xuggler.io.URLProtocolManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.slf4j.Logger;

/**
 * Handles "redfive:" urls: the FLV written to such a url is read back into tags, and each video or
 * script tag goes as an event to the handler registered for that url.
 */
public class Red5HandlerFactory implements IURLProtocolHandlerFactory {

	private static Logger log = Red5LoggerFactory.getLogger(Red5HandlerFactory.class, "imux");

	public static final String DEFAULT_PROTOCOL = "redfive";

	private static final Red5HandlerFactory factory = new Red5HandlerFactory();

	static {
		URLProtocolManager.getManager().registerFactory(DEFAULT_PROTOCOL, factory);
	}

	// handlers keyed by url
	private final ConcurrentMap<String, IRTMPEventIOHandler> streams = new ConcurrentHashMap<String, IRTMPEventIOHandler>();

	public static Red5HandlerFactory getFactory() {
		return factory;
	}

	public void registerStream(IRTMPEventIOHandler handler, ISimpleMediaFile info) {
		log.debug("Register stream: {}", info.getURL());
		streams.put(info.getURL(), handler);
	}

	public IRTMPEventIOHandler deleteStream(String url) {
		return (url == null) ? null : streams.remove(url);
	}

	public IURLProtocolHandler getHandler(String protocol, String url, int flags) {
		IRTMPEventIOHandler handler = streams.get(url);
		return (handler == null) ? null : new FlvTagReader(url, handler);
	}

	/**
	 * Reads the FLV byte stream (header, then tags which may arrive split or joined across writes).
	 */
	private static final class FlvTagReader implements IURLProtocolHandler {

		private final String url;

		private final IRTMPEventIOHandler handler;

		private final IoBuffer buf = IoBuffer.allocate(65536).setAutoExpand(true);

		private boolean headerRead;

		FlvTagReader(String url, IRTMPEventIOHandler handler) {
			this.url = url;
			this.handler = handler;
		}

		public int open(String url, int flags) {
			return 0;
		}

		public int write(byte[] data, int size) {
			buf.put(data, 0, size);
			buf.flip();
			try {
				// header: signature, version, flags, data offset, then the first previous tag size
				if (!headerRead && buf.remaining() >= 9 && buf.remaining() >= buf.getInt(buf.position() + 5) + 4) {
					buf.skip(buf.getInt(buf.position() + 5) + 4);
					headerRead = true;
				}
				// tag: type, data size, timestamp (24 bits + 8 upper bits), stream id, data, previous tag size
				while (headerRead && buf.remaining() >= 11 && buf.remaining() >= 11 + buf.getUnsignedMediumInt(buf.position() + 1) + 4) {
					int type = buf.getUnsigned();
					byte[] body = new byte[buf.getUnsignedMediumInt()];
					int timestamp = buf.getUnsignedMediumInt() | (buf.getUnsigned() << 24);
					buf.skip(3);
					buf.get(body);
					buf.skip(4);
					IRTMPEvent event = null;
					if (type == 9) {
						event = new VideoData(IoBuffer.wrap(body));
					} else if (type == 18) {
						event = new Notify(IoBuffer.wrap(body));
					}
					if (event != null) {
						event.setTimestamp(timestamp);
						handler.write(new Message(event));
					}
				}
			} catch (InterruptedException e) {
				log.warn("Write to {} interrupted", url);
				return -1;
			} finally {
				buf.compact();
			}
			return size;
		}

		public int close() {
			return 0;
		}

	}

}
