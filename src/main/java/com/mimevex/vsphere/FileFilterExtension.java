package com.mimevex.vsphere;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class is useful in listing only the required files from a directory. Example: To list only *.vmdk/*.vmx etc.
 */
class FileFilterExtension implements FilenameFilter {

	private String fileExtension;

	/**
	 * Constructor to set the file extension
	 */
	public FileFilterExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/* (non-Javadoc)
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	@Override
	public boolean accept(File dir, String fileName) {
		// The suffix test is case-sensitive, so ".VMDK" is not matched by ".vmdk". A null
		// extension throws on the first call.
		if (fileName.endsWith(fileExtension) && !fileName.startsWith("restorePrefixName")) { // Restored vm files starts with restorePrefixName 
			return true;
		}
		return false;
	}
}
