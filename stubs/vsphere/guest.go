// Stand-in for the guest operations of VMware Tools (GuestProcessManager, GuestFileManager and the
// /guestFile upload URL), which govmomi's simulator only offers through docker containers. VM
// DC0_H0_VM0 is a Windows guest with VMware Tools running; its file system is held in memory and
// programs started in it are not run. DC0_H0_VM1 is a Linux guest. The guest login is a setting:
// -guest-user and -guest-password; any other login gives InvalidGuestLogin.
package main

import (
	"crypto/rand"
	"encoding/hex"
	"flag"
	"io"
	"net/http"
	"net/url"
	"strings"
	"sync"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/types"
)

var (
	guestUser     = flag.String("guest-user", "Administrator", "guest OS user for guest operations")
	guestPassword = flag.String("guest-password", "guestpass", "guest OS password for guest operations")

	guestMu      sync.Mutex
	guests       = map[string]*guestOS{}      // by VM MoRef value
	guestUploads = map[string]*guestUpload{} // by token of InitiateFileTransferToGuest
)

type guestOS struct {
	env   []string
	dirs  map[string]bool   // paths in lower case, without trailing '\'
	files map[string][]byte // the same for files
	pid   int64
}

type guestUpload struct {
	guest *guestOS
	path  string
}

func init() {
	setupHooks = append(setupHooks, func(m *simulator.Model) {
		for _, obj := range simulator.Map.All("VirtualMachine") {
			vm := obj.(*simulator.VirtualMachine)
			switch vm.Name {
			case "DC0_H0_VM0":
				setGuestOS(vm, "windows8Server64Guest", "Microsoft Windows Server 2012 (64-bit)", "windowsGuest")
				guests[vm.Self.Value] = &guestOS{
					env:   []string{`windir=C:\Windows`, `SystemRoot=C:\Windows`, `SystemDrive=C:`},
					dirs:  map[string]bool{`c:`: true, `c:\windows`: true},
					files: map[string][]byte{},
				}
			case "DC0_H0_VM1":
				setGuestOS(vm, "ubuntu64Guest", "Ubuntu Linux (64-bit)", "linuxGuest")
			}
		}
	})
	methodHooks["ReadEnvironmentVariableInGuest"] = func(c *Call) (interface{}, types.BaseMethodFault) {
		req := c.Req.(*types.ReadEnvironmentVariableInGuest)
		return guestOp(req.Vm, req.Auth, func(g *guestOS) (interface{}, types.BaseMethodFault) {
			res := &types.ReadEnvironmentVariableInGuestResponse{}
			for _, v := range g.env {
				name := strings.SplitN(v, "=", 2)[0]
				for _, n := range req.Names {
					if strings.EqualFold(n, name) {
						res.Returnval = append(res.Returnval, v)
					}
				}
				if req.Names == nil {
					res.Returnval = append(res.Returnval, v)
				}
			}
			return res, nil
		})
	}
	methodHooks["StartProgramInGuest"] = func(c *Call) (interface{}, types.BaseMethodFault) {
		req := c.Req.(*types.StartProgramInGuest)
		return guestOp(req.Vm, req.Auth, func(g *guestOS) (interface{}, types.BaseMethodFault) {
			program := req.Spec.GetGuestProgramSpec().ProgramPath
			if g.files[guestKey(program)] == nil {
				return nil, fileNotFound(program)
			}
			g.pid++
			return &types.StartProgramInGuestResponse{Returnval: g.pid}, nil
		})
	}
	methodHooks["MakeDirectoryInGuest"] = func(c *Call) (interface{}, types.BaseMethodFault) {
		req := c.Req.(*types.MakeDirectoryInGuest)
		return guestOp(req.Vm, req.Auth, func(g *guestOS) (interface{}, types.BaseMethodFault) {
			key := guestKey(req.DirectoryPath)
			if g.dirs[key] || g.files[key] != nil {
				return nil, &types.FileAlreadyExists{FileFault: types.FileFault{File: req.DirectoryPath}}
			}
			var missing []string
			for p := key; !g.dirs[p]; p = guestParent(p) {
				if p == "" || (len(missing) > 0 && !req.CreateParentDirectories) {
					return nil, fileNotFound(req.DirectoryPath)
				}
				missing = append(missing, p)
			}
			for _, p := range missing {
				g.dirs[p] = true
			}
			return &types.MakeDirectoryInGuestResponse{}, nil
		})
	}
	methodHooks["DeleteDirectoryInGuest"] = func(c *Call) (interface{}, types.BaseMethodFault) {
		req := c.Req.(*types.DeleteDirectoryInGuest)
		return guestOp(req.Vm, req.Auth, func(g *guestOS) (interface{}, types.BaseMethodFault) {
			key := guestKey(req.DirectoryPath)
			if !g.dirs[key] {
				return nil, fileNotFound(req.DirectoryPath)
			}
			var inside []string
			for p := range g.dirs {
				if strings.HasPrefix(p, key+`\`) {
					inside = append(inside, p)
				}
			}
			for p := range g.files {
				if strings.HasPrefix(p, key+`\`) {
					inside = append(inside, p)
				}
			}
			if len(inside) > 0 && !req.Recursive {
				return nil, &types.DirectoryNotEmpty{FileFault: types.FileFault{File: req.DirectoryPath}}
			}
			for _, p := range append(inside, key) {
				delete(g.dirs, p)
				delete(g.files, p)
			}
			return &types.DeleteDirectoryInGuestResponse{}, nil
		})
	}
	methodHooks["InitiateFileTransferToGuest"] = func(c *Call) (interface{}, types.BaseMethodFault) {
		req := c.Req.(*types.InitiateFileTransferToGuest)
		return guestOp(req.Vm, req.Auth, func(g *guestOS) (interface{}, types.BaseMethodFault) {
			key := guestKey(req.GuestFilePath)
			if !g.dirs[guestParent(key)] {
				return nil, fileNotFound(req.GuestFilePath)
			}
			if g.dirs[key] || (g.files[key] != nil && !req.Overwrite) {
				return nil, &types.FileAlreadyExists{FileFault: types.FileFault{File: req.GuestFilePath}}
			}
			b := make([]byte, 16)
			_, _ = rand.Read(b)
			token := hex.EncodeToString(b)
			guestUploads[token] = &guestUpload{guest: g, path: key}
			// ESX answers with host "*", which the client replaces with the host it talks to
			u := url.URL{Scheme: serverURL.Scheme, Host: "*:" + serverURL.Port(), Path: "/guestFile",
				RawQuery: url.Values{"id": {req.Vm.Value}, "token": {token}}.Encode()}
			return &types.InitiateFileTransferToGuestResponse{Returnval: u.String()}, nil
		})
	}
	httpHandlers["/guestFile"] = func(w http.ResponseWriter, r *http.Request) {
		if r.Method != http.MethodPut {
			http.Error(w, "only PUT", http.StatusMethodNotAllowed)
			return
		}
		body, err := io.ReadAll(r.Body)
		if err != nil {
			http.Error(w, err.Error(), http.StatusBadRequest)
			return
		}
		guestMu.Lock()
		defer guestMu.Unlock()
		up := guestUploads[r.URL.Query().Get("token")]
		if up == nil {
			http.Error(w, "unknown token", http.StatusNotFound)
			return
		}
		delete(guestUploads, r.URL.Query().Get("token"))
		up.guest.files[up.path] = body
	}
}

func setGuestOS(vm *simulator.VirtualMachine, id, fullName, family string) {
	vm.Config.GuestId, vm.Config.GuestFullName = id, fullName
	vm.Summary.Config.GuestId, vm.Summary.Config.GuestFullName = id, fullName
	vm.Guest.GuestId, vm.Guest.GuestFullName, vm.Guest.GuestFamily = id, fullName, family
	vm.Guest.ToolsRunningStatus = string(types.VirtualMachineToolsRunningStatusGuestToolsRunning)
	vm.Guest.ToolsStatus = types.VirtualMachineToolsStatusToolsOk
}

// guestOp checks the VM, its tools and the guest login, then runs op on the guest's state.
func guestOp(ref types.ManagedObjectReference, auth types.BaseGuestAuthentication, op func(g *guestOS) (interface{}, types.BaseMethodFault)) (interface{}, types.BaseMethodFault) {
	vm, ok := simulator.Map.Get(ref).(*simulator.VirtualMachine)
	if !ok {
		return nil, &types.ManagedObjectNotFound{Obj: ref}
	}
	var state types.VirtualMachinePowerState
	simulator.Map.WithLock(vm, func() { state = vm.Runtime.PowerState })
	if state != types.VirtualMachinePowerStatePoweredOn {
		return nil, &types.InvalidPowerState{RequestedState: types.VirtualMachinePowerStatePoweredOn, ExistingState: state}
	}
	guestMu.Lock()
	defer guestMu.Unlock()
	g := guests[ref.Value]
	if g == nil {
		return nil, new(types.GuestOperationsUnavailable)
	}
	login, ok := auth.(*types.NamePasswordAuthentication)
	if !ok || login.Username != *guestUser || login.Password != *guestPassword {
		return nil, new(types.InvalidGuestLogin)
	}
	return op(g)
}

func guestKey(path string) string {
	return strings.ToLower(strings.TrimRight(strings.ReplaceAll(path, "/", `\`), `\`))
}

func guestParent(key string) string {
	if i := strings.LastIndex(key, `\`); i > 0 {
		return key[:i]
	}
	return ""
}

func fileNotFound(path string) types.BaseMethodFault {
	return &types.FileNotFound{FileFault: types.FileFault{File: path}}
}
