// Stand-in for the supervisor, which commands other machines: a plain one that records what the task runner reports.
//   GET  <supervisorURI>/tasks/executions/<id>/<STATE>        records and prints the state; TERMINATED marks the execution terminated
//   GET  <supervisorURI>/tasks/executions/<id>                answers {"id", "terminated"}
//   POST <supervisorURI>/tables/output?taskExecutionId=<id>   records the output table sent
package org.dralaria.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class Supervisor implements HttpHandler {

	// By task execution id
	public static final Map<String, List<String>> STATES = new ConcurrentHashMap<String, List<String>>();
	public static final Map<String, List<JsonNode>> OUTPUTS = new ConcurrentHashMap<String, List<JsonNode>>();

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		int executions = path.indexOf("/tasks/executions/");

		if (path.endsWith("/tables/output") && query.startsWith("taskExecutionId=")) {
			JsonNode table = StandIns.MAPPER.readTree(StandIns.body(exchange));
			System.out.println("Task execution " + query.substring(16) + " output table: " + table);
			list(OUTPUTS, query.substring(16)).add(table);
			StandIns.send(exchange, 200, table);
		} else if (executions < 0) {
			StandIns.send(exchange, 404, "No route for " + path);
		} else {
			String[] parts = path.substring(executions + "/tasks/executions/".length()).split("/");
			List<String> states = list(STATES, parts[0]);
			if (parts.length > 1) {
				System.out.println("Task execution " + parts[0] + ": " + parts[1]);
				states.add(parts[1]);
			}
			Map<String, Object> execution = new LinkedHashMap<String, Object>();
			execution.put("id", Integer.valueOf(parts[0]));
			execution.put("terminated", states.contains("TERMINATED"));
			StandIns.send(exchange, 200, execution);
		}
	}

	private static <T> List<T> list(Map<String, List<T>> map, String id) {
		return map.computeIfAbsent(id, k -> Collections.synchronizedList(new ArrayList<T>()));
	}

}
