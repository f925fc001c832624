/*
 * Describes a network for restore as XML attributes, pairing its oldCuid with the newCuid it maps
 * to, plus type and name.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

class _VcloudNetwork_Restore {

    @XStreamAsAttribute
    protected String type;
    @XStreamAsAttribute
    protected String name;
    @XStreamAsAttribute
    protected String oldCuid;
    @XStreamAsAttribute
    protected String newCuid;

    public _VcloudNetwork_Restore() {
        type = null;
        name = null;
        oldCuid = null;
        newCuid = null;
    }
}
