/*
 * Runs one task execution inside a container. It reads a TaskExecution from a JSON argument or
 * builds a sample, reports each stage to the supervisor through a GET on a state URL, pulls the
 * input tables as CSV into /tmp/inputs, clones the tool's git repository, runs its command and
 * polls for a success flag file. On success it creates a table for each output schema whose CSV
 * exists, bulk-uploads that CSV, registers the table with the supervisor and copies the outputs
 * directory into a new Cloud Storage bucket. The steps share the static directories, the HTTP
 * factory and BASE_URI, which the first input sets and createTable needs.
 */
package org.dralaria.docker;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.IOUtils;
import com.google.api.client.util.SecurityUtils;
import com.google.api.services.storage.Storage;
import com.google.api.services.storage.StorageScopes;
import com.google.api.services.storage.model.Bucket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.dralaria.docker.domain.Schema;
import org.dralaria.docker.domain.Table;
import org.dralaria.docker.domain.Task;
import org.dralaria.docker.domain.TaskExecution;
import org.dralaria.docker.domain.Tool;
import org.opendatakit.wink.client.WinkClient;

public class Docker {

	private static final String APPLICATION_NAME = "Dralaria-Docker/1.0";

	/**
	 * One client instance serves both the input downloads and the output uploads.
	 */
	private static WinkClient ODK_CLIENT = new WinkClient();
	static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	/**
	 * Requests from this factory carry no credentials; supervisor and table-server calls use it,
	 * while Cloud Storage calls go through authorize.
	 */
	static final HttpRequestFactory REQUEST_FACTORY = HTTP_TRANSPORT.createRequestFactory();
	private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

	/**
	 * Fixed paths shared with the tool: it reads inputs/<table>.csv, writes outputs/<schema>.csv
	 * and creates the success flag to signal completion, and its repository is cloned into
	 * TOOL_DIR.
	 */
	static final File INPUTS_DIR = new File("/tmp/inputs");
	static final File OUTPUTS_DIR = new File("/tmp/outputs");
	static final File TOOL_DIR = new File("/tmp/tool");
	static final File SUCCESS_FLAG = new File("/tmp/success_flag");
	static String BASE_URI = null;

	public static void main(String[] args) throws Exception {
		// Read TaskExecution from arguments
		TaskExecution taskExecution = null;

		if (args.length < 1) {
			// Populate and use dummy for test
			System.out.println("Using sample task execution");
			taskExecution = getSampleTaskExecution();
		} else {
			ObjectMapper mapper = new ObjectMapper();
			// args[0] must hold the whole TaskExecution as one JSON string; any further arguments
			// are ignored.
			taskExecution = mapper.readValue(args[0], TaskExecution.class);
		}

		Task task = taskExecution.getTask();
		Tool tool = task.getTool();

		// Docker launched
		updateTaskExecution(taskExecution, "DOCKER_LAUNCHED");

		// Create required directories
		createDirectory(INPUTS_DIR);
		// Each directory is wiped and recreated, so files from an earlier run never reach the tool
		// or the upload.
		createDirectory(OUTPUTS_DIR);
		createDirectory(TOOL_DIR);
		// A flag left by an earlier run would otherwise be read as instant success by the wait
		// loop.
		deleteFile(SUCCESS_FLAG);

		updateTaskExecution(taskExecution, "DOWNLOADING_INPUTS");

		// Download inputs
		for (Table table : task.getInputs()) {
			// Hack to set the base uri from the first input (bad idea, but it
			// works)
			// It assumes that all the inputs are hosted by the same odk server
			if (BASE_URI == null) {
				BASE_URI = table.getURI().substring(0, table.getURI().indexOf("/tables/") + 7);
			}
			// Each table is written to INPUTS_DIR/<name>.csv.
			downloadInputUsingClient(table);
		}

		// The waitFor on the clone blocks until it finishes, so the tool command sees the files;
		// the clone's exit code is not checked.
		updateTaskExecution(taskExecution, "CLONING_REPOSITORY");

		// Clone tool source code repository (git)
		Runtime.getRuntime().exec(new String[] { "git", "clone", "--", tool.getURI() }, null, TOOL_DIR).waitFor();

		// The command is split on whitespace with no shell parsing, so the sample "Rscript
		// dev/sample.R" becomes two arguments; it runs inside TOOL_DIR, where cloning
		// .../sample-org/dev created the dev folder.
		updateTaskExecution(taskExecution, "EXECUTING_TOOL");

		// Execute tool, discarding its output so that it never blocks on a full pipe
		Process process = new ProcessBuilder(tool.getCommand().trim().split("\\s+")).directory(TOOL_DIR).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

		updateTaskExecution(taskExecution, "WAITING_FOR_TOOL_COMPLETION");

		// Wait for tool execution to finish
		int timeoutCounter = 0;
		// Polls every 100 ms, and the flag is checked before the exit code, so a tool that creates
		// the flag and then fails still counts as successful.
		while (true) {

			// Successful execution
			if (SUCCESS_FLAG.exists()) {
				updateTaskExecution(taskExecution, "TOOL_EXECUTION_SUCCESSFUL");
				break;
			}
			// Tool exited with an error without the success flag
			if (!process.isAlive() && process.exitValue() != 0) {
				// exitValue is read only once isAlive is false, because it throws while the
				// process still runs; a zero exit without the flag keeps the loop polling.
				updateTaskExecution(taskExecution, "TOOL_EXECUTION_FAILED");
				return;
			}
			// 100 sleeps of 100 ms give about ten seconds between supervisor checks, plus the time
			// each check takes.
			if (timeoutCounter == 100) {
				// Check state every 10 seconds

				// Execution failed or canceled explicitly
				if (taskExecutionIsTerminated(taskExecution)) {
					// A terminated execution returns without reporting another state or uploading
					// anything, and the tool process is left running.
					return;
				}

				timeoutCounter = 0;

				// TODO actively terminate whenever the supervisor sets the
				// state to "terminated"
			}

			Thread.sleep(100);
			timeoutCounter++;
		}

		updateTaskExecution(taskExecution, "UPLOADING_OUTPUTS");

		// Upload Outputs
		for (Schema schema : tool.getOutputSchemas()) {
			// Only schemas whose CSV the tool wrote are created and uploaded; the file name must
			// equal the schema name plus .csv.
			File f = new File(OUTPUTS_DIR, schema.getName() + ".csv");
			if (f.exists()) {
				System.out.println("Creating output table: " + schema.getName());

				// createTable returns the table URL, not its data URL, so the next step fetches
				// the table to learn where the rows go.
				String outputURI = createTable(schema, taskExecution);

				System.out.println("Output table URI: " + outputURI);

				System.out.println("Uploading data: " + schema.getName());

				// Hack: look for dataUri and replace it in outputURI
				String dataUri = getDataUri(outputURI);
				// ODKTableIdentifier splits the data URL into server, app, table and schema ETag
				// for the client.
				uploadDataUsingClient(f, schema.getName(), new ODKTableIdentifier(dataUri), taskExecution.getId(), taskExecution.getSupervisorURI());

				System.out.println("Upload finished!");

			} else {
				System.out.println("Output " + schema.getName() + " wasn't found.");
			}
		}

		// The bucket is named "taskexecution" plus the id, e.g. taskexecution1, and every file in
		// OUTPUTS_DIR, the CSVs included, is copied to it; failures there are only printed, so
		// FINISHED is still reported.
		updateTaskExecution(taskExecution, "UPLOADING_BLOBS");

		// Upload Blobs
		// Upload to google storage
		uploadDirectoryToCloudStorage(OUTPUTS_DIR, "taskexecution" + taskExecution.getId());

		updateTaskExecution(taskExecution, "FINISHED");

	}

	/**
	 * Reads the table resource at tableUri as JSON and returns its dataUri field; if that field is
	 * absent, get returns null and the call throws a NullPointerException.
	 */
	private static String getDataUri(String tableUri) throws IOException {
		ObjectMapper mapper = new ObjectMapper();

		// Look for dataUri
		GenericUrl url = new GenericUrl(tableUri);
		HttpRequest request = REQUEST_FACTORY.buildGetRequest(url);
		HttpResponse response = request.execute();
		JsonNode jsonNode = mapper.readTree(response.getContent());
		return jsonNode.get("dataUri").getTextValue();
	}

	/**
	 * A missing file is accepted; only a failed delete of an existing file throws.
	 */
	private static void deleteFile(File file) throws Exception {
		if (file.exists()) {
			if (!file.delete()) {
				throw new Exception("Couldn't delete file " + file.getName() + ".");
			}
		}
	}

	/**
	 * Removes any existing directory recursively and then recreates it empty; mkdir creates no
	 * parents, so /tmp must already exist.
	 */
	private static void createDirectory(File directory) throws IOException {
		if (directory.exists()) {
			FileUtils.deleteDirectory(directory);
		}
		if (!directory.mkdir()) {
			throw new IOException("Couldn't create " + directory.getName() + " directory.");
		}
	}

	/**
	 * Reports a state as a GET to <supervisor>/tasks/executions/<id>/<state>, e.g.
	 * .../supervisor/v1/tasks/executions/1/DOCKER_LAUNCHED for the sample; the body is ignored and
	 * the connection released, and an error status makes execute throw, which ends main.
	 */
	private static void updateTaskExecution(TaskExecution taskExecution, String state) throws IOException {
		System.out.println(state);
		GenericUrl url = new GenericUrl(taskExecution.getSupervisorURI() + "/tasks/executions/" + taskExecution.getId() + "/"
				+ state);
		HttpRequest request = REQUEST_FACTORY.buildGetRequest(url);
		request.execute().disconnect();
	}

	/**
	 * Fetches the execution record from the supervisor and asks the deserialized TaskExecution
	 * whether it is terminated; this is the only way the supervisor can end the wait loop.
	 */
	private static boolean taskExecutionIsTerminated(TaskExecution taskExecution) throws IOException {

		GenericUrl url = new GenericUrl(taskExecution.getSupervisorURI() + "/tasks/executions/" + taskExecution.getId());
		HttpRequest request = REQUEST_FACTORY.buildGetRequest(url);
		HttpResponse response = request.execute();
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(response.getContent(), TaskExecution.class).isTerminated();
	}

	/**
	 * Streams the raw body of the table resource into INPUTS_DIR/<name>.json.
	 */
	private static void downloadInput(Table table) throws IOException {

		GenericUrl url = new GenericUrl(table.getURI());
		HttpRequest request = REQUEST_FACTORY.buildGetRequest(url);
		HttpResponse response = request.execute();
		InputStream s = response.getContent();

		FileOutputStream fs = new FileOutputStream(new File(INPUTS_DIR, table.getName() + ".json"));
		IOUtils.copy(s, fs);
	}

	/**
	 * Splits the input URL into its parts and has the client write the table's rows to
	 * INPUTS_DIR/<name>.csv.
	 */
	private static void downloadInputUsingClient(Table table) throws Exception {
		ODKTableIdentifier identifier = new ODKTableIdentifier(table.getURI());
		String csvFilePath = new File(INPUTS_DIR, table.getName() + ".csv").getPath();
		ODK_CLIENT.writeRowDataToCSV(identifier.getUri(), identifier.getAppId(), identifier.getTableId(), identifier.getSchemaETag(), csvFilePath);
	}

	/**
	 * Creates the output table with a PUT at BASE_URI/<tableId>, where tableId is "taskExecution"
	 * + id + schema name, e.g. taskExecution1output1 for the sample.
	 */
	private static String createTable(Schema schema, TaskExecution taskExecution) throws Exception {
		if (BASE_URI == null) {
			throw new Exception("BASE_URI not set.");
		}
		String tableId = "taskExecution" + taskExecution.getId() + schema.getName();

		GenericUrl url = new GenericUrl(BASE_URI + "/" + tableId);

		// Get the stringified JSON
		String JSON = schema.getJSON();

		// replace tableId
		JSON = JSON.replace("TABLE_ID", tableId);

		// Parse into an Object
		ObjectMapper mapper = new ObjectMapper();
		// Every TABLE_ID placeholder in the schema JSON is already replaced; parsing it into a
		// generic object lets JsonHttpContent serialize it as the request body.
		Object jsonObj = mapper.readValue(JSON, Object.class);

		// Create the content and set resource address
		HttpContent content = new JsonHttpContent(JSON_FACTORY, jsonObj);

		HttpRequest request = REQUEST_FACTORY.buildPutRequest(url, content);

		// Send request
		request.execute();

		// Returns the table URL, from which getDataUri later reads the data location.
		return url.toString();
	}

	/**
	 * Reads dataUri from the table resource, PUTs the whole file, parsed as JSON, at
	 * dataUri/<random UUID>, then registers the output with the supervisor under outputURI.
	 */
	private static void uploadData(File f, String outputName, String outputURI, int taskExecutionId, String supervisorURI) throws JsonParseException,
			JsonMappingException, IOException {

		ObjectMapper mapper = new ObjectMapper();

		// Get dataUri
		GenericUrl url = new GenericUrl(outputURI);
		HttpRequest request = REQUEST_FACTORY.buildGetRequest(url);
		HttpResponse response = request.execute();
		JsonNode jsonNode = mapper.readTree(response.getContent());
		String dataURI = jsonNode.get("dataUri").getTextValue();
		System.out.println("dataURI: " + dataURI);

		// Read the file content
		Object jsonObj = mapper.readValue(f, Object.class);

		// Get uuid
		String uuid = UUID.randomUUID().toString();

		// Generate url
		url = new GenericUrl(dataURI + "/" + uuid);
		JsonHttpContent content = new JsonHttpContent(JSON_FACTORY, jsonObj);
		request = REQUEST_FACTORY.buildPutRequest(url, content);
		request.execute();

		// Add output URI to Task
		// Generate url
		url = new GenericUrl(supervisorURI + "/tables/output" + "?taskExecutionId=" + taskExecutionId);

		// Prepare payload
		Table outputTable = new Table();
		outputTable.setName(outputName);
		outputTable.setURI(outputURI);
		content = new JsonHttpContent(JSON_FACTORY, outputTable);

		// Send request
		request = REQUEST_FACTORY.buildPostRequest(url, content);
		request.execute();

	}
	
	/**
	 * Bulk-uploads the CSV rows through the client, then POSTs a Table with the output name and
	 * its data URL to <supervisor>/tables/output?taskExecutionId=<id>, e.g. ...?taskExecutionId=1.
	 */
	private static void uploadDataUsingClient(File f, String outputName, ODKTableIdentifier identifier, int taskExecutionId, String supervisorURI) throws Exception {
		
		// Upload to ODK Aggregate server
		ODK_CLIENT.createRowsUsingCSVBulkUpload(identifier.getUri(), identifier.getAppId(), identifier.getTableId(), identifier.getSchemaETag(), f.getPath(), 1000);
		
		// Add output URI to Task
		// Generate url
		GenericUrl url = new GenericUrl(supervisorURI + "/tables/output" + "?taskExecutionId=" + taskExecutionId);

		// Prepare payload
		Table outputTable = new Table();
		outputTable.setName(outputName);
		outputTable.setURI(identifier.getDataUri());
		JsonHttpContent content = new JsonHttpContent(JSON_FACTORY, outputTable);

		// Send request
		HttpRequest request = REQUEST_FACTORY.buildPostRequest(url, content);
		request.execute();

	}

	/**
	 * Builds a service-account credential limited to the full-control storage scope, using a
	 * PKCS#12 key loaded from the classpath; the storage.tokenServerUrl system property can
	 * override the token server.
	 */
	private static Credential authorize() throws GeneralSecurityException, IOException, URISyntaxException {
		Set<String> scopes = new HashSet<String>();
		scopes.add(StorageScopes.DEVSTORAGE_FULL_CONTROL);

		PrivateKey privateKey = SecurityUtils.loadPrivateKeyFromKeyStore(SecurityUtils.getPkcs12KeyStore(),
				Docker.class.getResourceAsStream("resources/Dralaria-26a1c39d1943.p12"), "notasecret", "privatekey", "notasecret");

		return new GoogleCredential.Builder().setTransport(HTTP_TRANSPORT).setJsonFactory(JSON_FACTORY)
				.setServiceAccountId("YOUR_SERVICE_ACCOUNT_ID@developer.gserviceaccount.com")
				.setTokenServerEncodedUrl(System.getProperty("storage.tokenServerUrl", GoogleOAuthConstants.TOKEN_SERVER_URL))
				.setServiceAccountScopes(scopes).setServiceAccountPrivateKey(privateKey).build();
	}

	/**
	 * Creates the bucket before any upload, so if the bucket insert fails nothing is uploaded; all
	 * errors are caught and printed instead of thrown.
	 */
	private static void uploadDirectoryToCloudStorage(File directory, String bucketName) {
		try {

			Credential credential = authorize();

			// The storage.rootUrl system property can redirect the API root.
			Storage storageClient = new Storage.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential).setApplicationName(APPLICATION_NAME)
					.setRootUrl(System.getProperty("storage.rootUrl", Storage.DEFAULT_ROOT_URL))
					.build();

			storageClient.buckets().insert("YOUR_PROJECT_ID", new Bucket().setName(bucketName).setLocation("US")).execute();

			if (directory.isDirectory()) {
				// Each entry becomes an object named after its file.
				for (File f : directory.listFiles()) {

					FileInputStream fs = new FileInputStream(f);
					InputStreamContent mediaContent = new InputStreamContent("application/octet-stream", fs);
					mediaContent.setLength(f.length());

					Storage.Objects.Insert insertObject = storageClient.objects().insert(bucketName, null, mediaContent);
					insertObject.setName(f.getName());
					// Because the file is relatively small, use direct upload
					// instead of resumable (default). In order to use direct
					// upload, the file must be set to
					// no larger than 2 MB and call setDirectUploadEnabled
					if (mediaContent.getLength() > 0 && mediaContent.getLength() <= 2 * 1000 * 1000) {
						insertObject.getMediaHttpUploader().setDirectUploadEnabled(true);

					}
					insertObject.execute();
				}
			} else {
				throw new IOException("Path is not a directory.");
			}

		} catch (IOException e) {
			System.err.println(e.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Fixture used when main gets no argument: one input table, a tool cloned from a sample
	 * repository and run with Rscript, and one output schema, output1, whose JSON carries TABLE_ID
	 * placeholders.
	 */
	private static TaskExecution getSampleTaskExecution() {
		TaskExecution taskExecution = new TaskExecution();
		taskExecution.setId(1);
		taskExecution.setSupervisorURI("https://supervisor.example/_ah/api/supervisor/v1");
		Task task = new Task();
		task.setId(1);
		task.setName("task1");
		Tool tool = new Tool();
		tool.setId(1);
		tool.setName("R sample");
		tool.setDescription("R sample script");
		tool.setImage("rjava");
		tool.setURI("https://git.example/sample-org/dev");
		tool.setVersion("0.1");
		tool.setCommand("Rscript dev/sample.R");
		task.setTool(tool);

		Table inputTable = new Table();
		inputTable.setId(1);
		inputTable.setName("data10");
		inputTable.setURI("http://203.0.113.10:80/odktables/sample-app/tables/data10/ref/uuid:b12ea17d-2e90-4ee1-bcb8-9985b921fce9/rows");
		List<Table> inputTables = new ArrayList<Table>();
		inputTables.add(inputTable);
		task.setInputs(inputTables);

		Schema outputSchema = new Schema();
		outputSchema.setId(1);
		outputSchema.setName("output1");
		outputSchema
				.setJSON("{\"tableId\":\"TABLE_ID\", \"columns\":[{\"tableId\":\"TABLE_ID\", \"elementKey\":\"property\", \"elementName\":\"property\", \"elementType\":\"string\", \"isUnitOfRetention\":1},{\"tableId\":\"TABLE_ID\", \"elementKey\":\"pre_hours\", \"elementName\":\"pre_hours\", \"elementType\":\"number\", \"isUnitOfRetention\":1},{\"tableId\":\"TABLE_ID\", \"elementKey\":\"pre_avgevents\", \"elementName\":\"pre_avgevents\", \"elementType\":\"number\", \"isUnitOfRetention\":1},{\"tableId\":\"TABLE_ID\", \"elementKey\":\"followup_hours\", \"elementName\":\"followup_hours\", \"elementType\":\"number\", \"isUnitOfRetention\":1},{\"tableId\":\"TABLE_ID\", \"elementKey\":\"followup_avgevents\", \"elementName\":\"followup_avgevents\", \"elementType\":\"number\", \"isUnitOfRetention\":1},{\"tableId\":\"TABLE_ID\", \"elementKey\":\"group\", \"elementName\":\"group\", \"elementType\":\"string\", \"isUnitOfRetention\":1}]}");
		List<Schema> outputSchemas = new ArrayList<Schema>();
		outputSchemas.add(outputSchema);
		tool.setOutputSchemas(outputSchemas);

		taskExecution.setTask(task);
		return taskExecution;
	}

}
