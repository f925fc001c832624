/*
 * Pairs a VM's cuid with the name it should get on restore, written as attributes of a VM element.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("VM")
class _VmNames {

    @XStreamAsAttribute
    protected String restoredName;
    
    @XStreamAsAttribute
    protected String cuid;
    
    public _VmNames () {
        restoredName = null;
        cuid = null;
    }
}
