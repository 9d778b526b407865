/*
 * Stand-in for the advert server (advert services are not rebuilt here). It answers
 * adWrapServlet?gid=..&wd=..&ht=.. with one advert in the game's record format: a type byte
 * (1 image, 2 text, 3 sound clip), a four-byte length, the bytes. The image is a flat PNG sized
 * from wd and ht, the text names the requested game id, the clip is half a second of WAV tone.
 *
 * Run: java stubs/adserver/AdServer.java [port]   (port 18080 unless given, as in game.jad)
 */
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("advert server stand-in on http://localhost:" + port + "/adWrapServlet");
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/adWrapServlet", exchange -> {
			byte[] body = advert(query(exchange.getRequestURI().getRawQuery()));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return params;
	}

	static byte[] advert(Map<String, String> params) throws IOException {
		int width = Integer.parseInt(params.getOrDefault("wd", "176"));
		int height = Integer.parseInt(params.getOrDefault("ht", "220"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		record(out, 1, image(width - 20, height / 3));
		record(out, 2, ("Advert for " + params.getOrDefault("gid", "?")).getBytes(StandardCharsets.UTF_8));
		record(out, 3, clip());
		return bytes.toByteArray();
	}

	static void record(DataOutputStream out, int type, byte[] data) throws IOException {
		out.writeByte(type);
		out.writeInt(data.length);
		out.write(data);
	}

	static byte[] image(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, 0xF0D060);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** Half a second of a quiet 440 Hz square wave: 8 kHz, 8-bit, mono WAV. */
	static byte[] clip() throws IOException {
		int samples = 4000;
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
		littleEndian(wav, 36 + samples, 4);
		wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		littleEndian(wav, 16, 4);
		littleEndian(wav, 1, 2);
		littleEndian(wav, 1, 2);
		littleEndian(wav, 8000, 4);
		littleEndian(wav, 8000, 4);
		littleEndian(wav, 1, 2);
		littleEndian(wav, 8, 2);
		wav.write("data".getBytes(StandardCharsets.US_ASCII));
		littleEndian(wav, samples, 4);
		for (int i = 0; i < samples; i++) {
			wav.write((i * 440 / 4000) % 2 == 0 ? 144 : 112);
		}
		return wav.toByteArray();
	}

	static void littleEndian(ByteArrayOutputStream out, int value, int size) {
		for (int i = 0; i < size; i++) {
			out.write(value >> (8 * i));
		}
	}
}
