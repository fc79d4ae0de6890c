/*
 * Describes a runnable tool: a container image, a repository URI with a version, the command to
 * run, and the schemas of the tables it may output. In the test the URI is a local git repository.
 * Of the schemas out1 and out2, only out1 gets an uploaded table, because the script writes only
 * out1.csv.
 */
package org.dralaria.docker.domain;

import java.util.List;

public class Tool {

	private int id;
	private String name;
	private String description;
	private String image;
	private String uri;
	private String version;
	/**
	 * Runs as given. The test passes a shell line such as sh <repo folder>/run.sh, or false to
	 * make the tool fail.
	 */
	private String command;
	private List<Schema> outputSchemas;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public List<Schema> getOutputSchemas() {
		return outputSchemas;
	}

	public void setOutputSchemas(List<Schema> outputSchemas) {
		this.outputSchemas = outputSchemas;
	}

}
