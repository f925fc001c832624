// Stand-in for VMware vCenter/ESXi: RegisterVM_Task as ESX does it, from the .vmx alone. The simulator
// also wants <name>.nvram and vmware.log beside the .vmx, and ignores its content; here the registered
// VM takes guest OS, memory, CPUs, uuids, SCSI controllers and the disks the .vmx names (with ESX's keys).
package main

import (
	"bufio"
	"os"
	"path"
	"regexp"
	"strconv"
	"strings"
	"sync"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/types"
)

var registered sync.Map // VMs that took their .vmx

func init() {
	methodHooks["RegisterVM_Task"] = func(c *Call) (interface{}, types.BaseMethodFault) {
		req := c.Req.(*types.RegisterVM_Task)
		if file, err := dsFile(req.Path); err == nil && fileExists(file) {
			name := req.Name
			if name == "" {
				name = path.Base(path.Dir(file))
			}
			for _, f := range []string{name + ".nvram", "vmware.log"} {
				if g, err := os.OpenFile(path.Join(path.Dir(file), f), os.O_CREATE, 0600); err == nil {
					g.Close()
				}
			}
		}
		return nil, nil // the simulator registers it
	}
	afterHooks["RegisterVM_Task"] = append(afterHooks["RegisterVM_Task"], func(c *Call) {
		req := c.Req.(*types.RegisterVM_Task)
		for _, e := range simulator.Map.All("VirtualMachine") {
			if vm := e.(*simulator.VirtualMachine); vm.Config.Files.VmPathName == req.Path {
				if _, done := registered.LoadOrStore(vm.Self, true); done {
					continue
				}
				simulator.Map.WithLock(vm, func() { applyVmx(vm) })
			}
		}
	})
}

func fileExists(file string) bool {
	_, err := os.Stat(file)
	return err == nil
}

// readVmx reads a .vmx's key = "value" lines.
func readVmx(file string) map[string]string {
	vmx := map[string]string{}
	f, err := os.Open(file)
	if err != nil {
		return vmx
	}
	defer f.Close()
	s := bufio.NewScanner(f)
	for s.Scan() {
		if k, v, ok := strings.Cut(s.Text(), "="); ok {
			vmx[strings.TrimSpace(k)] = strings.Trim(strings.TrimSpace(v), "\"")
		}
	}
	return vmx
}

// fromVmxUUID reads "56 4d 8a 3e 79 40 b9 b2-cf 7b 19 93 0d f6 de 2d" as a uuid.
func fromVmxUUID(v string) string {
	h := strings.NewReplacer(" ", "", "-", "").Replace(v)
	if len(h) != 32 {
		return ""
	}
	return h[:8] + "-" + h[8:12] + "-" + h[12:16] + "-" + h[16:20] + "-" + h[20:]
}

var vmxDisk = regexp.MustCompile(`^(scsi|ide)(\d+):(\d+)\.fileName$`)

func applyVmx(vm *simulator.VirtualMachine) {
	file, _ := dsFile(vm.Config.Files.VmPathName)
	vmx := readVmx(file)
	c := vm.Config
	if g := vmx["guestOS"]; g != "" {
		c.GuestId = strings.ReplaceAll(g, "-", "_") + "Guest"
		c.GuestFullName, vm.Summary.Config.GuestId, vm.Summary.Config.GuestFullName = c.GuestId, c.GuestId, c.GuestId
	}
	if n, err := strconv.Atoi(vmx["memsize"]); err == nil {
		c.Hardware.MemoryMB = int32(n)
	}
	if n, err := strconv.Atoi(vmx["numvcpus"]); err == nil {
		c.Hardware.NumCPU = int32(n)
	}
	if v := vmx["virtualHW.version"]; v != "" {
		c.Version = "vmx-" + v
	}
	if u := fromVmxUUID(vmx["vc.uuid"]); u != "" {
		c.InstanceUuid, vm.Summary.Config.InstanceUuid = u, u
	}
	if u := fromVmxUUID(vmx["uuid.bios"]); u != "" {
		c.Uuid, vm.Summary.Config.Uuid = u, u
	}
	dir := c.Files.VmPathName[:strings.LastIndexAny(c.Files.VmPathName, "/]")+1] // "[DS] dir/" or "[DS]"
	if strings.HasSuffix(dir, "]") {
		dir += " "
	}
	for key, name := range vmx {
		m := vmxDisk.FindStringSubmatch(key)
		if m == nil || !strings.HasSuffix(name, ".vmdk") || strings.HasPrefix(vmx[m[1]+m[2]+":"+m[3]+".deviceType"], "cdrom") {
			continue
		}
		bus, _ := strconv.Atoi(m[2])
		unit, _ := strconv.Atoi(m[3])
		ctlKey := int32(200 + bus)
		if m[1] == "scsi" {
			ctlKey = scsiController(vm, int32(bus), vmx[m[1]+m[2]+".virtualDev"])
		}
		if !strings.HasPrefix(name, "[") {
			name = dir + name
		}
		u := int32(unit)
		disk := &types.VirtualDisk{VirtualDevice: types.VirtualDevice{ControllerKey: ctlKey, UnitNumber: &u,
			Backing: &types.VirtualDiskFlatVer2BackingInfo{DiskMode: "persistent",
				VirtualDeviceFileBackingInfo: types.VirtualDeviceFileBackingInfo{FileName: name}}}}
		disk.Key = 3000 + 2*int32(bus) + u
		c.Hardware.Device = append(c.Hardware.Device, disk)
	}
	fixDisks(vm)
}

// scsiController finds the VM's SCSI controller on bus, or adds one of the .vmx's kind.
func scsiController(vm *simulator.VirtualMachine, bus int32, kind string) int32 {
	for _, d := range vm.Config.Hardware.Device {
		if s, ok := d.(types.BaseVirtualSCSIController); ok && s.GetVirtualSCSIController().BusNumber == bus {
			return d.GetVirtualDevice().Key
		}
	}
	ctl := types.VirtualSCSIController{SharedBus: types.VirtualSCSISharingNoSharing, ScsiCtlrUnitNumber: 7,
		VirtualController: types.VirtualController{BusNumber: bus, VirtualDevice: types.VirtualDevice{Key: 1000 + bus, ControllerKey: 100}}}
	var dev types.BaseVirtualDevice = &types.VirtualLsiLogicController{VirtualSCSIController: ctl}
	switch kind {
	case "pvscsi":
		dev = &types.ParaVirtualSCSIController{VirtualSCSIController: ctl}
	case "lsisas1068":
		dev = &types.VirtualLsiLogicSASController{VirtualSCSIController: ctl}
	case "buslogic":
		dev = &types.VirtualBusLogicController{VirtualSCSIController: ctl}
	}
	vm.Config.Hardware.Device = append(vm.Config.Hardware.Device, dev)
	return ctl.Key
}
