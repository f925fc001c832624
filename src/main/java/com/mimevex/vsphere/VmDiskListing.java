/*
 * Holds one virtual disk's description as flat attributes of an XStream "VmDisk" element, with
 * identity taken from vmDiskUUID alone. Two listings are equal and hash alike exactly when their
 * UUID strings match, so sets and maps of listings collapse entries for the same disk even when
 * other fields such as changeId or diskUsedSpace differ.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("VmDisk")
class VmDiskListing {

	@XStreamAsAttribute
	public int diskUnitNum;
	@XStreamAsAttribute
	public int deviceKey;
	@XStreamAsAttribute
	public boolean isThinProvisioned;
	@XStreamAsAttribute
	public String deviceType;
	@XStreamAsAttribute
	public String changeId;
	@XStreamAsAttribute
	public String vmDiskPath;
	@XStreamAsAttribute
	public String vmDiskName;
	@XStreamAsAttribute
	public String vmDiskLocalName;
	@XStreamAsAttribute
	public String dataStoreName;
	@XStreamAsAttribute
	public String dataStoreType;
	@XStreamAsAttribute
	public String vmDiskUUID;
	@XStreamAsAttribute
	public String dataStoreUUID;
	@XStreamAsAttribute
	public long CapacityInKB;
	@XStreamAsAttribute
	public long diskUsedSpace;
	@XStreamAsAttribute
	public String vmSnapShotDisk;
	@XStreamAsAttribute
	public String diskController;
	@XStreamAsAttribute
	public String vmParentSnapDisk;
	/**
	 * Starts at 0 and is serialized like every other attribute; nothing in this class changes it.
	 */
	@XStreamAsAttribute
	public int diskIncrNum=0;
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;
        if (!(object instanceof VmDiskListing)) {
			return false;
		}
		VmDiskListing vmDisk = (VmDiskListing)object;
		// compareTo returning 0 means the two strings hold the same characters, e.g. "6000C29a"
		// against "6000C29a" gives true and against "6000C29b" gives false.
		if(vmDiskUUID.compareTo(vmDisk.vmDiskUUID)==0){
			result = true;
		}
		return result;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// Uses only vmDiskUUID, the same field equals compares, so equal listings always share a
		// hash code.
		hash = 31 * hash + this.vmDiskUUID.hashCode();
		return hash;
	}
	
	/*Constructor*/
	public VmDiskListing() {
		// Every String field starts as "" rather than null, so a fresh listing can be compared and
		// hashed without a NullPointerException; two fresh listings with no UUID set compare
		// equal.
		diskUnitNum = 0;
		deviceKey = 0;
		diskUsedSpace = 0;
		CapacityInKB = 0;
		diskController ="";
		vmSnapShotDisk = "";
		dataStoreUUID = "";
		vmDiskUUID = "";
		dataStoreType = "";
		dataStoreName = "";
		vmDiskLocalName = "";
		vmDiskName = "";
		vmDiskPath = "";
		changeId="";
		deviceType="";
	}
	
}
