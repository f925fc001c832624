/*
 * Carries one network's type, name and cuid as XML attributes; all three start null and are set by
 * callers.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

class _VcloudNetwork_Listing {

    @XStreamAsAttribute
    protected String type;
    @XStreamAsAttribute
    protected String name;
    @XStreamAsAttribute
    protected String cuid;

    public _VcloudNetwork_Listing() {
        type = null;
        name = null;
        cuid = null;
    }
}
