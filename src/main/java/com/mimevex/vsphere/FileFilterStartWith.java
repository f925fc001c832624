package com.mimevex.vsphere;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class is useful in listing only the required files from a directory. Example: To list only 13/14 etc.
 */
class FileFilterStartWith implements FilenameFilter {

	private String startWith;

	/**
	 * Constructor to set the file name prefix
	 */
	public FileFilterStartWith(String startWith) {
		this.startWith = startWith;
	}

	/* (non-Javadoc)
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	@Override
	public boolean accept(File dir, String fileName) {
			// The prefix test is case-sensitive and ignores dir, so only the bare file name
			// decides the result.
			return fileName.startsWith(startWith);		
	}
}
