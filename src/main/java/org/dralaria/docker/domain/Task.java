/*
 * Pairs the tool to run with the tables given to it as inputs. No default list is created, so
 * inputs stays null until setInputs is called.
 */
package org.dralaria.docker.domain;

import java.util.List;

public class Task {

	private int id;
	private String name;
	private Tool tool;
	private List<Table> inputs;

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

	public Tool getTool() {
		return tool;
	}

	public void setTool(Tool tool) {
		this.tool = tool;
	}

	public List<Table> getInputs() {
		return inputs;
	}

	public void setInputs(List<Table> inputs) {
		this.inputs = inputs;
	}

}
