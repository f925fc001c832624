/*
 * Holds networks to restore as repeated Network children of a CloudNetwork element, with no
 * wrapping list element.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("CloudNetwork")
class _RestoreNetworks { 
  
           	   @XStreamImplicit(itemFieldName="Network")
               protected List<_VcloudNetwork_Restore> vcloudNetworks;
              
    }
