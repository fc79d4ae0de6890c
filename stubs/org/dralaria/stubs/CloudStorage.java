// Stand-in for Cloud Storage: a small working replacement that keeps each bucket as a folder of its data folder.
//   POST <root>storage/v1/b?project=<p>                              creates the bucket {"name", "location"}; 409 where it exists
//   POST <root>upload/storage/v1/b/<bucket>/o?uploadType=media&name=<n>  stores the body as object <n>
//   POST ...?uploadType=resumable&name=<n>                            answers the upload's Location, and the PUT to it stores the body
package org.dralaria.stubs;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class CloudStorage implements HttpHandler {

	private final File dataDir;

	public CloudStorage(File dataDir) {
		this.dataDir = dataDir;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		for (String param : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			String[] pair = param.split("=", 2);
			query.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		byte[] body = StandIns.body(exchange);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();

		// Only the bucket's name is read; project and location are ignored. The answer holds just
		// the name, where Cloud Storage returns the whole bucket resource.
		if (path.endsWith("/storage/v1/b")) {
			String name = StandIns.MAPPER.readTree(body).get("name").getTextValue();
			File bucket = new File(dataDir, name);
			if (bucket.exists()) {
				StandIns.send(exchange, 409, "Bucket " + name + " exists");
				return;
			}
			bucket.mkdirs();
			answer.put("name", name);
			StandIns.send(exchange, 200, answer);
			return;
		}

		int buckets = path.indexOf("/upload/storage/v1/b/") + "/upload/storage/v1/b/".length();
		File bucket = buckets < "/upload/storage/v1/b/".length() || !path.endsWith("/o") ? null
				: new File(dataDir, path.substring(buckets, path.length() - "/o".length()));
		if (bucket == null || !bucket.isDirectory()) {
			StandIns.send(exchange, 404, "No bucket at " + path);
		} else if ("resumable".equals(query.get("uploadType")) && exchange.getRequestMethod().equals("POST")) {
			exchange.getResponseHeaders().set("Location",
					"http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI() + "&upload_id=" + UUID.randomUUID());
			StandIns.send(exchange, 200, answer);
		} else {
			// The PUT of a resumable upload lands here and stores its whole body in one step,
			// ignoring any Content-Range. Cloud Storage also takes the upload in chunks.
			Files.write(new File(bucket, query.get("name")).toPath(), body);
			answer.put("bucket", bucket.getName());
			answer.put("name", query.get("name"));
			answer.put("size", String.valueOf(body.length));
			StandIns.send(exchange, 200, answer);
		}
	}

}
