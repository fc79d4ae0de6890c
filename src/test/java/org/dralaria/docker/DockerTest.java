package org.dralaria.docker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.dralaria.stubs.OdkTablesServer;
import org.dralaria.stubs.StandIns;
import org.dralaria.stubs.Supervisor;
import org.junit.BeforeClass;
import org.junit.Test;

public class DockerTest {

	// One stand-in address for the whole JVM: Docker sets BASE_URI once
	static String base;
	static File repo, storage;
	/**
	 * Each table gets a random schemaETag when built. input() puts it in the rows URI, and the
	 * stub answers 404 to any other tag.
	 */
	static OdkTablesServer.Table in1 = new OdkTablesServer.Table(), in2 = new OdkTablesServer.Table();

	@BeforeClass
	public static void setUp() throws Exception {
		storage = Files.createTempDirectory("storage").toFile();
		// Port 0 lets the system choose a free port. base is read back from the bound address, so
		// every URL in the test matches it.
		base = "http://127.0.0.1:" + StandIns.start(0, storage).getAddress().getPort();
		System.setProperty("storage.tokenServerUrl", base + "/token");
		System.setProperty("storage.rootUrl", base + "/");
		in1.columns.addAll(Arrays.asList("name", "age"));
		// The comma and quotes in the name force the CSV trip through Docker to quote and escape
		// correctly, or out1's rows would not equal in1's.
		in1.rows.add(Map.of("name", "Ann, \"A\"", "age", "31"));
		// Sharing in1's columns lets run.sh append in2's CSV, minus its header line, under in1's
		// header.
		in2.columns.addAll(in1.columns);
		in2.rows.add(Map.of("name", "Bob", "age", "42"));
		OdkTablesServer.TABLES.put("/odktables/test-app/tables/in1", in1);
		OdkTablesServer.TABLES.put("/odktables/test-app/tables/in2", in2);

		// A throwaway service-account key on the test classpath
		File key = new File(DockerTest.class.getResource("").toURI().resolve("resources/Dralaria-26a1c39d1943.p12"));
		// Deleting first gives keytool a fresh keystore, since it rejects an alias that already
		// exists. mkdirs creates a missing resources folder.
		key.delete();
		key.getParentFile().mkdirs();
		// repo is still null here, so keytool runs in the JVM's working directory; the key path is
		// absolute, so this does not matter.
		run("keytool", "-genkeypair", "-keyalg", "RSA", "-storetype", "PKCS12", "-alias", "privatekey", "-storepass", "notasecret",
				"-dname", "CN=test", "-keystore", key.getPath());

		// The tool: a git repository whose script prints more than a pipe holds and joins both inputs into output schema out1
		repo = Files.createTempDirectory("tool").toFile();
		// The 200000 zero bytes are more than a pipe buffer holds, so a run that waits for the
		// process before draining its output would hang until the timeout. empty.txt makes one
		// output zero length.
		Files.writeString(new File(repo, "run.sh").toPath(), "head -c 200000 /dev/zero\ncat /tmp/inputs/in1.csv > /tmp/outputs/out1.csv\n"
				+ "tail -n +2 /tmp/inputs/in2.csv >> /tmp/outputs/out1.csv\n: > /tmp/outputs/empty.txt\ntouch /tmp/success_flag\n");
		run("git", "init", "-q");
		run("git", "add", ".");
		run("git", "-c", "user.name=test", "-c", "user.email=test@localhost", "commit", "-qm", "tool");
	}

	static void run(String... command) throws Exception {
		// A nonzero exit code fails setUp.
		assertEquals(0, new ProcessBuilder(command).directory(repo).inheritIO().start().waitFor());
	}

	/**
	 * The command is inserted without escaping, so it must contain no quotes or backslashes.
	 */
	static String execution(int id, String command) {
		return "{\"id\":" + id + ",\"supervisorURI\":\"" + base + "/supervisor\",\"task\":{\"id\":1,\"name\":\"task\",\"inputs\":["
				+ input("in1", in1) + "," + input("in2", in2) + "],\"tool\":{\"uri\":\"" + repo + "\",\"command\":\"" + command
				+ "\",\"outputSchemas\":[" + schema("out1") + "," + schema("out2") + "]}}}";
	}

	static String input(String name, OdkTablesServer.Table table) {
		return "{\"name\":\"" + name + "\",\"uri\":\"" + base + "/odktables/test-app/tables/" + name + "/ref/" + table.schemaETag + "/rows\"}";
	}

	static String schema(String name) {
		// The table definition travels as an escaped JSON string, with TABLE_ID left for Docker to
		// replace. For execution 7, schema out1 is later found as table taskExecution7out1.
		return "{\"name\":\"" + name + "\",\"json\":\"{\\\"tableId\\\":\\\"TABLE_ID\\\",\\\"columns\\\":[{\\\"elementKey\\\":\\\"name\\\"},"
				+ "{\\\"elementKey\\\":\\\"age\\\"}]}\"}";
	}

	@Test(timeout = 60000)
	public void runsToolAndUploadsItsOutputTable() throws Exception {
		// The script is reached through a folder named after the repository.
		Docker.main(new String[] { execution(7, "sh " + repo.getName() + "/run.sh") });

		assertEquals(Arrays.asList("DOCKER_LAUNCHED", "DOWNLOADING_INPUTS", "CLONING_REPOSITORY", "EXECUTING_TOOL", "WAITING_FOR_TOOL_COMPLETION",
				"TOOL_EXECUTION_SUCCESSFUL", "UPLOADING_OUTPUTS", "UPLOADING_BLOBS", "FINISHED"), Supervisor.STATES.get("7"));
		OdkTablesServer.Table out = OdkTablesServer.TABLES.get("/odktables/test-app/tables/taskExecution7out1");
		assertEquals(Arrays.asList(in1.rows.get(0), in2.rows.get(0)), out.rows);
		// run.sh writes no out2.csv, so no table is created for schema out2.
		assertFalse(OdkTablesServer.TABLES.containsKey("/odktables/test-app/tables/taskExecution7out2"));
		assertEquals("[{\"name\":\"out1\",\"uri\":\"" + base + "/odktables/test-app/tables/taskExecution7out1/ref/" + out.schemaETag + "/rows\"}]",
				Supervisor.OUTPUTS.get("7").toString());
		// Every file left in Docker.OUTPUTS_DIR must match, byte for byte, its object in the
		// bucket folder taskexecution7.
		for (File output : Docker.OUTPUTS_DIR.listFiles()) {
			assertArrayEquals(Files.readAllBytes(output.toPath()), Files.readAllBytes(new File(storage, "taskexecution7/" + output.getName()).toPath()));
		}
		// The two objects are out1.csv and empty.txt.
		assertEquals(2, new File(storage, "taskexecution7").list().length);
	}

	@Test(timeout = 60000)
	public void failedToolStopsTheRun() throws Exception {
		// false exits with status 1, so the states must end at TOOL_EXECUTION_FAILED.
		Docker.main(new String[] { execution(9, "false") });

		assertEquals(Arrays.asList("DOCKER_LAUNCHED", "DOWNLOADING_INPUTS", "CLONING_REPOSITORY", "EXECUTING_TOOL", "WAITING_FOR_TOOL_COMPLETION",
				"TOOL_EXECUTION_FAILED"), Supervisor.STATES.get("9"));
	}

	@Test
	public void terminatedRunStopsWaiting() throws Exception {
		// Marking execution 8 terminated before the run makes TERMINATED its first recorded state
		// and makes the stub answer terminated true. The run is expected to stop after
		// WAITING_FOR_TOOL_COMPLETION.
		new URL(base + "/supervisor/tasks/executions/8/TERMINATED").openStream().close();

		Docker.main(new String[] { execution(8, "true") });

		assertEquals(Arrays.asList("TERMINATED", "DOCKER_LAUNCHED", "DOWNLOADING_INPUTS", "CLONING_REPOSITORY", "EXECUTING_TOOL",
				"WAITING_FOR_TOOL_COMPLETION"), Supervisor.STATES.get("8"));
	}

	@Test
	public void splitsDataUri() throws Exception {
		ODKTableIdentifier identifier = new ODKTableIdentifier("http://127.0.0.1:8080/odktables/sample-app/tables/data10/ref/uuid:b12e/rows");

		// The URI stops at the port; the app id is the two path segments before /tables/, and the
		// schemaETag is the segment between /ref/ and /rows.
		assertEquals("http://127.0.0.1:8080", identifier.getUri());
		assertEquals("odktables/sample-app", identifier.getAppId());
		assertEquals("data10", identifier.getTableId());
		assertEquals("uuid:b12e", identifier.getSchemaETag());

		// No port, and a secure scheme
		assertEquals("odktables/app", new ODKTableIdentifier("http://127.0.0.1/odktables/app/tables/t/ref/e/rows").getAppId());
		// With https, the scheme and port 8443 stay in the URI.
		identifier = new ODKTableIdentifier("https://127.0.0.1:8443/odktables/app/tables/t/ref/e/rows");
		assertEquals("https://127.0.0.1:8443", identifier.getUri());
		assertEquals("odktables/app", identifier.getAppId());
	}

}
