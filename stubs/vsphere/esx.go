// Stand-in for VMware vCenter/ESXi: makes the simulator's inventory look like ESX's where the jobs
// read it. Each host gets its own registered datastore browser.
package main

import "github.com/vmware/govmomi/simulator"

// esxFixups runs after model.Create() and the setupHooks.
func esxFixups() {
	for _, e := range simulator.Map.All("HostSystem") {
		h := e.(*simulator.HostSystem)
		b := &simulator.HostDatastoreBrowser{}
		b.Datastore = h.Datastore
		h.DatastoreBrowser = simulator.Map.Put(b).Reference()
	}
}
