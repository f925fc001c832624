// Stand-in for VMware vCenter/ESXi: filters each /sdk response down to what vijava 5.1 can parse,
// after the schema that Schema.java reflects from the vijava jar at build time. Elements that are not
// a field of their parent's vijava class are dropped, xsi:types that vijava lacks become their nearest
// known ancestor, enum values that vijava lacks are dropped, and a ManagedObjectReference's plain
// "type" attribute is written before xsi:type (vijava reads the first attribute named "type").
package main

import (
	"bufio"
	"bytes"
	"encoding/xml"
	"os"
	"strings"

	"github.com/vmware/govmomi/vim25/types"
)

var (
	classes = map[string]map[string]string{} // class -> field -> type
	enums   = map[string]map[string]bool{}   // enum -> constants
	returns = map[string]string{}            // SOAP method -> return type
)

func loadSchema(file string) error {
	f, err := os.Open(file)
	if err != nil {
		return err
	}
	defer f.Close()
	s := bufio.NewScanner(f)
	s.Buffer(nil, 1<<20)
	for s.Scan() {
		w := strings.Fields(s.Text())
		switch w[0] {
		case "C":
			fields := map[string]string{}
			for _, fd := range w[2:] {
				i := strings.IndexByte(fd, ':')
				fields[fd[:i]] = fd[i+1:]
			}
			classes[w[1]] = fields
		case "E":
			vals := map[string]bool{}
			for _, v := range w[2:] {
				vals[v] = true
			}
			enums[w[1]] = vals
		case "M":
			returns[w[1]] = w[2]
		}
	}
	return s.Err()
}

// known gives the vijava type for an xsi:type: itself, or the nearest ancestor vijava has.
func known(name string) string {
	if strings.HasPrefix(name, "xsd:") || classes[name] != nil || enums[name] != nil {
		return name
	}
	t, ok := types.TypeFunc()(name)
	for ok && t.NumField() > 0 && t.Field(0).Anonymous {
		t = t.Field(0).Type
		if classes[t.Name()] != nil {
			return t.Name()
		}
	}
	return ""
}

const (
	untyped  = ""  // envelope, body, fault: not checked
	response = "<" // MethodResponse element, whose returnval has the method's return type
	leaf     = "=" // simple value, kept as is
)

type frame struct{ typ, method string }

func attr(t xml.StartElement, space, local string) *xml.Attr {
	for i := range t.Attr {
		if t.Attr[i].Name.Space == space && t.Attr[i].Name.Local == local {
			return &t.Attr[i]
		}
	}
	return nil
}

// childType decides the vijava type of element t under parent; "" and false drop it.
func childType(parent frame, t xml.StartElement) (frame, bool) {
	var xsi *xml.Attr // xsi:type, whatever the prefix bound to the XMLSchema-instance namespace
	for i, a := range t.Attr {
		if a.Name.Local == "type" && a.Name.Space != "" && a.Name.Space != "xmlns" {
			xsi = &t.Attr[i]
		}
	}
	name := t.Name.Local
	var typ string
	switch {
	case parent.typ == leaf:
		return frame{typ: leaf}, true
	case parent.typ == response && name == "returnval":
		typ = returns[parent.method]
		if typ == "" {
			return frame{}, true
		}
	case parent.typ == untyped || parent.typ == response:
		if xsi == nil {
			if strings.HasSuffix(name, "Response") {
				return frame{response, strings.TrimSuffix(name, "Response")}, true
			}
			return frame{}, true
		}
	default:
		fields := classes[parent.typ]
		if fields == nil {
			return frame{typ: leaf}, true
		}
		var ok bool
		if typ, ok = fields[name]; !ok {
			return frame{}, false
		}
	}
	if xsi != nil && !strings.HasPrefix(xsi.Value, "xsd:") {
		if xsi.Value = known(xsi.Value); xsi.Value == "" {
			return frame{}, false
		}
		typ = xsi.Value
	}
	if classes[typ] == nil && enums[typ] == nil {
		typ = leaf
	}
	return frame{typ: typ}, true
}

func filterResponse(in []byte) []byte {
	d := xml.NewDecoder(bytes.NewReader(in))
	var out bytes.Buffer
	stack := []frame{{}}
	for {
		tok, err := d.RawToken()
		if err != nil {
			break
		}
		switch t := tok.(type) {
		case xml.ProcInst:
			out.WriteString("<?" + t.Target + " " + string(t.Inst) + "?>")
		case xml.CharData:
			out.WriteString(textEscaper.Replace(string(t)))
		case xml.EndElement:
			stack = stack[:len(stack)-1]
			out.WriteString("</" + qname(t.Name) + ">")
		case xml.StartElement:
			f, keep := childType(stack[len(stack)-1], t)
			if keep && enums[f.typ] != nil {
				text := readText(d)
				if enums[f.typ][text] {
					writeStart(&out, t)
					out.WriteString(textEscaper.Replace(text))
					out.WriteString("</" + qname(t.Name) + ">")
				}
				continue
			}
			if !keep {
				skip(d)
				continue
			}
			stack = append(stack, f)
			writeStart(&out, t)
		}
	}
	return out.Bytes()
}

// readText reads an element's text up to and including its end.
func readText(d *xml.Decoder) string {
	var b strings.Builder
	for depth := 1; depth > 0; {
		tok, err := d.RawToken()
		if err != nil {
			break
		}
		switch t := tok.(type) {
		case xml.CharData:
			b.Write(t)
		case xml.StartElement:
			depth++
		case xml.EndElement:
			depth--
		}
	}
	return b.String()
}

func skip(d *xml.Decoder) { readText(d) }

func qname(n xml.Name) string {
	if n.Space != "" {
		return n.Space + ":" + n.Local
	}
	return n.Local
}

func writeStart(out *bytes.Buffer, t xml.StartElement) {
	out.WriteString("<" + qname(t.Name))
	if a := attr(t, "", "type"); a != nil { // first, for vijava's MOR parsing
		writeAttr(out, *a)
	}
	for _, a := range t.Attr {
		if a.Name.Space != "" || a.Name.Local != "type" {
			writeAttr(out, a)
		}
	}
	out.WriteString(">")
}

var textEscaper = strings.NewReplacer("&", "&amp;", "<", "&lt;", ">", "&gt;")

func writeAttr(out *bytes.Buffer, a xml.Attr) {
	out.WriteString(" " + qname(a.Name) + `="`)
	_ = xml.EscapeText(out, []byte(a.Value))
	out.WriteString(`"`)
}
