// Stand-in for VMware vCenter/ESXi: makes the simulator's inventory look like ESX's where the jobs
// read it. Each host gets its own registered datastore browser; each VM's disks get ESX's device keys
// (2000 + 16*bus + unit on SCSI), a uuid and changeTrackingEnabled false, and its .vmx on the
// datastore names them, as ESX's does.
package main

import (
	"crypto/sha1"
	"fmt"
	"os"
	"path"
	"sort"
	"strings"

	"github.com/vmware/govmomi/object"
	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/types"
)

// esxFixups runs after model.Create() and the setupHooks.
func esxFixups() {
	for _, e := range simulator.Map.All("HostSystem") {
		h := e.(*simulator.HostSystem)
		b := &simulator.HostDatastoreBrowser{}
		b.Datastore = h.Datastore
		h.DatastoreBrowser = simulator.Map.Put(b).Reference()
	}
	for _, e := range simulator.Map.All("VirtualMachine") {
		vm := e.(*simulator.VirtualMachine)
		vm.Config.ChangeTrackingEnabled = types.NewBool(false)
		fixDisks(vm)
		if err := writeVmx(vm); err != nil {
			fmt.Fprintln(os.Stderr, err)
		}
	}
}

// dsFile gives the local file of a datastore path "[DS] dir/file".
func dsFile(dsPath string) (string, error) {
	var p object.DatastorePath
	if !p.FromString(dsPath) {
		return "", fmt.Errorf("not a datastore path: %s", dsPath)
	}
	for _, e := range simulator.Map.All("Datastore") {
		if ds := e.(*simulator.Datastore); ds.Name == p.Datastore {
			return path.Join(ds.Info.GetDatastoreInfo().Url, p.Path), nil
		}
	}
	return "", fmt.Errorf("no datastore %s", p.Datastore)
}

// esxUUID makes a stable ESX-looking disk uuid from a name.
func esxUUID(name string) string {
	h := fmt.Sprintf("%x", sha1.Sum([]byte(name)))
	return "6000C29" + h[:1] + "-" + h[1:5] + "-" + h[5:9] + "-" + h[9:13] + "-" + h[13:25]
}

// fixDisks gives SCSI disks ESX's keys, and every flat disk a uuid.
func fixDisks(vm *simulator.VirtualMachine) {
	devices := object.VirtualDeviceList(vm.Config.Hardware.Device)
	for _, d := range devices.SelectByType((*types.VirtualDisk)(nil)) {
		disk := d.(*types.VirtualDisk)
		if c, ok := devices.FindByKey(disk.ControllerKey).(types.BaseVirtualSCSIController); ok && disk.UnitNumber != nil {
			disk.Key = 2000 + 16*c.GetVirtualSCSIController().BusNumber + *disk.UnitNumber
		}
		if b, ok := disk.Backing.(*types.VirtualDiskFlatVer2BackingInfo); ok && b.Uuid == "" {
			b.Uuid = esxUUID(b.FileName)
		}
	}
}

// vmxUUID writes a uuid as a .vmx does: "56 4d 8a 3e 79 40 b9 b2-cf 7b 19 93 0d f6 de 2d".
func vmxUUID(u string) string {
	h := strings.ReplaceAll(u, "-", "")
	var b strings.Builder
	for i := 0; i+2 <= len(h); i += 2 {
		if i == 16 {
			b.WriteByte('-')
		} else if i > 0 {
			b.WriteByte(' ')
		}
		b.WriteString(h[i : i+2])
	}
	return b.String()
}

var scsiDev = map[string]string{"ParaVirtualSCSIController": "pvscsi", "VirtualLsiLogicController": "lsilogic",
	"VirtualLsiLogicSASController": "lsisas1068", "VirtualBusLogicController": "buslogic"}

// writeVmx writes the VM's .vmx on its datastore as ESX would, naming its disks.
func writeVmx(vm *simulator.VirtualMachine) error {
	file, err := dsFile(vm.Config.Files.VmPathName)
	if err != nil {
		return err
	}
	c := vm.Config
	lines := []string{
		".encoding = \"UTF-8\"", "config.version = \"8\"",
		fmt.Sprintf("virtualHW.version = %q", strings.TrimPrefix(c.Version, "vmx-")),
		fmt.Sprintf("displayName = %q", vm.Name),
		fmt.Sprintf("guestOS = %q", strings.ReplaceAll(strings.TrimSuffix(c.GuestId, "Guest"), "_", "-")),
		fmt.Sprintf("memsize = \"%d\"", c.Hardware.MemoryMB),
		fmt.Sprintf("numvcpus = \"%d\"", c.Hardware.NumCPU),
		fmt.Sprintf("uuid.bios = %q", vmxUUID(c.Uuid)),
		fmt.Sprintf("vc.uuid = %q", vmxUUID(c.InstanceUuid)),
	}
	devices := object.VirtualDeviceList(c.Hardware.Device)
	var disks []string
	for _, d := range devices {
		if s, ok := d.(types.BaseVirtualSCSIController); ok {
			bus := s.GetVirtualSCSIController().BusNumber
			lines = append(lines, fmt.Sprintf("scsi%d.present = \"TRUE\"", bus),
				fmt.Sprintf("scsi%d.virtualDev = %q", bus, scsiDev[fmt.Sprintf("%T", d)[7:]]))
		}
		disk, ok := d.(*types.VirtualDisk)
		if !ok || disk.UnitNumber == nil {
			continue
		}
		b, ok := disk.Backing.(types.BaseVirtualDeviceFileBackingInfo)
		if !ok {
			continue
		}
		name := b.GetVirtualDeviceFileBackingInfo().FileName
		if path.Dir(name) == path.Dir(c.Files.VmPathName) {
			name = path.Base(name)
		}
		var slot string
		switch ctl := devices.FindByKey(disk.ControllerKey).(type) {
		case types.BaseVirtualSCSIController:
			slot = fmt.Sprintf("scsi%d:%d", ctl.GetVirtualSCSIController().BusNumber, *disk.UnitNumber)
		case *types.VirtualIDEController:
			slot = fmt.Sprintf("ide%d:%d", ctl.BusNumber, *disk.UnitNumber)
		default:
			continue
		}
		disks = append(disks, fmt.Sprintf("%s.present = \"TRUE\"", slot), fmt.Sprintf("%s.fileName = %q", slot, name))
		if strings.HasPrefix(slot, "scsi") {
			disks = append(disks, fmt.Sprintf("%s.deviceType = \"scsi-hardDisk\"", slot))
		}
	}
	sort.Strings(disks)
	return os.WriteFile(file, []byte(strings.Join(append(lines, disks...), "\n")+"\n"), 0600)
}
