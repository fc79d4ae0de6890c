// Replacement for ODK's client library, which no registry here serves: only the calls that
// Docker makes, against the rows URL of an ODK tables server (the stand-in in org.dralaria.stubs),
// whose rows travel as JSON: {"columns": [key, ...], "rows": [{key: value, ...}, ...]}.
package org.opendatakit.wink.client;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class WinkClient {

	private final HttpClient http = HttpClient.newHttpClient();
	private final ObjectMapper mapper = new ObjectMapper();

	// Writes the table's rows to an RFC 4180 CSV, headed by the table's column keys
	public void writeRowDataToCSV(String uri, String appId, String tableId, String schemaETag, String csvFilePath) throws Exception {
		JsonNode table = mapper.readTree(send(HttpRequest.newBuilder(rowsUri(uri, appId, tableId, schemaETag)).GET()));
		List<String> columns = new ArrayList<String>();
		for (JsonNode column : table.get("columns")) {
			columns.add(column.asText());
		}
		try (CSVPrinter csv = new CSVPrinter(new FileWriter(csvFilePath), CSVFormat.RFC4180)) {
			csv.printRecord(columns);
			for (JsonNode row : table.get("rows")) {
				for (String column : columns) {
					csv.print(row.path(column).asText());
				}
				csv.println();
			}
		}
	}

	// Appends the rows of a CSV with a header row, in requests of at most batchSize rows
	public void createRowsUsingCSVBulkUpload(String uri, String appId, String tableId, String schemaETag, String csvFilePath, int batchSize)
			throws Exception {
		URI rows = rowsUri(uri, appId, tableId, schemaETag);
		try (CSVParser csv = CSVFormat.RFC4180.builder().setHeader().get().parse(new FileReader(csvFilePath))) {
			List<Map<String, String>> batch = new ArrayList<Map<String, String>>();
			for (CSVRecord record : csv) {
				batch.add(record.toMap());
				if (batch.size() == batchSize || !csv.iterator().hasNext()) {
					String json = mapper.writeValueAsString(Collections.singletonMap("rows", batch));
					send(HttpRequest.newBuilder(rows).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
					batch.clear();
				}
			}
		}
	}

	private static URI rowsUri(String uri, String appId, String tableId, String schemaETag) {
		return URI.create(uri + "/" + appId + "/tables/" + tableId + "/ref/" + schemaETag + "/rows");
	}

	private String send(HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() / 100 != 2) {
			throw new IOException("ODK server answered " + response.statusCode() + ": " + response.body());
		}
		return response.body();
	}

}
