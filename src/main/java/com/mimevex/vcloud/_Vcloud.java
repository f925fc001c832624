/*
 * Builds the root vCloud XML response. It holds organizations added one by one and, on failure, an
 * Exception element; name, status, id and link are written as attributes. Callers fill it through
 * addOrganization and setException, then serialize it with XStream.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>_Vcloud</code> Class contains list of <code>_Org</code>.
 *
 */
@XStreamAlias("vCloud")
class _Vcloud {

    @XStreamAsAttribute
    protected String name;

    @XStreamAsAttribute
    protected String responseStatus;

    @XStreamAsAttribute
    protected String id;

    @XStreamAsAttribute
    protected String link;

    public _Vcloud() {
        name = "StoreGrid";
        responseStatus = "Success";
        id = null;
        link = null;
    }

    /**
     * Implicit, so each _Org is written directly as an Organization child with no wrapper element;
     * the list stays null until the first addOrganization call.
     */
    @XStreamImplicit(itemFieldName = "Organization")
    protected List<_Org> org = null;

    @XStreamAlias("Exception")
    protected _Vexception sgexception = null;

    public void addOrganization(_Org _org) {
        if(org == null)
            org = new ArrayList<>();
        org.add(_org);
    }

    /**
     * After this call responseStatus stays Failed, since nothing here sets it back; a second call
     * replaces the earlier exception.
     */
    public void setException(String msg, String detailedmsg) {
        sgexception = new _Vexception();
        sgexception.message = msg;
        sgexception.detailedmsg = detailedmsg;
        responseStatus = "Failed";
    }
}
