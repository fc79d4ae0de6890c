// Stand-in for Google's token server, a sign-in service: answers every POST with a fresh bearer token.
package org.dralaria.stubs;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class TokenServer implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		StandIns.body(exchange);
		// Grants a token without checking the signed assertion, which Google's server verifies.
		if (!exchange.getRequestMethod().equals("POST")) {
			StandIns.send(exchange, 405, "POST only");
			return;
		}
		Map<String, Object> token = new LinkedHashMap<String, Object>();
		token.put("access_token", UUID.randomUUID().toString());
		token.put("token_type", "Bearer");
		token.put("expires_in", 3600);
		StandIns.send(exchange, 200, token);
	}

}
