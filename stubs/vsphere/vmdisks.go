// Stand-in for VMware ESX's handling of a VM's devices, as the restore, restoreVMDisk and
// bare-metal-recovery jobs meet it: a registered VM gets each SCSI controller its .vmx has present,
// with or without disks; a device added with unit number -1 gets the next free unit on its
// controller (7 is a SCSI controller's own); and after every reconfiguration the disks get ESX's
// keys and uuids and the .vmx on the datastore names them again.
package main

import (
	"fmt"
	"strings"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

func init() {
	methodHooks["ReconfigVM_Task"] = assignFreeUnits
	afterHooks["RegisterVM_Task"] = append(afterHooks["RegisterVM_Task"], func(c *Call) {
		req := c.Req.(*types.RegisterVM_Task)
		file, _ := dsFile(req.Path)
		vmx := readVmx(file)
		for _, e := range simulator.Map.All("VirtualMachine") {
			if vm := e.(*simulator.VirtualMachine); vm.Config.Files.VmPathName == req.Path {
				simulator.Map.WithLock(vm, func() {
					for bus := int32(0); bus < 4; bus++ {
						if n := fmt.Sprintf("scsi%d", bus); strings.EqualFold(vmx[n+".present"], "TRUE") {
							scsiController(vm, bus, vmx[n+".virtualDev"])
						}
					}
				})
			}
		}
	})
	afterHooks["ReconfigVM_Task"] = append(afterHooks["ReconfigVM_Task"], func(c *Call) {
		if vm, ok := simulator.Map.Get(c.This).(*simulator.VirtualMachine); ok {
			simulator.Map.WithLock(vm, func() {
				fixDisks(vm)
				_ = writeVmx(vm)
			})
		}
	})
}

// assignFreeUnits gives each device added with unit number -1 its unit, then has the simulator reconfigure.
func assignFreeUnits(c *Call) (interface{}, types.BaseMethodFault) {
	vm, ok := simulator.Map.Get(c.This).(*simulator.VirtualMachine)
	if !ok {
		return nil, nil
	}
	used := map[int32]map[int32]bool{}
	mark := func(d *types.VirtualDevice, on bool) {
		if used[d.ControllerKey] == nil {
			used[d.ControllerKey] = map[int32]bool{}
		}
		used[d.ControllerKey][*d.UnitNumber] = on
	}
	for _, d := range vm.Config.Hardware.Device {
		if d.GetVirtualDevice().UnitNumber != nil {
			mark(d.GetVirtualDevice(), true)
		}
	}
	req, changed := c.Req.(*types.ReconfigVM_Task), false
	for _, ch := range req.Spec.DeviceChange {
		s := ch.GetVirtualDeviceConfigSpec()
		d := s.Device.GetVirtualDevice()
		if d.UnitNumber == nil {
			continue
		}
		if s.Operation == types.VirtualDeviceConfigSpecOperationRemove {
			mark(d, false)
		} else if s.Operation == types.VirtualDeviceConfigSpecOperationAdd {
			if *d.UnitNumber < 0 {
				u := int32(0)
				for used[d.ControllerKey][u] || u == 7 {
					u++
				}
				*d.UnitNumber, changed = u, true
			}
			mark(d, true)
		}
	}
	if !changed {
		return nil, nil
	}
	var res soap.HasFault
	simulator.Map.WithLock(vm, func() { res = vm.ReconfigVMTask(c.Ctx, req) })
	return res.(*methods.ReconfigVM_TaskBody).Res, nil
}
