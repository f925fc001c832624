/*
 * Lists VM entries as plain strings, each written as a repeated VM child of a BackupVappVmNames
 * element.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("BackupVappVmNames")
class _VappVmNames_Backup {
  
          @XStreamImplicit(itemFieldName="VM")
          protected List<String> vmCuids;
  
  
}
