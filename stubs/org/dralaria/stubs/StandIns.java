// Starts the stand-ins of the outside parts together on one loopback port: the ODK tables server,
// the supervisor (under /supervisor), Google's token server (/token) and Cloud Storage (its root URL is the port's).
// Usage: StandIns [port, default 8080] [Cloud Storage's data folder, default /tmp/storage]
package org.dralaria.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.GZIPInputStream;

import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandIns {

	static final ObjectMapper MAPPER = new ObjectMapper();

	public static HttpServer start(int port, File storageDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new OdkTablesServer());
		server.createContext("/supervisor/", new Supervisor());
		server.createContext("/token", new TokenServer());
		CloudStorage storage = new CloudStorage(storageDir);
		server.createContext("/storage/v1/", storage);
		server.createContext("/upload/storage/v1/", storage);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "/tmp/storage"));
		System.out.println("Stand-ins listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	// The request body, inflated where the client gzipped it
	static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in.readAllBytes();
	}

	static void send(HttpExchange exchange, int status, Object json) throws IOException {
		byte[] bytes = MAPPER.writeValueAsBytes(json);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

}
