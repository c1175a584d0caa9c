package net.sourceforge.midevio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import camera.HttpCamera;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.sourceforge.midevio.vo.Source;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.global.avformat;
import org.red5.server.Launcher;
import org.red5.server.Scope;
import org.red5.server.api.IScope;
import org.red5.server.api.Red5;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.stream.IProviderService;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Test helper: starts the webapp through the launcher with settings overridden by system properties,
 * and plays a client and a stream subscriber.
 */
public class Webapp implements AutoCloseable {

	static {
		System.setProperty("red5.webapp.root", new File("webapps").getAbsolutePath());
	}

	// the HTTP camera stand-in, one for the JVM
	private static HttpServer camera;

	static synchronized String cameraUrl(String path) throws IOException {
		if (camera == null) {
			camera = HttpCamera.start(0);
		}
		return "http://127.0.0.1:" + camera.getAddress().getPort() + path;
	}

	final ConfigurableApplicationContext context;

	final Client client = new Client();

	/**
	 * Starts the webapp with the given settings, pairs of name and value; sources default to none.
	 */
	Webapp(String... settings) {
		System.setProperty("imux.sources", "[]");
		System.setProperty("imux.rtsp.sources", "[]");
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty(settings[i], settings[i + 1]);
		}
		context = Launcher.start();
		Red5.setConnectionLocal(client);
		for (int i = 0; i < settings.length; i += 2) {
			System.clearProperty(settings[i]);
		}
	}

	@SuppressWarnings("unchecked")
	<T> T bean(String name) {
		return (T) Application.getBean(name);
	}

	@Override
	public void close() {
		Red5.setConnectionLocal(null);
		context.close();
	}

	static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/**
	 * Returns an archive file of a feed in the webapp's streams folder.
	 */
	static File archiveFile(Source source, String name) {
		return new File("webapps/imux/streams/" + source.getFeedId(), name + ".flv").getAbsoluteFile();
	}

	static Source source(String url, int width, int height, long interval) {
		Source source = new Source();
		source.setUrl(url);
		source.setWidth(width);
		source.setHeight(height);
		source.setBitrate(300);
		source.setInterval(interval);
		return source;
	}

	/**
	 * Subscribes to the live stream of a source once its processor publishes it.
	 */
	static Subscriber subscribe(Source source) throws InterruptedException {
		waitFor("live stream " + source.getId(), 10000, () -> Registry.getProcessor(source.getId()) != null && Registry.getProcessor(source.getId()).getBroadcastStream() != null);
		Subscriber subscriber = new Subscriber();
		IProviderService providerService = (IProviderService) Application.getBean("providerService");
		providerService.getLiveProviderInput(Registry.getProcessor(source.getId()).getScope(), source.getId(), true).subscribe(subscriber);
		return subscriber;
	}

	static String sources(String url, int width, int height, long interval, boolean live, boolean archive) {
		return String.format("[{\"url\":\"%s\",\"width\":%d,\"height\":%d,\"bitrate\":300,\"interval\":%d,\"live\":%b,\"archive\":%b}]", url, width, height, interval, live, archive);
	}

	/**
	 * Returns codec name, width and height of the first stream of a media file, read back by FFmpeg.
	 */
	static String probe(File file) {
		return probe(file, false);
	}

	/**
	 * Returns the same, followed by the frame rate FFmpeg reads from the timestamps if asked for.
	 */
	static String probe(File file, boolean frameRate) {
		AVFormatContext ctx = new AVFormatContext(null);
		assertTrue(avformat.avformat_open_input(ctx, file.getPath(), null, null) >= 0, "FFmpeg can't open " + file);
		try {
			avformat.avformat_find_stream_info(ctx, (org.bytedeco.javacpp.PointerPointer<?>) null);
			AVStream stream = ctx.streams(0);
			return org.bytedeco.ffmpeg.global.avcodec.avcodec_get_name(stream.codecpar().codec_id()).getString() + " " + stream.codecpar().width() + "x" + stream.codecpar().height() + (frameRate ? " " + stream.r_frame_rate().num() + "/" + stream.r_frame_rate().den() : "");
		} finally {
			avformat.avformat_close_input(ctx);
		}
	}

	/**
	 * A client connected to the application scope; records what the server invokes on it.
	 */
	static class Client implements IServiceCapableConnection {

		final IScope scope = new Scope.Builder(new Scope.Builder(null, "global", "default", true).build(), "application", "imux", true).build();

		final List<String> errors = new CopyOnWriteArrayList<>();

		public IScope getScope() {
			return scope;
		}

		public void invoke(String method, Object[] params) {
			errors.add(method + ":" + params[0]);
		}

	}

	/**
	 * A subscriber of a live stream; keeps the events' kinds, timestamps and, for notifies, their bytes.
	 */
	static class Subscriber implements IEventListener {

		final List<String> kinds = new CopyOnWriteArrayList<>();

		final List<Integer> timestamps = new CopyOnWriteArrayList<>();

		final List<byte[]> notifies = new CopyOnWriteArrayList<>();

		public void notifyEvent(IEvent event) {
			IRTMPEvent rtmp = (IRTMPEvent) event;
			if (event instanceof Notify) {
				byte[] bytes = new byte[((Notify) event).getData().remaining()];
				((Notify) event).getData().duplicate().get(bytes);
				notifies.add(bytes);
				kinds.add("notify");
			} else if (event instanceof VideoData) {
				kinds.add("video");
				timestamps.add(rtmp.getTimestamp());
			}
		}

		/**
		 * Reads an AMF0 number property from the first notify, as in onMetaData.
		 */
		double metaData(String key) {
			String text = new String(notifies.get(0), StandardCharsets.ISO_8859_1);
			int at = text.indexOf(key) + key.length();
			assertTrue(at > key.length() && notifies.get(0)[at] == 0, "no number " + key);
			return java.nio.ByteBuffer.wrap(notifies.get(0), at + 1, 8).getDouble();
		}

	}

}
