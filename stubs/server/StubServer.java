/*
 * Stand-in for the company's servers (they can't be had here). One process plays every host the app
 * calls, over http (port 80) and https (port 443) on one loopback address; the JVM of the app resolves
 * the hosts to it through -Djdk.net.hosts.file. State is kept in memory, seeded from stubs/server/data/.
 * Every reply of the JSON API carries the base fields that RequestResult reads: "success" and
 * "description". One line per request is printed to stdout.
 *
 * Run alone: java -cp <test classpath> StubServer [address] [keystore.p12]
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	/** A request as the routes see it. */
	public static class Request {
		public String method;
		public String host;
		public String path;
		public Map<String, String> query = new LinkedHashMap<String, String>();
		public Map<String, List<String>> headers;
		public byte[] body;

		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The body as a JSON object; an empty object when it isn't one. */
		public JsonObject json() {
			try {
				JsonElement e = JsonParser.parseString(text());
				return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
			} catch (Exception e) {
				return new JsonObject();
			}
		}

		/** The user id of the Authorization header's token, or null. */
		public String user() {
			return Accounts.userOfAuthorization(header("Authorization"));
		}
	}

	/** A reply. */
	public static class Response {
		public int status = 200;
		public String type = "application/json; charset=utf-8";
		public byte[] body = new byte[0];
		public Map<String, String> headers = new LinkedHashMap<String, String>();

		public static Response json(int status, JsonObject o) {
			Response r = new Response();
			r.status = status;
			r.body = o.toString().getBytes(StandardCharsets.UTF_8);
			return r;
		}

		public static Response html(String html) {
			Response r = new Response();
			r.type = "text/html; charset=utf-8";
			r.body = html.getBytes(StandardCharsets.UTF_8);
			return r;
		}

		public static Response bytes(String type, byte[] data) {
			Response r = new Response();
			r.type = type;
			r.body = data;
			return r;
		}
	}

	public interface Route {
		Response handle(Request request) throws Exception;
	}

	private static class Entry {
		String method, host, path;
		boolean prefix;
		Route route;
	}

	private static final List<Entry> ROUTES = new ArrayList<Entry>();

	/** Data folder: stubs/server/data, or -Dstub.data. */
	public static final File DATA = new File(System.getProperty("stub.data", "stubs/server/data"));

	/**
	 * Registers a route. method null = any; host "*" = any host; a path ending in "*" matches a prefix.
	 */
	public static synchronized void route(String method, String host, String path, Route route) {
		Entry e = new Entry();
		e.method = method;
		e.host = host;
		e.prefix = path.endsWith("*");
		e.path = e.prefix ? path.substring(0, path.length() - 1) : path;
		e.route = route;
		ROUTES.add(e);
	}

	/** Base fields of a reply. */
	public static JsonObject result(boolean success, String description) {
		JsonObject o = new JsonObject();
		o.addProperty("success", success);
		o.addProperty("description", description);
		return o;
	}

	public static Response ok(JsonObject o) {
		if (!o.has("success")) {
			o.addProperty("success", true);
		}
		if (!o.has("description")) {
			o.addProperty("description", "");
		}
		return Response.json(200, o);
	}

	public static Response fail(int status, String description) {
		return Response.json(status, result(false, description));
	}

	/** A reply for a request without a valid token. */
	public static Response unauthorized() {
		return fail(401, "未登录");
	}

	public static String readData(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
	}

	public static Map<String, String> parseQuery(String q) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (q == null || q.isEmpty()) {
			return map;
		}
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	static Response dispatch(Request request) throws Exception {
		Entry found = null;
		synchronized (StubServer.class) {
			for (Entry e : ROUTES) {
				if (e.method != null && !e.method.equals(request.method)) {
					continue;
				}
				if (!"*".equals(e.host) && !e.host.equalsIgnoreCase(request.host)) {
					continue;
				}
				if (e.prefix ? request.path.startsWith(e.path) : request.path.equals(e.path)) {
					if (found == null || (found.prefix && !e.prefix) || (found.prefix && e.prefix && e.path.length() > found.path.length())) {
						found = e;
					}
				}
			}
		}
		if (found == null) {
			return fail(404, "没有该页面：" + request.host + request.path);
		}
		return found.route.handle(request);
	}

	static void serve(HttpExchange exchange) throws IOException {
		Request request = new Request();
		Response response;
		try {
			request.method = exchange.getRequestMethod();
			String host = exchange.getRequestHeaders().getFirst("Host");
			request.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			request.path = exchange.getRequestURI().getPath();
			request.query = parseQuery(exchange.getRequestURI().getRawQuery());
			request.headers = exchange.getRequestHeaders();
			request.body = exchange.getRequestBody().readAllBytes();
			response = dispatch(request);
		} catch (Exception e) {
			e.printStackTrace();
			response = fail(500, String.valueOf(e));
		}
		System.out.println(request.method + " " + request.host + exchange.getRequestURI() + " " + request.body.length
				+ "B -> " + response.status + " " + response.body.length + "B");
		exchange.getResponseHeaders().set("Content-Type", response.type);
		for (Map.Entry<String, String> h : response.headers.entrySet()) {
			exchange.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		if (response.body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(response.body);
			out.close();
		}
		exchange.close();
	}

	/** Every area's routes. */
	static void registerAll() throws Exception {
		Accounts.register();
		Pages.register();
		Tasks.register();
		Uploads.register();
		Bindings.register();
		Corpus.register();
		Images.register();
		Money.register();
		CallRecords.register();
		Home.register();
		Offline.register();
		Lbs.register();
	}

	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		String keystore = args.length > 1 ? args[1] : "target/stub.p12";
		registerAll();

		HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
		http.createContext("/", StubServer::serve);
		http.setExecutor(Executors.newCachedThreadPool());

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", StubServer::serve);
		https.setExecutor(Executors.newCachedThreadPool());

		http.start();
		https.start();
		System.out.println("stub server on " + address + " (80, 443)");
	}
}
