/*
 * Models a vdc XML element with name, id and link attributes and three child lists of vApps, vApp
 * templates and media, each filled through its own add method.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("vdc")
class _Vdc {

    @XStreamAsAttribute
    protected String name;

    @XStreamAsAttribute
    protected String id;

    @XStreamAsAttribute
    protected String link;

    public _Vdc() {
        name = null;
        id = null;
        link = null;

    }

    /**
     * These lists are not implicit, so each is written inside a wrapper element named after the
     * field; each stays null until its add method first runs.
     */
    protected List<_Vapp> vApps = null;

    protected List<_VappTemplate> vAppTemplates = null;

    protected List<_Media> media = null;

    public void addVapp(_Vapp _vapp) {
        if(vApps == null)
            vApps = new ArrayList<>();
        vApps.add(_vapp);
    }

    public void addVapptemplate(_VappTemplate _vappTemplate) {
        if(vAppTemplates == null)
            vAppTemplates = new ArrayList<>();
        vAppTemplates.add(_vappTemplate);
    }

    public void addMedia(_Media _media) {
        if(media == null)
            media = new ArrayList<>();
        media.add(_media);
    }
}
