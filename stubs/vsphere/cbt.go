// Stand-in for VMware vCenter/ESXi: changed block tracking. QueryChangedDiskAreas answers for the disk
// with the device key in the snapshot's (or VM's) devices, from the start offset to the disk's end;
// an unknown key is a FileFault. Disks get a changeId while the VM's change tracking is on, as on ESX.
// With -cbt-piece N it answers at most N bytes a call, as ESX does for large disks, and only the first
// N bytes of each disk have changed, so the later answers have no changed areas.
package main

import (
	"crypto/sha1"
	"flag"
	"fmt"

	"github.com/vmware/govmomi/object"
	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/types"
)

var cbtPiece = flag.Int64("cbt-piece", 0, "bytes QueryChangedDiskAreas answers at most a call; only a disk's first piece has changed (0: no limit)")

func init() {
	methodHooks["QueryChangedDiskAreas"] = queryChangedDiskAreas
	afterHooks["ReconfigVM_Task"] = append(afterHooks["ReconfigVM_Task"], func(c *Call) {
		if vm, ok := simulator.Map.Get(c.This).(*simulator.VirtualMachine); ok {
			simulator.Map.WithLock(vm, func() { setChangeIds(vm) })
		}
	})
}

// setChangeIds gives the VM's disks a changeId when change tracking is on, none when off.
func setChangeIds(vm *simulator.VirtualMachine) {
	on := vm.Config.ChangeTrackingEnabled != nil && *vm.Config.ChangeTrackingEnabled
	for _, d := range object.VirtualDeviceList(vm.Config.Hardware.Device).SelectByType((*types.VirtualDisk)(nil)) {
		if b, ok := d.(*types.VirtualDisk).Backing.(*types.VirtualDiskFlatVer2BackingInfo); ok {
			if !on {
				b.ChangeId = ""
			} else if b.ChangeId == "" {
				b.ChangeId = vmxUUID(fmt.Sprintf("52%x", sha1.Sum([]byte(b.FileName)))[:32]) + "/1"
			}
		}
	}
}

func queryChangedDiskAreas(c *Call) (interface{}, types.BaseMethodFault) {
	req := c.Req.(*types.QueryChangedDiskAreas)
	var devices []types.BaseVirtualDevice
	if req.Snapshot != nil {
		snap, ok := simulator.Map.Get(*req.Snapshot).(*simulator.VirtualMachineSnapshot)
		if !ok {
			return nil, &types.ManagedObjectNotFound{Obj: *req.Snapshot}
		}
		devices = snap.Config.Hardware.Device
	} else if vm, ok := simulator.Map.Get(req.This).(*simulator.VirtualMachine); ok {
		devices = vm.Config.Hardware.Device
	}
	disk, ok := object.VirtualDeviceList(devices).FindByKey(req.DeviceKey).(*types.VirtualDisk)
	if !ok {
		return nil, &types.FileFault{File: fmt.Sprintf("device key %d", req.DeviceKey)}
	}
	size := disk.CapacityInBytes
	if size == 0 {
		size = disk.CapacityInKB * 1024
	}
	info := types.DiskChangeInfo{StartOffset: req.StartOffset}
	if size > req.StartOffset {
		info.Length = size - req.StartOffset
		if *cbtPiece > 0 && info.Length > *cbtPiece {
			info.Length = *cbtPiece
		}
		if *cbtPiece == 0 || req.StartOffset < *cbtPiece {
			info.ChangedArea = []types.DiskChangeExtent{{Start: req.StartOffset, Length: info.Length}}
		}
	}
	return &types.QueryChangedDiskAreasResponse{Returnval: info}, nil
}
