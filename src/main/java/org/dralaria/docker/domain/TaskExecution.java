package org.dralaria.docker.domain;

/**
 * One run of a task; its states go to <supervisorURI>/tasks/executions/<id>/<STATE>.
 */
public class TaskExecution {

	private int id;
	private String supervisorURI;
	private Task task;
	private boolean terminated;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSupervisorURI() {
		return supervisorURI;
	}

	public void setSupervisorURI(String supervisorURI) {
		this.supervisorURI = supervisorURI;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public void setTerminated(boolean terminated) {
		this.terminated = terminated;
	}

}
