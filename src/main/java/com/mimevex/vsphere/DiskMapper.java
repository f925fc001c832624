package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Mapper")
class DiskMapper {
	
	public DiskMapper() {
		// default Constructor
	}

	@XStreamAsAttribute
	protected String diskName; // Disk name

	@XStreamAsAttribute
	protected String modifiedDiskName; // modified Disk name

	@XStreamAsAttribute
	protected String vmDiskUuid; //vm disk uuid

	@XStreamAsAttribute
	protected String modifiedvmDiskUuid; //modified vm disk uuid

	/**
	 * Both keys are primitive ints, so they read as 0 when never set.
	 */
	@XStreamAsAttribute
	protected int diskKey; //disk Key

	@XStreamAsAttribute
	protected int modifiedDiskKey; //modified disk Key
	
	/**
	 * Two mappers are equal when diskKey and vmDiskUuid match; names and the modified fields are
	 * ignored. vmDiskUuid must be non-null on both sides, or compareTo throws.
	 */
	@Override
	public boolean equals(Object object) {
		boolean result = false; // default value
		if((object instanceof DiskMapper) == false) {
			return false;
		}
		DiskMapper vmDisk = (DiskMapper) object;
		if(this.diskKey == vmDisk.diskKey && (this.vmDiskUuid.compareTo(vmDisk.vmDiskUuid) == 0)) {
			result = true;
		}
		return result;
	}
	
	// Uses only the fields compared in equals
	@Override
	public int hashCode() {
		// Example: diskKey 2000 gives 31*7+2000 = 2217, then 31*2217 plus the uuid hash. A null
		// vmDiskUuid throws here too.
		int hash = 7;
		hash = 31 * hash + this.diskKey;
		hash = 31 * hash + this.vmDiskUuid.hashCode();
		return hash;
	}  

}
