/*
 * Describes an organization by name, id and link as XML attributes, with its _Vdc entries written
 * as repeated oVdc child elements.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

 @XStreamAlias("Organizations")
 class _Org{
       @XStreamAsAttribute
       protected String name = null;
       @XStreamAsAttribute
       protected String id = null;
       @XStreamAsAttribute
       protected String link = null;   
       
       @XStreamImplicit(itemFieldName="oVdc")
       protected List <_Vdc> oVdcs = null;
       
       public _Org(){
       }
       
       /**
        * Creates the list on the first call, so an organization with no entries added serializes
        * without any oVdc elements.
        */
       public void addVdc ( _Vdc _vdc ) {
    	   if (oVdcs == null){
    		   oVdcs = new ArrayList <_Vdc> ();}
    	   oVdcs.add (_vdc);
      } 

 }
