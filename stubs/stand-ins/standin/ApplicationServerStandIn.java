/*
 * Stand-in for the application server, which this project can't have. Users come from its
 * settings. The login checks the password, answers the user and language IDs and sets a session
 * cookie; every other call needs a live session cookie, else 401. Refresh renews the cookie,
 * logout ends it. Multi-read scan batches: create (new ID), register items (404 for an unknown
 * batch), delete (404 for an unknown one). HTTP, or HTTPS with a keystore. It prints each request,
 * with its X-Abs-Session header, as it handles it.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApplicationServerStandIn {

	private static final String SESSION_COOKIE = "ABSSESSION";

	/**
	 * User name to password, user ID and language ID.
	 */
	private final Map<String, String[]> users = new HashMap<>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	/**
	 * Batch ID to the items registered in it.
	 */
	private final Map<Long, List<Object>> batches = new ConcurrentHashMap<>();
	private final AtomicLong lastBatchId = new AtomicLong();
	private final ObjectMapper json = new ObjectMapper();
	private final HttpServer server;

	/**
	 * Each request handled, as printed.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public ApplicationServerStandIn(Properties settings) throws Exception {
		for (String user : settings.getProperty("users").split(",")) {
			String[] fields = user.trim().split(":");
			users.put(fields[0], new String[] { fields[1], fields[2], fields[3] });
		}
		InetSocketAddress address = new InetSocketAddress(Integer.parseInt(settings.getProperty("port")));
		String keystore = settings.getProperty("keystore", "");
		if (keystore.isEmpty()) {
			server = HttpServer.create(address, 0);
		} else {
			char[] password = settings.getProperty("keystore.password").toCharArray();
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(KeyStore.getInstance(new File(keystore), password), password);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			server = httpsServer;
		}
		server.createContext("/", this::handle);
	}

	/**
	 * @param args the settings file; stubs/stand-ins/application-server.properties by default
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = new FileReader(args.length > 0 ? args[0] : "stubs/stand-ins/application-server.properties")) {
			settings.load(reader);
		}
		new ApplicationServerStandIn(settings).start();
	}

	public void start() {
		server.start();
		System.out.println("Application server stand-in listening on port " + server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String session = sessionOf(exchange);
		int status = 200;
		Object reply = null;
		if (path.equals("/authentication/login") && method.equals("POST")) {
			Map<?, ?> login = json.readValue(body, Map.class);
			String[] user = users.get(login.get("username"));
			if (user == null || !user[0].equals(login.get("password"))) {
				status = 401;
			} else {
				newSession(exchange);
				reply = Map.of("systemUser", Map.of("id", Long.parseLong(user[1]), "language",
						Map.of("id", Long.parseLong(user[2]))));
			}
		} else if (session == null || !sessions.contains(session)) {
			status = 401;
		} else if (path.equals("/authentication/refresh") && method.equals("GET")) {
			sessions.remove(session);
			newSession(exchange);
		} else if (path.equals("/authentication/logout") && method.equals("DELETE")) {
			sessions.remove(session);
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
		} else if (path.equals("/multireadscanbatches") && method.equals("POST")) {
			long batchId = lastBatchId.incrementAndGet();
			batches.put(batchId, new CopyOnWriteArrayList<>());
			reply = Map.of("id", batchId, "workstationId", json.readValue(body, Map.class).get("workstationId"));
		} else if (path.equals("/multireadscanbatches/scanneditems") && method.equals("POST")) {
			Map<?, ?> scannedItems = json.readValue(body, Map.class);
			List<Object> items = batches.get(((Number) scannedItems.get("multiReadScanBatchId")).longValue());
			if (items == null) {
				status = 404;
			} else {
				items.addAll((List<?>) scannedItems.get("uniqueItems"));
			}
		} else if (path.startsWith("/multireadscanbatches/") && method.equals("DELETE")) {
			if (batches.remove(Long.parseLong(path.substring(path.lastIndexOf('/') + 1))) == null) {
				status = 404;
			}
		} else {
			status = 404;
		}
		String request = method + " " + path + " X-Abs-Session: " + exchange.getRequestHeaders().getFirst("X-Abs-Session")
				+ (path.endsWith("/login") ? "" : " " + new String(body, StandardCharsets.UTF_8)) + " -> " + status;
		requests.add(request);
		System.out.println(request);
		byte[] replyBody = reply == null ? null : json.writeValueAsBytes(reply);
		if (replyBody != null) {
			exchange.getResponseHeaders().add("Content-Type", "application/json");
		}
		exchange.sendResponseHeaders(status, replyBody == null ? -1 : replyBody.length);
		if (replyBody != null) {
			exchange.getResponseBody().write(replyBody);
		}
		exchange.close();
	}

	private void newSession(HttpExchange exchange) {
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
	}

	private static String sessionOf(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String cookie : header.split(";")) {
				if (cookie.trim().startsWith(SESSION_COOKIE + "=")) {
					return cookie.trim().substring(SESSION_COOKIE.length() + 1);
				}
			}
		}
		return null;
	}
}
