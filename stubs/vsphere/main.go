// Stand-in for VMware vCenter/ESXi: the vSphere SOAP endpoint (/sdk) and datastore /folder
// access that vijava 5.1 talks to, for this project's tests and examples. It is govmomi's
// vCenter simulator (VPX model: datacenter DC0, cluster DC0_C0, hosts and VMs, login user/pass)
// with fixes so that vijava 5.1 can read its answers and the jobs behave as against ESX.
//
// Usage: vsphere-standin -listen 127.0.0.1:PORT [-tls] [-user U -password P] [-schema FILE];
// prints "URL <url>" when ready and serves until stopped.
//
// Extension points: add a new .go file in this folder with an init() function; no need to edit this one.
//   - methodHooks["Method"] = func(c *Call) (res interface{}, fault types.BaseMethodFault)
//     answers the SOAP method itself (for logged-in callers): return the method's
//     *types.MethodResponse (the Res of methods.MethodBody) or a fault; nil, nil lets the simulator
//     answer. One per method; taken: QueryChangedDiskAreas (cbt.go), RegisterVM_Task (register.go).
//     To change a request and still have the simulator do it, call the object's method with c.Ctx
//     under simulator.Map.WithLock(obj, ...), e.g. vm.ReconfigVMTask(c.Ctx, req), and return its Res.
//   - afterHooks["Method"] = append(afterHooks["Method"], func(c *Call))
//     runs after the answer; c.Response holds the SOAP response and may be replaced.
//   - setupHooks = append(setupHooks, func(m *simulator.Model))
//     runs after model.Create(), before esxFixups (esx.go), so VMs added there get them too.
//   - httpHandlers["/path/"] = handlerFunc: extra HTTP handlers, before the simulator's own
//     (simulatorHandler serves what they leave); folder.go has "/folder" and "/folder/".
//   - flags: define them with the flag package in init(); flag.Parse() runs in main.
//
// Helpers: serverURL (where the stand-in serves), dsFile ("[DS] dir/f" -> local file), fixDisks, writeVmx, readVmx, setChangeIds.
// Every /sdk response goes through the vijava filter (filter.go) last.
// Hooks change simulator objects under simulator.Map.WithLock(obj, func() {...}).
package main

import (
	"bytes"
	"context"
	"crypto/tls"
	"encoding/xml"
	"flag"
	"fmt"
	"io"
	"log"
	"net/http"
	"net/http/httptest"
	"net/url"
	"os"
	"os/signal"
	"path/filepath"
	"reflect"
	"syscall"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

// Call is one SOAP request to /sdk as the hooks see it.
type Call struct {
	Name     string                       // SOAP method, e.g. "QueryChangedDiskAreas"
	This     types.ManagedObjectReference // the object it is called on
	Req      interface{}                  // decoded request, e.g. *types.QueryChangedDiskAreas
	Ctx      *simulator.Context           // for simulator methods that take one (a session of the stand-in's own)
	HTTP     *http.Request
	Response []byte // afterHooks: the SOAP response sent back
}

var (
	methodHooks  = map[string]func(c *Call) (interface{}, types.BaseMethodFault){}
	afterHooks   = map[string][]func(c *Call){}
	setupHooks   []func(m *simulator.Model)
	httpHandlers = map[string]http.HandlerFunc{}
	serverURL    url.URL // e.g. http://127.0.0.1:PORT/sdk, once serving
	hookSession  = &simulator.Session{UserSession: types.UserSession{UserName: "user"}, Registry: simulator.NewRegistry()}

	listen = flag.String("listen", "127.0.0.1:0", "address to listen on")
	useTLS = flag.Bool("tls", false, "serve https")
	user   = flag.String("user", "user", "login user")
	pass   = flag.String("password", "pass", "login password")
	schema = flag.String("schema", "", "vijava schema file (default: vijava-schema.txt beside the binary)")
)

func main() {
	flag.Parse()
	if *schema == "" {
		exe, _ := os.Executable()
		*schema = filepath.Join(filepath.Dir(exe), "vijava-schema.txt")
	}
	if err := loadSchema(*schema); err != nil {
		log.Fatal(err)
	}

	model := simulator.VPX()
	model.ServiceContent.About.ApiVersion = "5.1" // vijava 5.1's InventoryNavigator searches datastores only for 4.x/5.x
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	defer model.Remove()
	for _, f := range setupHooks {
		f(model)
	}
	esxFixups()

	model.Service.Listen = &url.URL{Host: *listen, User: url.UserPassword(*user, *pass)}
	if *useTLS {
		model.Service.TLS = new(tls.Config)
	}
	model.Service.ServeMux = http.NewServeMux()
	server := model.Service.NewServer()
	simulatorHandler = model.Service.ServeMux
	mux := http.NewServeMux()
	mux.Handle("/", simulatorHandler)
	mux.HandleFunc("/sdk", sdk(model.Service.ServeMux))
	for pattern, h := range httpHandlers {
		mux.HandleFunc(pattern, h)
	}
	server.Config.Handler = mux

	serverURL = *server.URL
	serverURL.User = nil
	fmt.Println("URL", serverURL.String())

	stop := make(chan os.Signal, 1)
	signal.Notify(stop, os.Interrupt, syscall.SIGTERM)
	<-stop
	server.Close()
}

// sdk serves /sdk: hooks first, else the simulator; then filters the answer for vijava.
func sdk(sim http.Handler) http.HandlerFunc {
	return func(w http.ResponseWriter, r *http.Request) {
		body, _ := io.ReadAll(r.Body)
		r.Body = io.NopCloser(bytes.NewReader(body))
		var c *Call
		if m, err := simulator.UnmarshalBody(types.TypeFunc(), body); err == nil {
			c = &Call{Name: m.Name, This: m.This, Req: m.Body, HTTP: r}
			c.Ctx = &simulator.Context{Context: context.Background(), Map: simulator.Map, Header: m.Header, Session: hookSession, Caller: &c.This}
		}
		status, out := 0, []byte(nil)
		if c != nil && methodHooks[c.Name] != nil && hasSession(r) {
			res, fault := methodHooks[c.Name](c)
			if res != nil || fault != nil {
				status, out = encodeResponse(res, fault)
			}
		}
		if out == nil {
			rec := httptest.NewRecorder()
			sim.ServeHTTP(rec, r)
			for k, v := range rec.Header() {
				w.Header()[k] = v
			}
			status, out = rec.Code, rec.Body.Bytes()
		}
		if c != nil {
			c.Response = out
			for _, f := range afterHooks[c.Name] {
				f(c)
			}
			out = c.Response
		}
		out = filterResponse(out)
		w.Header().Set("Content-Type", "text/xml; charset=utf-8")
		w.WriteHeader(status)
		_, _ = w.Write(out)
	}
}

func hasSession(r *http.Request) bool {
	_, err := r.Cookie(soap.SessionCookieName)
	return err == nil
}

type soapEnvelope struct {
	XMLName xml.Name    `xml:"soapenv:Envelope"`
	Env     string      `xml:"xmlns:soapenv,attr"`
	XSD     string      `xml:"xmlns:xsd,attr"`
	XSI     string      `xml:"xmlns:xsi,attr"`
	Body    interface{} `xml:"soapenv:Body"`
}

type soapFault struct {
	XMLName xml.Name `xml:"soapenv:Fault"`
	Code    string   `xml:"faultcode"`
	String  string   `xml:"faultstring"`
	Detail  struct {
		Fault faultDetail
	} `xml:"detail"`
}

type faultDetail struct{ Fault types.BaseMethodFault }

func (d faultDetail) MarshalXML(e *xml.Encoder, start xml.StartElement) error {
	kind := reflect.TypeOf(d.Fault).Elem().Name()
	start.Name = xml.Name{Local: kind + "Fault"}
	start.Attr = []xml.Attr{{Name: xml.Name{Local: "xmlns"}, Value: "urn:vim25"}, {Name: xml.Name{Local: "xsi:type"}, Value: kind}}
	return e.EncodeElement(d.Fault, start)
}

// encodeResponse writes a hook's answer as the simulator would.
func encodeResponse(res interface{}, fault types.BaseMethodFault) (int, []byte) {
	env := soapEnvelope{Env: "http://schemas.xmlsoap.org/soap/envelope/",
		XSD: "http://www.w3.org/2001/XMLSchema", XSI: "http://www.w3.org/2001/XMLSchema-instance"}
	status := http.StatusOK
	if fault != nil {
		f := &soapFault{Code: "ServerFaultCode", String: reflect.TypeOf(fault).Elem().Name()}
		f.Detail.Fault = faultDetail{fault}
		env.Body, status = struct{ Fault *soapFault }{f}, http.StatusInternalServerError
	} else {
		env.Body = &namedResponse{res}
	}
	var out bytes.Buffer
	out.WriteString(xml.Header)
	if err := xml.NewEncoder(&out).Encode(env); err != nil {
		log.Print(err)
	}
	return status, out.Bytes()
}

type namedResponse struct{ res interface{} }

func (n *namedResponse) MarshalXML(e *xml.Encoder, start xml.StartElement) error {
	name := xml.Name{Space: "urn:vim25", Local: reflect.TypeOf(n.res).Elem().Name()}
	if err := e.EncodeToken(start); err != nil {
		return err
	}
	if err := e.EncodeElement(n.res, xml.StartElement{Name: name}); err != nil {
		return err
	}
	return e.EncodeToken(start.End())
}
