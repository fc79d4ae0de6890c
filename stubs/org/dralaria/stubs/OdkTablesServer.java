// Stand-in for the ODK tables server: a small working replacement that keeps its tables in memory.
//   PUT  <app path>/tables/<tableId>  creates the table from {"tableId", "columns": [{"elementKey"}, ...]}
//   GET  <app path>/tables/<tableId>  answers {"tableId", "schemaETag", "dataUri"}
//   GET  <dataUri>                    answers {"columns": [key, ...], "rows": [{key: value, ...}, ...]}
//   PUT or POST <dataUri>             appends {"rows": [{key: value, ...}, ...]}
package org.dralaria.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class OdkTablesServer implements HttpHandler {

	public static class Table {
		public final String schemaETag = "uuid:" + UUID.randomUUID();
		public final List<String> columns = new ArrayList<String>();
		public final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	}

	// Tables by their path, <app path>/tables/<tableId>
	public static final Map<String, Table> TABLES = new ConcurrentHashMap<String, Table>();

	@SuppressWarnings("unchecked")
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.contains("/tables/")) {
			StandIns.send(exchange, 404, "No table at " + path);
			return;
		}
		int tables = path.indexOf("/tables/") + "/tables/".length();
		String tablePath = path.substring(0, tables) + path.substring(tables).split("/")[0];
		String rest = path.substring(tablePath.length());
		String method = exchange.getRequestMethod();
		Table table = TABLES.get(tablePath);

		if (rest.isEmpty() && method.equals("PUT")) {
			table = new Table();
			for (JsonNode column : StandIns.MAPPER.readTree(StandIns.body(exchange)).get("columns")) {
				table.columns.add(column.get("elementKey").getTextValue());
			}
			TABLES.put(tablePath, table);
		} else if (table == null || !(rest.isEmpty() || rest.equals("/ref/" + table.schemaETag + "/rows"))) {
			StandIns.send(exchange, 404, "No table at " + path);
			return;
		} else if (!rest.isEmpty() && !method.equals("GET")) {
			for (JsonNode row : StandIns.MAPPER.readTree(StandIns.body(exchange)).get("rows")) {
				table.rows.add(StandIns.MAPPER.readValue(row, Map.class));
			}
		}

		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (rest.isEmpty()) {
			answer.put("tableId", tablePath.substring(tables));
			answer.put("schemaETag", table.schemaETag);
			answer.put("dataUri", "http://" + exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort()
					+ tablePath + "/ref/" + table.schemaETag + "/rows");
		} else {
			answer.put("columns", table.columns);
			answer.put("rows", table.rows);
		}
		StandIns.send(exchange, 200, answer);
	}

}
