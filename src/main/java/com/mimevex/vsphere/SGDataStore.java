package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * XStream writes this as a Datastore element with every field as an attribute. The constructor
 * leaves no field null.
 */
@XStreamAlias("Datastore")
class SGDataStore {

    @XStreamAsAttribute
    protected String name;
    @XStreamAsAttribute
    protected String type;
    // Record number of bytes that are allocated to virtual machines and other
    // data files.
    @XStreamAsAttribute
    protected long capacity;

    // Record number of bytes that are available to be allocated.
    @XStreamAsAttribute
    protected long freeSpace;

    // True if the datastore is accessible, False otherwise.
    @XStreamAsAttribute
    protected boolean accessible;
    @XStreamAsAttribute
    protected String url;

    public SGDataStore() {
        name = "";
        type = "";
        capacity = 0;
        freeSpace = 0;
        accessible = false;
        url = "";
    }
}
