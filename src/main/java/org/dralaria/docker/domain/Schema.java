package org.dralaria.docker.domain;

/**
 * An output table of a tool; its table id becomes taskExecution<id><name>, e.g.
 * taskExecution7out1.
 */
public class Schema {

	private int id;
	private String name;
	// Table definition for the ODK server, with TABLE_ID in place of the table id
	private String json;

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

	public String getJSON() {
		return json;
	}

	public void setJSON(String json) {
		this.json = json;
	}

}
