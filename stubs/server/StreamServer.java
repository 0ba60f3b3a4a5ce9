package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stations' stream servers, on localhost (port 8765 unless given). For each
 * station path /NAME/ it serves:
 *   /NAME/listen.pls  a playlist naming the stream;
 *   /NAME/            the live stream, MP3 frames at 128 kbps, endless;
 *   /NAME/7.html      the stream's status as stream servers give it:
 *                     "current,status,peak,max,unique,bitrate,song", counted from its own listeners.
 * and /files/NAME.mp3, a short MP3 file whose ID3 tag names it. Start it with
 *   java stubs/server/StreamServer.java [port]
 */
public final class StreamServer {

	public static final int PORT = 8765;
	static final int MAX_LISTENERS = 100;
	static final int BITRATE = 128;
	static final String[] PROGRAM = { "Morning prayers", "Hymns of the day", "Evening prayers" };

	/** MPEG-1 layer III, 128 kbps, 44.1 kHz, no padding: 417 bytes a frame, 26 ms of sound. */
	static final byte[] FRAME = new byte[144 * BITRATE * 1000 / 44100];
	static {
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0x64;
	}

	private final long started = System.currentTimeMillis();
	private final Map<String, Station> stations = new ConcurrentHashMap<>();
	private HttpServer server;

	/** One station's listeners: how many listen now, the most at once and who ever listened. */
	static final class Station {
		int current;
		int peak;
		final Set<String> listeners = new HashSet<>();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new StreamServer().start(port);
		System.out.println("Stream server on http://localhost:" + port + "/");
	}

	/** Starts serving; returns false when something already listens on the port. */
	public boolean start(int port) throws IOException {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		} catch (java.net.BindException e) {
			return false;
		}
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "stream-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
		server.start();
		return true;
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/", -1);
		try {
			if (parts.length == 3 && parts[1].equals("files") && parts[2].endsWith(".mp3"))
				send(exchange, "audio/mpeg", file(parts[2].substring(0, parts[2].length() - 4)));
			else if (parts.length == 3 && parts[2].equals("listen.pls"))
				send(exchange, "audio/x-scpls", playlist(exchange, parts[1]).getBytes(StandardCharsets.UTF_8));
			else if (parts.length == 3 && parts[2].equals("7.html"))
				send(exchange, "text/html", status(parts[1]).getBytes(StandardCharsets.UTF_8));
			else if (parts.length == 3 && parts[2].isEmpty())
				stream(exchange, parts[1]);
			else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String playlist(HttpExchange exchange, String name) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return "[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/" + name + "/\nTitle1=" + name
				+ "\nLength1=-1\nVersion=2\n";
	}

	private Station station(String name) {
		return stations.computeIfAbsent(name, n -> new Station());
	}

	/** The song on air: the program moves on every minute. */
	String song() {
		return PROGRAM[(int) ((System.currentTimeMillis() - started) / 60000 % PROGRAM.length)];
	}

	String status(String name) {
		Station station = station(name);
		synchronized (station) {
			return "<html><body>" + station.current + ",1," + station.peak + "," + MAX_LISTENERS + ","
					+ station.listeners.size() + "," + BITRATE + "," + song() + "</body></html>";
		}
	}

	private void stream(HttpExchange exchange, String name) throws IOException {
		Station station = station(name);
		synchronized (station) {
			if (station.current >= MAX_LISTENERS) {
				exchange.sendResponseHeaders(503, -1);
				return;
			}
			station.current++;
			station.peak = Math.max(station.peak, station.current);
			station.listeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + " "
					+ exchange.getRequestHeaders().getFirst("User-Agent"));
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", name);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (true) {
				out.write(FRAME);
				out.flush();
				Thread.sleep(26);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away
		} finally {
			synchronized (station) {
				station.current--;
			}
		}
	}

	/** Two seconds of frames and an ID3v1 tag: title, artist, album and year. */
	static byte[] file(String name) {
		int frames = 2000 / 26;
		byte[] data = new byte[frames * FRAME.length + 128];
		for (int i = 0; i < frames; i++)
			System.arraycopy(FRAME, 0, data, i * FRAME.length, FRAME.length);
		byte[] tag = Arrays.copyOfRange(data, data.length - 128, data.length);
		put(tag, 0, "TAG", 3);
		put(tag, 3, name, 30);
		put(tag, 33, "Stream server", 30);
		put(tag, 63, "Stand-in files", 30);
		put(tag, 93, "2024", 4);
		System.arraycopy(tag, 0, data, data.length - 128, 128);
		return data;
	}

	private static void put(byte[] tag, int at, String text, int length) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, tag, at, Math.min(bytes.length, length));
	}
}
