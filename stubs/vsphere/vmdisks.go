// Stand-in for VMware ESX's handling of VM disks and .vmx files, as the backup, restore and
// bare-metal-recovery jobs meet it: disks with ESX's keys, uuids and change IDs; a .vmx on the
// datastore that names the VM's controllers and disks, rewritten on every reconfiguration;
// RegisterVM that gives the VM the controllers and disks its .vmx names; disks added with unit
// number -1 getting the next free unit on their controller; QueryChangedDiskAreas; and ESX's
// HTML index for datastore folders under /folder.
package main

import (
	"bufio"
	"bytes"
	"fmt"
	"io"
	"net/http"
	"os"
	"path"
	"regexp"
	"sort"
	"strconv"
	"strings"

	"github.com/google/uuid"
	"github.com/vmware/govmomi/object"
	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/types"
)

var simModel *simulator.Model

func init() {
	setupHooks = append(setupHooks, func(m *simulator.Model) {
		simModel = m
		for _, e := range simulator.Map.All("VirtualMachine") {
			vmChanged(e.(*simulator.VirtualMachine).Self)
		}
	})
	chainHook("ReconfigVM_Task", assignFreeUnits)
	chainHook("RegisterVM_Task", prepareRegister)
	chainHook("QueryChangedDiskAreas", changedDiskAreas)
	afterHooks["ReconfigVM_Task"] = append(afterHooks["ReconfigVM_Task"], func(c *Call) { vmChanged(c.This) })
	afterHooks["RegisterVM_Task"] = append(afterHooks["RegisterVM_Task"], registerFromVmx)
	httpHandlers["/folder/"] = folderIndex
}

// chainHook sets a methodHook, leaving one set before it to run when this one lets the call pass.
func chainHook(method string, hook func(c *Call) (interface{}, types.BaseMethodFault)) {
	prev := methodHooks[method]
	methodHooks[method] = func(c *Call) (interface{}, types.BaseMethodFault) {
		res, fault := hook(c)
		if res == nil && fault == nil && prev != nil {
			return prev(c)
		}
		return res, fault
	}
}

// assignFreeUnits gives each device added with unit number -1 the next free unit on its
// controller (7 is the SCSI controller's own), by rewriting the request the simulator reads.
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
	var units []string
	for _, ch := range c.Req.(*types.ReconfigVM_Task).Spec.DeviceChange {
		s := ch.GetVirtualDeviceConfigSpec()
		d := s.Device.GetVirtualDevice()
		if d.UnitNumber == nil {
			continue
		}
		if s.Operation == types.VirtualDeviceConfigSpecOperationRemove {
			mark(d, false)
		} else if s.Operation == types.VirtualDeviceConfigSpecOperationAdd && *d.UnitNumber < 0 {
			u := int32(0)
			for used[d.ControllerKey][u] || u == 7 {
				u++
			}
			d.UnitNumber = &u
			units = append(units, strconv.Itoa(int(u)))
		}
		if *d.UnitNumber >= 0 && s.Operation == types.VirtualDeviceConfigSpecOperationAdd {
			mark(d, true)
		}
	}
	if len(units) > 0 {
		body, _ := io.ReadAll(c.HTTP.Body)
		i := 0
		body = regexp.MustCompile(`<unitNumber>-1</unitNumber>`).ReplaceAllFunc(body, func(b []byte) []byte {
			if i++; i > len(units) {
				return b
			}
			return []byte("<unitNumber>" + units[i-1] + "</unitNumber>")
		})
		c.HTTP.Body = io.NopCloser(bytes.NewReader(body))
	}
	return nil, nil
}

// vmChanged makes the VM's disks look like ESX's and writes its .vmx.
func vmChanged(ref types.ManagedObjectReference) {
	vm, ok := simulator.Map.Get(ref).(*simulator.VirtualMachine)
	if !ok {
		return
	}
	simulator.Map.WithLock(vm, func() {
		if vm.Config.ChangeTrackingEnabled == nil {
			vm.Config.ChangeTrackingEnabled = types.NewBool(false)
		}
		devices := object.VirtualDeviceList(vm.Config.Hardware.Device)
		vmx := parseDsPath(vm.Config.Files.VmPathName)
		var out strings.Builder
		line := func(k string, v interface{}) { fmt.Fprintf(&out, "%s = \"%v\"\n", k, v) }
		line(".encoding", "UTF-8")
		line("config.version", 8)
		line("virtualHW.version", strings.TrimPrefix(vm.Config.Version, "vmx-"))
		line("displayName", vm.Name)
		line("guestOS", vm.Config.GuestId)
		line("memsize", vm.Config.Hardware.MemoryMB)
		line("numvcpus", vm.Config.Hardware.NumCPU)
		line("ctkEnabled", strings.ToUpper(strconv.FormatBool(*vm.Config.ChangeTrackingEnabled)))
		for _, d := range devices {
			if s, ok := d.(types.BaseVirtualSCSIController); ok {
				name := fmt.Sprintf("scsi%d", s.GetVirtualSCSIController().BusNumber)
				line(name+".present", "TRUE")
				line(name+".virtualDev", scsiKinds[fmt.Sprintf("%T", d)])
			}
		}
		for _, d := range devices {
			disk, ok := d.(*types.VirtualDisk)
			if !ok || disk.UnitNumber == nil {
				continue
			}
			ctrl, _ := devices.FindByKey(disk.ControllerKey).(types.BaseVirtualController)
			if ctrl == nil {
				continue
			}
			name, key := fmt.Sprintf("ide%d:%d", ctrl.GetVirtualController().BusNumber, *disk.UnitNumber), 3000+2*ctrl.GetVirtualController().BusNumber
			if _, scsi := ctrl.(types.BaseVirtualSCSIController); scsi {
				name, key = "scsi"+name[3:], 2000+16*ctrl.GetVirtualController().BusNumber
			}
			disk.Key = key + *disk.UnitNumber
			b, ok := disk.Backing.(*types.VirtualDiskFlatVer2BackingInfo)
			if !ok {
				continue
			}
			if b.Uuid == "" {
				b.Uuid = "6000C29" + uuid.New().String()[7:]
			}
			if b.ThinProvisioned == nil {
				b.ThinProvisioned = types.NewBool(false)
			}
			if !*vm.Config.ChangeTrackingEnabled {
				b.ChangeId = ""
			} else if b.ChangeId == "" {
				h := strings.ReplaceAll(b.Uuid, "-", "")
				b.ChangeId = strings.TrimSpace(regexp.MustCompile("..").ReplaceAllString("52"+h[2:16], "$0 ")) + "-" +
					strings.TrimSpace(regexp.MustCompile("..").ReplaceAllString(h[16:], "$0 ")) + "/1"
			}
			file := parseDsPath(b.FileName)
			if file.Datastore == vmx.Datastore && path.Dir(file.Path) == path.Dir(vmx.Path) {
				line(name+".fileName", path.Base(file.Path))
			} else {
				line(name+".fileName", "/vmfs/volumes/"+file.Datastore+"/"+file.Path)
			}
			line(name+".present", "TRUE")
			line(name+".mode", b.DiskMode)
			if *vm.Config.ChangeTrackingEnabled {
				line(name+".ctkEnabled", "TRUE")
			}
		}
		if ds := datastoreNamed(vmx.Datastore); ds != nil {
			_ = os.WriteFile(path.Join(ds.Info.GetDatastoreInfo().Url, vmx.Path), []byte(out.String()), 0600)
		}
	})
}

var scsiKinds = map[string]string{"*types.VirtualLsiLogicController": "lsilogic", "*types.VirtualLsiLogicSASController": "lsisas1068",
	"*types.ParaVirtualSCSIController": "pvscsi", "*types.VirtualBusLogicController": "buslogic"}

func newScsiController(kind string) types.BaseVirtualSCSIController {
	switch kind {
	case "lsisas1068":
		return &types.VirtualLsiLogicSASController{}
	case "pvscsi":
		return &types.ParaVirtualSCSIController{}
	case "buslogic":
		return &types.VirtualBusLogicController{}
	}
	return &types.VirtualLsiLogicController{}
}

// prepareRegister: ESX registers a VM from its .vmx alone; the simulator also opens NAME.nvram and vmware.log.
func prepareRegister(c *Call) (interface{}, types.BaseMethodFault) {
	req := c.Req.(*types.RegisterVM_Task)
	p := parseDsPath(req.Path)
	if ds := datastoreNamed(p.Datastore); ds != nil && req.Name != "" {
		dir := path.Join(ds.Info.GetDatastoreInfo().Url, path.Dir(p.Path))
		for _, name := range []string{req.Name + ".nvram", "vmware.log"} {
			if f, err := os.OpenFile(path.Join(dir, name), os.O_CREATE|os.O_WRONLY, 0600); err == nil {
				f.Close()
			}
		}
	}
	return nil, nil
}

// registerFromVmx gives a newly registered VM the guest OS, CBT setting, SCSI controllers and disks its .vmx names.
func registerFromVmx(c *Call) {
	req := c.Req.(*types.RegisterVM_Task)
	p := parseDsPath(req.Path)
	ds := datastoreNamed(p.Datastore)
	var vm *simulator.VirtualMachine
	for _, e := range simulator.Map.All("VirtualMachine") {
		if v := e.(*simulator.VirtualMachine); parseDsPath(v.Config.Files.VmPathName) == p {
			vm = v
		}
	}
	if vm == nil || ds == nil {
		return
	}
	f, err := os.Open(path.Join(ds.Info.GetDatastoreInfo().Url, p.Path))
	if err != nil {
		return
	}
	vmx := map[string]string{}
	s := bufio.NewScanner(f)
	for s.Scan() {
		if kv := strings.SplitN(s.Text(), "=", 2); len(kv) == 2 {
			vmx[strings.ToLower(strings.TrimSpace(kv[0]))] = strings.Trim(strings.TrimSpace(kv[1]), `"`)
		}
	}
	f.Close()
	simulator.Map.WithLock(vm, func() {
		vm.Config.GuestId = vmx["guestos"]
		vm.Config.ChangeTrackingEnabled = types.NewBool(strings.EqualFold(vmx["ctkenabled"], "true"))
		devices := vm.Config.Hardware.Device
		for bus := int32(0); bus < 4; bus++ {
			if strings.EqualFold(vmx[fmt.Sprintf("scsi%d.present", bus)], "true") {
				ctrl := newScsiController(vmx[fmt.Sprintf("scsi%d.virtualdev", bus)])
				cs := ctrl.GetVirtualSCSIController()
				cs.Key, cs.ControllerKey, cs.BusNumber, cs.SharedBus = 1000+bus, 100, bus, types.VirtualSCSISharingNoSharing
				devices = append(devices, ctrl.(types.BaseVirtualDevice))
			}
		}
		var keys []string
		for key := range vmx {
			keys = append(keys, key)
		}
		sort.Strings(keys)
		for _, key := range keys {
			file := vmx[key]
			m := regexp.MustCompile(`^(scsi|ide)(\d):(\d+)\.filename$`).FindStringSubmatch(key)
			if m == nil || !strings.HasSuffix(file, ".vmdk") || !strings.EqualFold(vmx[m[1]+m[2]+":"+m[3]+".present"], "true") {
				continue
			}
			bus, _ := strconv.Atoi(m[2])
			unit, _ := strconv.Atoi(m[3])
			ckey := int32(200 + bus)
			if m[1] == "scsi" {
				ckey = int32(1000 + bus)
			}
			disk := object.DatastorePath{Datastore: p.Datastore, Path: path.Join(path.Dir(p.Path), file)}
			if strings.HasPrefix(file, "/vmfs/volumes/") {
				parts := strings.SplitN(strings.TrimPrefix(file, "/vmfs/volumes/"), "/", 2)
				disk = object.DatastorePath{Datastore: parts[0], Path: parts[1]}
			}
			mode := vmx[m[1]+m[2]+":"+m[3]+".mode"]
			if mode == "" {
				mode = string(types.VirtualDiskModePersistent)
			}
			b := &types.VirtualDiskFlatVer2BackingInfo{DiskMode: mode}
			b.FileName = disk.String()
			if dds := datastoreNamed(disk.Datastore); dds != nil {
				b.Datastore = &dds.Self
			}
			u := int32(unit)
			devices = append(devices, &types.VirtualDisk{VirtualDevice: types.VirtualDevice{ControllerKey: ckey, UnitNumber: &u, Backing: b}})
		}
		vm.Config.Hardware.Device = devices
	})
	vmChanged(vm.Self)
}

// changedDiskAreas answers QueryChangedDiskAreas for the disk with that key in the snapshot (or the VM):
// with change ID "*" the whole disk from the start offset is in use; since any other change ID nothing
// was written, as no disk data moves here.
func changedDiskAreas(c *Call) (interface{}, types.BaseMethodFault) {
	req := c.Req.(*types.QueryChangedDiskAreas)
	vm, ok := simulator.Map.Get(c.This).(*simulator.VirtualMachine)
	if !ok {
		return nil, &types.ManagedObjectNotFound{Obj: c.This}
	}
	config := vm.Config
	if req.Snapshot != nil {
		if snap, ok := simulator.Map.Get(*req.Snapshot).(*simulator.VirtualMachineSnapshot); ok {
			config = &snap.Config
		}
	}
	for _, d := range config.Hardware.Device {
		if disk, ok := d.(*types.VirtualDisk); ok && disk.Key == req.DeviceKey && config.ChangeTrackingEnabled != nil && *config.ChangeTrackingEnabled {
			info := types.DiskChangeInfo{StartOffset: req.StartOffset, Length: disk.CapacityInKB*1024 - req.StartOffset}
			if info.Length < 0 {
				info.Length = 0
			}
			if req.ChangeId == "*" && info.Length > 0 {
				info.ChangedArea = []types.DiskChangeExtent{{Start: req.StartOffset, Length: info.Length}}
			}
			return &types.QueryChangedDiskAreasResponse{Returnval: info}, nil
		}
	}
	return nil, &types.FileFault{File: fmt.Sprintf("%s device %d", vm.Name, req.DeviceKey)}
}

// folderIndex serves a datastore folder's listing as ESX does (absolute hrefs, every byte but
// letters, digits and '_' escaped); files and uploads go to the simulator.
func folderIndex(w http.ResponseWriter, r *http.Request) {
	q := r.URL.Query()
	rel := strings.Trim(strings.TrimPrefix(r.URL.Path, "/folder/"), "/")
	if ds := datastoreNamed(q.Get("dsName")); ds != nil && r.Method == http.MethodGet {
		if entries, err := os.ReadDir(path.Join(ds.Info.GetDatastoreInfo().Url, rel)); err == nil {
			var dir []string
			for _, part := range strings.Split(rel, "/") {
				dir = append(dir, esxEscape(part))
			}
			fmt.Fprintf(w, "<html><head><title>Index of %s</title></head><body><table>\n", rel)
			for _, e := range entries {
				fmt.Fprintf(w, "<tr><td><a href=\"/folder/%s/%s?dcPath=%s&amp;dsName=%s\">%s</a></td></tr>\n",
					strings.Join(dir, "/"), esxEscape(e.Name()), esxEscape(q.Get("dcPath")), esxEscape(ds.Name), e.Name())
			}
			fmt.Fprint(w, "</table></body></html>\n")
			return
		}
	}
	simModel.Service.ServeMux.ServeHTTP(w, r)
}

func esxEscape(s string) string {
	var b strings.Builder
	for _, c := range []byte(s) {
		if c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' {
			b.WriteByte(c)
		} else {
			fmt.Fprintf(&b, "%%%02x", c)
		}
	}
	return b.String()
}

func parseDsPath(s string) object.DatastorePath {
	var p object.DatastorePath
	p.FromString(s)
	return p
}

func datastoreNamed(name string) *simulator.Datastore {
	for _, e := range simulator.Map.All("Datastore") {
		if ds := e.(*simulator.Datastore); ds.Name == name {
			return ds
		}
	}
	return nil
}
