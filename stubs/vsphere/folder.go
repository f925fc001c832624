// Stand-in for VMware vCenter/ESXi: datastore folder listings (GET /folder/DIR?dcPath=DC&dsName=DS)
// in ESXi's HTML form, with absolute hrefs that escape every byte but letters, digits and "_".
// Files themselves (GET, PUT) are left to the simulator.
package main

import (
	"fmt"
	"html"
	"net/http"
	"os"
	"strings"
)

func init() {
	httpHandlers["/folder"] = serveFolder
	httpHandlers["/folder/"] = serveFolder
}

var simulatorHandler http.Handler // the simulator's own mux, set in main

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

func serveFolder(w http.ResponseWriter, r *http.Request) {
	q := r.URL.Query()
	dir := strings.Trim(strings.TrimPrefix(r.URL.Path, "/folder"), "/")
	local, err := dsFile("[" + q.Get("dsName") + "] " + dir)
	entries, derr := os.ReadDir(local)
	if r.Method != http.MethodGet || err != nil || derr != nil {
		simulatorHandler.ServeHTTP(w, r)
		return
	}
	var prefix string
	for _, part := range strings.Split(dir, "/") {
		if part != "" {
			prefix += "/" + esxEscape(part)
		}
	}
	query := "?dcPath=" + esxEscape(q.Get("dcPath")) + "&amp;dsName=" + esxEscape(q.Get("dsName"))
	w.Header().Set("Content-Type", "text/html")
	fmt.Fprintf(w, "<html><head><title>Index of %s</title></head><body><table>\n", html.EscapeString(dir))
	for _, e := range entries {
		fmt.Fprintf(w, "<tr><td><a href=\"/folder%s/%s%s\">%s</a></td></tr>\n", prefix, esxEscape(e.Name()), query, html.EscapeString(e.Name()))
	}
	fmt.Fprint(w, "</table></body></html>\n")
}
