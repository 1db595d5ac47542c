/*
 * Stand-in for the platform server, to run and test the shell here: its REST service for remote
 * server configuration, kept in memory, on the JDK's HTTP server.
 */
package platformserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 
 * Serves GET, POST, PUT and DELETE of remote server entries, their connection test and refresh.
 * 
 */
public class PlatformServer implements HttpHandler {

	private static final String BASE = "/managers/PlatformConfiguration/remoteservers";

	/**
	 * The entries held, by name.
	 */
	public final Map<String, JSONObject> entries = Collections
			.synchronizedMap(new LinkedHashMap<String, JSONObject>());

	private final HttpServer server;

	private final String authorization;

	private int nextId = 1;

	/**
	 * Starts serving on the port of localhost, 0 for a free one.
	 */
	public PlatformServer(int port, String user, String password) throws IOException {
		authorization = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(BASE, this);
		server.start();
	}

	/**
	 * @param args
	 *            the port, the user and the password
	 */
	public static void main(String[] args) throws IOException {
		new PlatformServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Platform server stand-in on http://localhost:" + args[0]);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath().substring(BASE.length());
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		String body = scanner.hasNext() ? scanner.next() : "";
		JSONObject entry = entries.get(path.replaceFirst("^/(test/)?", ""));
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			reply(exchange, 401, "Not authorized");
		} else if (path.isEmpty() && method.equals("GET")) {
			reply(exchange, 200, new JSONArray(entries.values()).toString());
		} else if (path.isEmpty() && method.equals("POST")) {
			JSONObject created = new JSONObject(body).put("id", nextId++);
			entries.put(created.getString("name"), created);
			reply(exchange, 200, created.toString());
		} else if (path.equals("/refresh") && method.equals("POST")) {
			reply(exchange, 200, "Refreshed");
		} else if (entry == null) {
			reply(exchange, 404, "No remote server at " + path);
		} else if (path.startsWith("/test/")) {
			reply(exchange, 200, test(entry));
		} else if (method.equals("GET")) {
			reply(exchange, 200, entry.toString());
		} else if (method.equals("PUT")) {
			entries.put(entry.getString("name"), new JSONObject(body));
			reply(exchange, 200, body);
		} else if (method.equals("DELETE")) {
			entries.remove(entry.getString("name"));
			reply(exchange, 200, "Deleted");
		} else {
			reply(exchange, 405, method + " not allowed");
		}
	}

	/**
	 * Tries a TCP connection to the entry's host and port within its connectionTimeout seconds.
	 */
	private static String test(JSONObject entry) {
		String address = entry.getString("host") + ":" + entry.getInt("port");
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(entry.getString("host"), entry.getInt("port")),
					entry.getInt("connectionTimeout") * 1000);
			return "Connected to " + address;
		} catch (IOException e) {
			return "Could not connect to " + address + ": " + e;
		}
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
