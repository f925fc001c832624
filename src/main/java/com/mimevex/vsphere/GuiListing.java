/*
 * Builds a flat, depth-first list of inventory records for the vSphere tree under the connection's
 * root folder. vSphereListing starts the walk and passes each child to a builder for its kind. The
 * datacenter and folder builders call each other, clusters and compute resources expand into
 * hosts, and hosts expand into their VMs. Every builder appends to one shared list and gives its
 * children a level one deeper, so list order plus hierarchicalLevel encode the tree. A remote
 * failure is logged and ends that branch early, but records already added stay in the list.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class GuiListing {

    ServiceInstance connection = null;
    private Logger vLogger = null;

    public GuiListing(ServiceInstance connection, Logger vLogger) {
        this.connection = connection;
        this.vLogger = vLogger;
    }

    /**
     * Returns the records in visit order. If reading the root folder throws a RemoteException, it
     * returns whatever was collected so far, possibly an empty list, but never null.
     */
    public ArrayList<_Inventory> vSphereListing() {
        ArrayList<_Inventory> inventory_list = new ArrayList<_Inventory>();
        try {
            Folder rootFolder = connection.getRootFolder();
            // On a vCenter, an extra type-1 record for the root folder is added at level 1. That
            // is the same level as the top-level datacenters and folders, so by level number it is
            // their sibling rather than their parent.
            if (SphereUtils.isVcenter(connection)) {
                _Inventory inventory_xml = getNewInventoryElement(1, "VC", "VirtualCenter", rootFolder.getName(),
                        1);
                inventory_list.add(inventory_xml);
            }
            // Only Datacenter and Folder children of the root are walked; children of any other
            // kind are skipped.
            for (ManagedEntity me : rootFolder.getChildEntity()) {
                if (me instanceof Datacenter) {
                    getDatacenterElement(inventory_list, 1, (Datacenter) me);
                } else if (me instanceof Folder) {
                    getFolderElement(inventory_list, 1, (Folder) me);
                }
            }
            return inventory_list;
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("vSphereListing : Exception - {}", e);
        }
        return inventory_list;
    }

    private void getDatacenterElement(ArrayList<_Inventory> inventory_list, int currentLevel, Datacenter dc) {
        // The datacenter record is added before its children are listed, so it stays in the list
        // even if reading the host folder fails.
        inventory_list.add(getNewInventoryElement(2, "DATACENTER", "Datacenter", dc.getName(),
                currentLevel));
        // Only the local copy is incremented, because ints are passed by value, so the caller's
        // level for later siblings is unchanged.
        currentLevel++;
        try {
            // Only the host folder is walked, so VMs are reached through their hosts. Example: a
            // datacenter at level 1 puts a cluster at 2, the cluster's hosts at 3 and their VMs at
            // 4.
            for (ManagedEntity me : dc.getHostFolder().getChildEntity()) {
                if (me instanceof Folder) {
                    getFolderElement(inventory_list, currentLevel, (Folder) me);
                } else if (me instanceof ClusterComputeResource) {
                    getClusterComputeResourceElement(inventory_list, currentLevel,
                            (ClusterComputeResource) me);
                } else if (me instanceof ComputeResource) {
                    getComputeResourceElement(inventory_list, currentLevel, (ComputeResource) me);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("getDatacenterElement : Exception - {}", e);
        }
    }

    private void getFolderElement(ArrayList<_Inventory> inventory_list, int currentLevel, Folder folder) {
        inventory_list.add(getNewInventoryElement(3, "FOLDER", "Folder", folder.getName(), currentLevel));
        currentLevel++;
        try {
            for (ManagedEntity me : folder.getChildEntity()) {
                // Folders can hold datacenters or more folders, so this method and
                // getDatacenterElement recurse into each other to any depth.
                if (me instanceof Datacenter) {
                    getDatacenterElement(inventory_list, currentLevel, (Datacenter) me);
                } else if (me instanceof Folder) {
                    getFolderElement(inventory_list, currentLevel, (Folder) me);
                } else if (me instanceof ClusterComputeResource) {
                    getClusterComputeResourceElement(inventory_list, currentLevel,
                            (ClusterComputeResource) me);
                } else if (me instanceof ComputeResource) {
                    getComputeResourceElement(inventory_list, currentLevel, (ComputeResource) me);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("getFolderElement : Exception - {}", e);
        }
    }

    private void getClusterComputeResourceElement(ArrayList<_Inventory> inventory_list, int currentLevel,
            ClusterComputeResource ccr) {
        inventory_list.add(getNewInventoryElement(4, "CLUSTER", "Cluster", ccr.getName(), currentLevel));
        currentLevel++;
        for (HostSystem host : ccr.getHosts()) {
            getHostElement(inventory_list, currentLevel, host);
        }
    }

    private void getComputeResourceElement(ArrayList<_Inventory> inventory_list, int currentLevel,
            ComputeResource cr) {
        // A non-cluster compute resource adds no record of its own, so its hosts take the level it
        // was given. A standalone host under a level-1 datacenter lands at level 2.
        for (HostSystem host : cr.getHosts()) {
            getHostElement(inventory_list, currentLevel, host);
        }
    }

    private void getHostElement(ArrayList<_Inventory> inventory_list, int currentLevel, HostSystem host) {
        inventory_list.add(getNewInventoryElement(5, "HOSTSYSTEM", "HostSystem", host.getName(), currentLevel));
        currentLevel++;
        try {
            // If listing VMs fails, the host record stays and only that host's VMs are missing.
            for (VirtualMachine vm : host.getVms()) {
                getVmElement(inventory_list, currentLevel, vm);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            vLogger.debug("getHostElement : Exception - {}", e);
        }
    }

    private void getVmElement(ArrayList<_Inventory> inventory_list, int currentLevel, VirtualMachine vm) {
        String instanceUuid, uuid;
        // A VM whose configuration cannot be read, including one where getConfig yields null, is
        // skipped without adding a record.
        try {
            VirtualMachineConfigInfo vmconfig = vm.getConfig();
            instanceUuid = vmconfig.instanceUuid;
            uuid = vmconfig.uuid;
        } catch (Exception e) {
            return;
        }
        _Inventory inventory_xml = getNewInventoryElement(6, "VIRTUALMACHINE", "VirtualMachine",
                vm.getName(), currentLevel);
        // Only VM records get UUIDs, the managed object reference value and the guest OS id; this
        // class never sets those fields on other records.
        inventory_xml.instanceUuid = instanceUuid;
        inventory_xml.objUuid = uuid;
        inventory_xml.VmMoref = vm.getMOR().val;
        inventory_xml.vmGuestOsId = vm.getConfig().guestId;
        inventory_list.add(inventory_xml);
    }

    private _Inventory getNewInventoryElement(int entityType, String type, String objString, String objName,
            int level) {
        _Inventory inventory_xml = new _Inventory();
        inventory_xml.entityType = entityType;
        inventory_xml.type = type;
        inventory_xml.objString = objString;
        // VmName is set to the object name for every kind of record, not only VMs.
        inventory_xml.VmName = objName;
        inventory_xml.objName = objName;
        inventory_xml.hierarchicalLevel = level;
        return inventory_xml;
    }

    public void printVsphereHierarchy(ArrayList<_Inventory> inventory_list) {
        for (_Inventory inventory : inventory_list) {
            // Output is indented one tab per level above 1, so a level-3 record prints two tabs
            // and then objString:objName.
            int tabs = inventory.hierarchicalLevel - 1;
            for (int j = 0; j < tabs; j++) {
                System.out.print("\t");
            }
            System.out.println(inventory.objString + ":" + inventory.objName);
        }
    }
}
