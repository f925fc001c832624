/*
 * Maps a RestoreVappVmNames XML element whose VM children each become one _VmNames entry in
 * vmNames.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("RestoreVappVmNames")
class _VappVmNames_Restore {

    @XStreamImplicit(itemFieldName = "VM")
    protected List<_VmNames> vmNames;
}
