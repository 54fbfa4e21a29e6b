/*
 * Stand-ins, for tests and tries, for the two servers CarNavig talks to; stubs/hosts points their
 * hosts at 127.0.0.1 (the JVM reads it through -Djdk.net.hosts.file), and both listen on port 80.
 * - /maps/api/elevation/xml: a plain stand-in for the elevation service (no elevation data is had
 *   here); every answer holds the elevation given at start.
 * - /location.php: a small working tracker. A POST keeps the upload's form fields; a GET shows
 *   every upload kept, one a line.
 * Start: java stubs/StubServers.java [elevation]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServers {
	public static final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();

	public static HttpServer start(String elevation) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		// Whatever the query, and with no key, this reply holds only status and elevation; the
		// Google elevation service answers per requested location and adds location and resolution
		// elements.
		server.createContext("/maps/api/elevation/xml", ex -> reply(ex,
				"<ElevationResponse><status>OK</status><result><elevation>" + elevation + "</elevation></result></ElevationResponse>"));
		server.createContext("/location.php", ex -> {
			if (ex.getRequestMethod().equals("POST")) {
				Map<String, String> fields = new LinkedHashMap<>();
				for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
				uploads.add(fields);
				reply(ex, "OK");
			} else {
				StringBuilder all = new StringBuilder();
				for (Map<String, String> upload : uploads) all.append(upload).append('\n');
				reply(ex, all.toString());
			}
		});
		server.start();
		return server;
	}

	static void reply(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "0");
		System.out.println("Elevation service and tracker on 127.0.0.1:80");
	}
}
