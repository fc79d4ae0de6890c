/*
 * Holds a table's id, name and URI. The id has no @Key, so the Google HTTP client's JSON mapping
 * leaves it out and writes only name and URI.
 */
package org.dralaria.docker.domain;

import com.google.api.client.util.Key;

public class Table {

	private int id;
	// Fields sent to the supervisor through JsonHttpContent
	@Key
	private String name;
	@Key
	private String uri;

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

	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

}
