// Stand-in for VMware vCenter/ESXi: what replication meets on the source and replica VMs beyond
// the other files. A snapshot holds the VM's disks as they were when it was taken (the simulator shares
// them with the VM), and taking one advances the change ID of each tracked disk of the VM; reverting
// to a snapshot gives the VM back the snapshot's disks; Reload of a VM re-reads its .vmx (the simulator
// has no Reload); a VM registered or reloaded lists its devices in key order, as ESX does.
package main

import (
	"fmt"
	"sort"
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
			_ = writeVmx(vm)
		})
	})
	methodHooks["Reload"] = reloadVM
	afterHooks["RegisterVM_Task"] = append(afterHooks["RegisterVM_Task"], func(c *Call) {
		for _, e := range simulator.Map.All("VirtualMachine") {
			if vm := e.(*simulator.VirtualMachine); vm.Config.Files.VmPathName == c.Req.(*types.RegisterVM_Task).Path {
				simulator.Map.WithLock(vm, func() { sortDevices(vm) })
			}
		}
	})
}

// reloadVM gives the VM the disks its .vmx names; those whose files it had keep their backing and capacity.
func reloadVM(c *Call) (interface{}, types.BaseMethodFault) {
	vm, ok := simulator.Map.Get(c.This).(*simulator.VirtualMachine)
	if !ok {
		return nil, nil
	}
	simulator.Map.WithLock(vm, func() {
		old := map[string]*types.VirtualDisk{}
		var keep []types.BaseVirtualDevice
		for _, d := range vm.Config.Hardware.Device {
			if b, ok := diskBacking(d); ok {
				old[b.FileName] = d.(*types.VirtualDisk)
			} else {
				keep = append(keep, d)
			}
		}
		vm.Config.Hardware.Device = keep
		applyVmx(vm)
		for _, d := range vm.Config.Hardware.Device {
			if b, ok := diskBacking(d); ok && old[b.FileName] != nil {
				d.(*types.VirtualDisk).Backing, d.(*types.VirtualDisk).CapacityInKB = old[b.FileName].Backing, old[b.FileName].CapacityInKB
			}
		}
		setChangeIds(vm)
		sortDevices(vm)
	})
	return &types.ReloadResponse{}, nil
}

// sortDevices lists the VM's devices in key order, as ESX does, whatever order its .vmx names the disks in.
func sortDevices(vm *simulator.VirtualMachine) {
	d := vm.Config.Hardware.Device
	sort.SliceStable(d, func(i, j int) bool { return d[i].GetVirtualDevice().Key < d[j].GetVirtualDevice().Key })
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
