/*
 * Creates, deletes and reverts vSphere snapshots of one virtual machine, and finds snapshots by
 * name in its snapshot tree. Delete and revert first resolve the name through a depth-first tree
 * search, then run the vSphere task and block until it finishes. Creation retries up to three
 * times and then looks the new snapshot up by name. The description set through the fluent setter
 * is kept in instance state and applied to every later creation.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.util.LinkedList;
import java.util.List;

public class SnapshotManager {
	private VirtualMachine vm = null;
	private Logger vLogger = null;

	/**
	 * Null until setSnapDescription is called; only the CREATE task reads it.
	 */
	private String snapDescription = null;

	/**
	 * NONE has no task and makes snapshotTaskDetail fail through its default branch.
	 */
	protected enum TaskType {
		CREATE, DELETE, REVERT, NONE;
	};

	public SnapshotManager(VirtualMachine vm, Logger logger) {
		this.vm = vm;
		this.vLogger = logger;
		this.snapDescription = null;
	}

	/* snapshot taskdetail */
	protected boolean snapshotTaskDetail(TaskType type, String snapName) {
		vLogger.debug("Snapshot : " + snapName + " " + type.toString()
				+ " task started");
		VirtualMachineSnapshot vmsnap = null;
		// DELETE and REVERT need an existing snapshot object, so an unknown name returns false
		// before any task starts.
		if (type != TaskType.CREATE) {

			vmsnap = getSnapshotInTree(snapName);

			if (vmsnap == null) {
				vLogger.debug("Snapshot : " + snapName + " is not found");
				return false;
			}
		}
		try {
			Task task = null;
			switch (type) {
			case CREATE:
				// no memory dump, quiesce the guest file system
				task = vm.createSnapshot_Task(snapName, snapDescription, false,
						true);
				break;
			case DELETE:
				// False keeps the snapshot's children, which get reparented rather than removed.
				task = vmsnap.removeSnapshot_Task(false);
				break;
			case REVERT:
				task = vmsnap.revertToSnapshot_Task(null);
				break;
			default:
				vLogger.debug("Snapshot TaskType is wrong");
				throw new Exception("Snapshot TaskType is wrong.");
			}

			// waitForTask blocks the calling thread until vSphere finishes the task.
			if (task.waitForTask() == Task.SUCCESS) {

				vLogger.debug("Snapshot : " + snapName + " " + type.toString()
						+ " task Succeded");
				return true;
			} else {
				vLogger.debug("Snapshot : " + snapName + " " + type.toString()
						+ " task failed");
				return false;
			}
		} catch (Exception e) {
			vLogger.debug("snapshotTaskDetail : Exception - {}", e);
			vLogger.debug("Snapshot : " + snapName + " " + type.toString()
					+ " task failed");
			return false;
		}
	}

	public VirtualMachineSnapshot createSnapshot(String snapName) {
		// Sleeps 10 seconds after every failed attempt, the third included, so three failures take
		// about 30 seconds before null is returned.
		for (int i = 1; i <= 3; i++) {
			try {
				if (snapshotTaskDetail(TaskType.CREATE, snapName)) {
					vLogger.debug("Snapshot : " + snapName
							+ "creation task success. Attempt count :: " + i);
					/* find the created snapshot in the tree and return it */
					return getSnapshotInTree(snapName);

				}
				vLogger.debug("Snapshot : " + snapName
						+ "creation task failed. Attempt count :: " + i);

				Thread.sleep(10000);

			} catch (InterruptedException err) {
				vLogger.debug("Exception while Snapshot : " + snapName
						+ "creation task failed. Attempt count :: " + i);
				// Restores the interrupt flag and stops retrying, so the method returns null.
				Thread.currentThread().interrupt();
				break;
			}
		}

		return null;
	}

	public boolean deleteSnapshot(String snapName) {
		return snapshotTaskDetail(TaskType.DELETE, snapName);
	}

	public boolean revertToSnapshot(String snapName) {
		return snapshotTaskDetail(TaskType.REVERT, snapName);
	}

	public boolean checkIfSnapshotExistsInSnapTree(String snapName) {
		if (getSnapshotInTree(snapName) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Duplicate names resolve to the first match in depth-first order, roots before later roots;
	 * any exception is logged and yields null.
	 */
	VirtualMachineSnapshot getSnapshotInTree(String snapName) {
		if (snapName == null) {
			return null;
		}
		try {
			VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot()
					.getRootSnapshotList();
			if (snapTree == null) {
				return null;
			}
			ManagedObjectReference mor = findSnapshotInTree(snapTree, snapName);
			if (mor == null) {
				return null;
			} else {
				return new VirtualMachineSnapshot(vm.getServerConnection(),
						mor);
			}
		} catch (Exception e) {
			vLogger.debug("getSnapshotInTree : Exception - {}", e);
		}
		return null;
	}

	/**
	 * Uses a fixed snapshot name, and the delete runs even if creation failed. Either way the
	 * method returns true.
	 */
	public Boolean doStunUnstunCycleForVM() {
		String snapname = "sgstununstun";

		VirtualMachineSnapshot vmsnap = this.createSnapshot(snapname);
		if (vmsnap != null) {
			vLogger.debug("<Stun> Snapshot created successfully");
		}

		if (this.deleteSnapshot(snapname)) {
			vLogger.debug("<Unstun> Snapshot deletion successful");
		} else {
			vLogger.debug("<Unstun> Snapshot deletion failed");
		}
		vLogger.debug("<Stun-Unstun> cycle ended");
		return true;
	}

	public List<String> getAllSnapshotNameList() {
		try {
			VirtualMachineSnapshotInfo snapInfo = vm.getSnapshot();
			if (snapInfo == null) {
				return null;
			}
			VirtualMachineSnapshotTree[] snapTree = snapInfo
					.getRootSnapshotList();
			return getAllSnapshotNameList(snapTree);
		} catch (Exception e) {
			vLogger.debug("getAllSnapshotNameList : Exception - {}", e);
		}
		return null;
	}

	/**
	 * Collects names in pre-order, parent before its children, and keeps duplicates. An exception
	 * returns whatever names were gathered up to that point.
	 */
	private List<String> getAllSnapshotNameList(
			VirtualMachineSnapshotTree[] snapTree) {
		List<String> ret = new LinkedList<String>();
		try {
			for (int i = 0; snapTree != null && i < snapTree.length; i++) {
				ret.add(snapTree[i].getName());
				VirtualMachineSnapshotTree[] childTree = snapTree[i]
						.getChildSnapshotList();
				if (childTree != null) {
					ret.addAll(getAllSnapshotNameList(childTree));
				}
			}
		} catch (Exception e) {
			vLogger.debug("getAllSnapshotNameList. : Exception - {}", e);
		}

		return ret;
	}

	private ManagedObjectReference findSnapshotInTree(
			VirtualMachineSnapshotTree[] snapTree, String snapName) {
		try {
			// Checks each node before descending into its children, and returns the first match
			// found.
			for (int i = 0; i < snapTree.length; i++) {
				VirtualMachineSnapshotTree node = snapTree[i];
				if (snapName.equals(node.getName())) {
					return node.getSnapshot();
				} else {
					VirtualMachineSnapshotTree[] childTree = node
							.getChildSnapshotList();
					if (childTree != null) {
						ManagedObjectReference mor = findSnapshotInTree(
								childTree, snapName);
						if (mor != null) {
							return mor;
						}
					}
				}
			}
		} catch (Exception e) {
			vLogger.debug("findSnapshotInTree : Exception - {}", e);
		}

		return null;
	}

	public SnapshotManager setSnapDescription(String sgSnapDescription) {
		this.snapDescription = sgSnapDescription;
		return this;
	}

}
