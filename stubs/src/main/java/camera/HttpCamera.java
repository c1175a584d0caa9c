// Stand-in for an HTTP snapshot camera, for development and tests only (not part of the application).
// Answers every GET on 127.0.0.1:<port> with a freshly drawn 320x240 JPEG: a changing background
// with a counter and the time drawn over it. Uses only the JDK.
package camera;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;

public class HttpCamera {
	static final int WIDTH = 320, HEIGHT = 240;

	public static HttpServer start(int port) throws IOException {
		AtomicLong counter = new AtomicLong();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] jpeg = picture(counter.incrementAndGet());
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.getResponseHeaders().set("Cache-Control", "no-cache");
			exchange.sendResponseHeaders(200, jpeg.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(jpeg);
			}
		});
		server.start();
		return server;
	}

	static byte[] picture(long n) throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((n % 36) / 36f, 0.6f, 0.8f));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.WHITE);
		g.fillOval((int) (n * 17 % WIDTH) - 20, HEIGHT / 2 - 20, 40, 40);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
		g.drawString("#" + n, 20, 40);
		g.drawString(LocalTime.now().withNano(0).toString(), 20, HEIGHT - 20);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", bytes);
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		start(port);
		System.out.println("HttpCamera serving JPEG snapshots on http://127.0.0.1:" + port + "/");
	}
}
