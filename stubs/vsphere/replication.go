// Stand-in for VMware vCenter/ESXi: what replication meets on the source and replica VMs beyond
// vmdisks.go. A snapshot holds the VM's disks as they were when it was taken (the simulator shares
// them with the VM), and taking one advances the change ID of each tracked disk of the VM; reverting
// to a snapshot gives the VM back the snapshot's disks; Reload of a VM re-reads its .vmx (the simulator
// has no Reload), keeping the uuid, change ID and capacity of the disks whose files stay.
package main

import (
	"fmt"
	"strconv"
	"strings"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/types"
)

func init() {
	afterHooks["CreateSnapshot_Task"] = append(afterHooks["CreateSnapshot_Task"], func(c *Call) {
		vm := simulator.Map.Get(c.This).(*simulator.VirtualMachine)
		simulator.Map.WithLock(vm, func() {
			if vm.Snapshot == nil || vm.Snapshot.CurrentSnapshot == nil {
				return
			}
			snap := simulator.Map.Get(*vm.Snapshot.CurrentSnapshot).(*simulator.VirtualMachineSnapshot)
			snap.Config.Hardware.Device = copyDisks(vm.Config.Hardware.Device)
			for _, d := range vm.Config.Hardware.Device {
				if b, ok := diskBacking(d); ok && strings.Contains(b.ChangeId, "/") {
					i := strings.LastIndex(b.ChangeId, "/")
					n, _ := strconv.Atoi(b.ChangeId[i+1:])
					b.ChangeId = fmt.Sprintf("%s/%d", b.ChangeId[:i], n+1)
				}
			}
		})
	})
	afterHooks["RevertToSnapshot_Task"] = append(afterHooks["RevertToSnapshot_Task"], func(c *Call) {
		snap, ok := simulator.Map.Get(c.This).(*simulator.VirtualMachineSnapshot)
		if !ok {
			return
		}
		vm := simulator.Map.Get(snap.Vm).(*simulator.VirtualMachine)
		simulator.Map.WithLock(vm, func() {
			vm.Config.Hardware.Device = copyDisks(snap.Config.Hardware.Device)
		})
		vmChanged(vm.Self)
	})
	methodHooks["Reload"] = reloadVM
}

// reloadVM drops the VM's SCSI controllers and disks and gives it those its .vmx names, as RegisterVM does.
func reloadVM(c *Call) (interface{}, types.BaseMethodFault) {
	vm, ok := simulator.Map.Get(c.This).(*simulator.VirtualMachine)
	if !ok {
		return nil, nil
	}
	old := map[string]*types.VirtualDisk{}
	simulator.Map.WithLock(vm, func() {
		var keep []types.BaseVirtualDevice
		for _, d := range vm.Config.Hardware.Device {
			if b, ok := diskBacking(d); ok {
				old[b.FileName] = d.(*types.VirtualDisk)
			} else if _, ok := d.(types.BaseVirtualSCSIController); !ok {
				keep = append(keep, d)
			}
		}
		vm.Config.Hardware.Device = keep
	})
	registerFromVmx(&Call{Req: &types.RegisterVM_Task{Path: vm.Config.Files.VmPathName}})
	simulator.Map.WithLock(vm, func() {
		for _, d := range vm.Config.Hardware.Device {
			if b, ok := diskBacking(d); ok && old[b.FileName] != nil {
				was, wasBacking := old[b.FileName], old[b.FileName].Backing.(*types.VirtualDiskFlatVer2BackingInfo)
				d.(*types.VirtualDisk).CapacityInKB = was.CapacityInKB
				b.Uuid, b.ThinProvisioned = wasBacking.Uuid, wasBacking.ThinProvisioned
				if *vm.Config.ChangeTrackingEnabled {
					b.ChangeId = wasBacking.ChangeId
				}
			}
		}
	})
	return &types.ReloadResponse{}, nil
}

func diskBacking(d types.BaseVirtualDevice) (*types.VirtualDiskFlatVer2BackingInfo, bool) {
	if disk, ok := d.(*types.VirtualDisk); ok {
		b, ok := disk.Backing.(*types.VirtualDiskFlatVer2BackingInfo)
		return b, ok
	}
	return nil, false
}

// copyDisks copies a device list with its disks and their backings, so that changes to one list's
// disks leave the other's alone.
func copyDisks(devices []types.BaseVirtualDevice) []types.BaseVirtualDevice {
	out := make([]types.BaseVirtualDevice, len(devices))
	for i, d := range devices {
		out[i] = d
		if b, ok := diskBacking(d); ok {
			disk, backing := *d.(*types.VirtualDisk), *b
			disk.Backing = &backing
			out[i] = &disk
		}
	}
	return out
}
