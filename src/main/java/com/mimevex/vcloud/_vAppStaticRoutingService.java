/*
 * Models a StaticRoutingService element with an isEnabled attribute and its routes, added one at a
 * time through addStaticRoute.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("StaticRoutingService")
class _vAppStaticRoutingService {

    @XStreamAsAttribute
    protected String isEnabled;

    /**
     * Implicit, so each route is written as a StaticRoute child with no wrapper element; the list
     * is null until the first route is added.
     */
    @XStreamImplicit(itemFieldName = "StaticRoute")
    protected List<_StaticRoute> StaticRoutes = null;

    public _vAppStaticRoutingService() {
        isEnabled = null;
    }

    public void addStaticRoute(_StaticRoute _route) {
        if(StaticRoutes == null)
            StaticRoutes = new ArrayList<>();
        StaticRoutes.add(_route);
    }
}
