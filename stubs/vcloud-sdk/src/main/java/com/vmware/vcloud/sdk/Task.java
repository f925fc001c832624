/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.TaskType;

import java.util.concurrent.TimeoutException;

import standin.vcloud.Server;

public class Task {
	private final VcloudClient client;
	private final TaskType taskType;

	public Task(VcloudClient client, TaskType taskType) {
		this.client = client;
		this.taskType = taskType;
	}

	/** The stand-in makes each change before it hands out the task, so the task has ended: success, or the error it met. */
	public void waitForTask(long timeOut) throws TimeoutException, VCloudException {
		// Ignores timeOut; the SDK throws once it passes.
		Server.of(client);
		if (!"success".equals(Server.get(taskType, "status")))
			throw new VCloudException("Task " + taskType.getId() + " failed: " + taskType.getDescription());
	}
}
