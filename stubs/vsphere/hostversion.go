// Stand-in for VMware ESX hosts of another version than the vCenter that manages them:
// with -host-version V every host's config.product.version is V (the vCenter's about.version stays).
package main

import (
	"flag"

	"github.com/vmware/govmomi/simulator"
)

var hostVersion = flag.String("host-version", "", "product version of the hosts (default: the simulator's)")

func init() {
	setupHooks = append(setupHooks, func(m *simulator.Model) {
		if *hostVersion == "" {
			return
		}
		for _, e := range simulator.Map.All("HostSystem") {
			h := e.(*simulator.HostSystem)
			h.Config.Product.Version = *hostVersion
		}
	})
}
