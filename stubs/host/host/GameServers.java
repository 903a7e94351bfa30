// Stand-in for the game's servers (more games, stats, push, event logs) and the ad servers that
// the game's trackers call; none of them is to be had here. A plain HTTP server on 127.0.0.1 that
// the client reaches as its proxy: start() points http.proxyHost and https.proxyHost at it, so the
// hosts stay as the code names them. https comes through CONNECT and is answered with the key in
// -Dservers.keystore, which the client trusts through javax.net.ssl.trustStore. It answers the
// more-games request with the reply that RequestManager checks, an icon request (a .png path)
// with a small image, a path that a caller set with answer() with that answer, and any other
// request with 200. It prints each request that it gets.
package host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class GameServers implements Runnable {

	/** RequestManager's salt, with which the more-games reply is signed. */
	public static final String REQUEST_SALT = "REQUEST_SALT_PLACEHOLDER";
	public static final String MORE_GAMES_FILE = "stubs/host/moregames.json";

	/** One request as the server got it. */
	public static class Request {
		public String method, host, path, query, body;
		/** Whether it came over https. */
		public boolean secure;

		public String param(String name) {
			for (String source : new String[] {query, body})
				if (source != null)
					for (String pair : source.split("&"))
						if (pair.startsWith(name + "="))
							return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			return null;
		}

		/** The request with its form body decoded, e.g. "POST stats.example/add_metric.php [data=...]". */
		public String toString() {
			return method + " " + host + path + (query == null ? "" : "?" + query)
					+ (body == null || body.isEmpty() ? "" : " [" + URLDecoder.decode(body, StandardCharsets.UTF_8) + "]");
		}
	}

	private static GameServers running;

	private final ServerSocket server;
	private final SSLContext tls;
	private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
	private final List<Request> received = new ArrayList<Request>();
	private final byte[] icon = icon();

	/** Starts the server once, and points this JVM's http and https proxies at it. */
	public static synchronized GameServers start() throws Exception {
		if (running == null) {
			running = new GameServers();
			Thread thread = new Thread(running, "GameServers");
			thread.setDaemon(true);
			thread.start();
			String port = String.valueOf(running.server.getLocalPort());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", port);
			// YoxiStat's Apache client ignores the proxy: it takes its server's URL
			System.setProperty("yoxistat.url", running.url("/add_metric.php"));
		}
		return running;
	}

	private GameServers() throws Exception {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		String keystore = System.getProperty("servers.keystore");
		if (keystore == null) {
			tls = null;
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "changeit".toCharArray());
		tls = SSLContext.getInstance("TLS");
		tls.init(factory.getKeyManagers(), null, null);
	}

	/** A URL of this server itself, for a client that takes its server's URL. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	/**
	 * From now on answers a request for host and path (e.g. "push-server.example/notif.php") so;
	 * status 0 closes the connection with no answer.
	 */
	public void answer(String hostAndPath, int status, String body) {
		answers.put(hostAndPath, new Object[] {status, body});
	}

	/** Forgets the set answers and the requests got so far. */
	public synchronized void reset() {
		answers.clear();
		received.clear();
	}

	/**
	 * Takes the first request got whose text (see Request.toString) holds each of the parts, waiting
	 * for it at most the given time; null when none came.
	 */
	public synchronized Request await(long millis, String... parts) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			search: for (Request r : received) {
				for (String part : parts)
					if (!r.toString().contains(part))
						continue search;
				received.remove(r);
				return r;
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
	}

	public void run() {
		while (true) {
			try {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = readHeaders(in);
			// Any CONNECT is answered here with the one key instead of reaching the named host,
			// unlike a real proxy.
			if (line[0].equals("CONNECT")) {
				if (tls == null) {
					socket.getOutputStream().write("HTTP/1.1 502 No TLS\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					return;
				}
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				String[] target = line[1].split(":");
				SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, target[0], Integer.parseInt(target[1]), true);
				secure.setUseClientMode(false);
				socket = secure;
				in = secure.getInputStream();
				line = readLine(in).split(" ");
				headers = readHeaders(in);
			}
			URI uri = new URI(line[1]);
			Request request = new Request();
			request.secure = socket instanceof SSLSocket;
			request.method = line[0];
			request.host = uri.getHost() != null ? uri.getHost() : headers.get("host").split(":")[0];
			request.path = uri.getRawPath();
			request.query = uri.getRawQuery();
			// Only a Content-Length body is read; a chunked body, which HTTP/1.1 allows, is left
			// unread.
			int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
			request.body = new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
			System.out.println("[servers] " + request);
			respond(socket.getOutputStream(), request);
			synchronized (this) {
				received.add(request);
				notifyAll();
			}
		} catch (Exception e) {
			System.out.println("[servers] failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void respond(OutputStream out, Request request) throws Exception {
		int status = 200;
		byte[] body = new byte[0];
		String type = "text/plain";
		Object[] answer = answers.get(request.host + request.path);
		if (answer != null) {
			status = (Integer) answer[0];
			if (status == 0)
				return; // a broken connection: closed with no answer
			body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
		} else if (request.path.endsWith("/ourgames.php")) {
			String json = "{\"rand\":\"" + request.param("rand") + "\",\"data\":"
					+ new String(Files.readAllBytes(Paths.get(MORE_GAMES_FILE)), StandardCharsets.UTF_8) + "}";
			body = ("hash=" + md5(json + REQUEST_SALT) + "&json=" + json).getBytes(StandardCharsets.UTF_8);
		} else if (request.path.endsWith(".png")) {
			body = icon;
			type = "image/png";
		}
		// Each connection carries one request and is then closed, where an HTTP/1.1 server may
		// keep it open.
		String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Status") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	/** A 32 x 32 image of one colour. */
	private static byte[] icon() throws IOException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				image.setRGB(x, y, 0x43A047);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	public static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
			if (c != '\r')
				line.append((char) c);
		return line.toString();
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		return headers;
	}
}
