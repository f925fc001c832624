/*
 * Writes a VMware .vmx configuration for a new VM into a temporary directory and reports the
 * outcome as a two-element array, {"Success", absolute path} or {"Failed", message}. buildVmFile
 * stores hostVersion in a field, builds the whole text, and resolves guestOS through
 * processOsType, which splits the raw OS string into the osType, osBitVersion and is64bitOs
 * fields. For Windows guests parseWindowsOs turns those fields into an internal key and
 * getVmwOsType maps that key to a VMware guest type, reading hostVersion. The helpers therefore
 * depend on fields set earlier in the same call, so hostVersion must be assigned before guestOS is
 * resolved.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VmxBuilder {
	private Logger vLogger = null;
	private String hostVersion = null;
	/**
	 * Defaults to true and is overwritten only when processOsType gets a non-blank OS string.
	 */
	private boolean is64bitOs = true;

	public VmxBuilder(Logger vLogger) {
		super();
		this.vLogger = vLogger;
	}

	/* Builds the VMX file and returns its status and path */
	String[] buildVmFile(String hostVersion, String vmHwVersion, String vmName, String rawOsType, String iUuid,
			String tempLocation) {
		vLogger.debug("VmxBuilder :: Entry : ");
		vLogger.debug("hostVersion - {}, vmHwVersionvmName - {}, Os - {}, tempLocation - {}", hostVersion, vmHwVersion, vmName, rawOsType,
				tempLocation);
		// Kept in a field because getVmwOsType reads it to decide whether Windows 8 and 2012 types
		// are mapped; it must be set before processOsType runs.
		this.hostVersion = hostVersion; 
		StringBuilder vmxStrBuilder = new StringBuilder();
		vmxStrBuilder.append(".encoding = \"UTF-8\"\n");
		vmxStrBuilder.append("config.version = \"8\"\n");
		// The hardware version is inserted verbatim, so the caller must pass a value the host
		// accepts.
		vmxStrBuilder.append("virtualHW.version = \"" + vmHwVersion + "\"\n");
		vmxStrBuilder.append("pciBridge0.present = \"TRUE\"\n");
		vmxStrBuilder.append("pciBridge4.present = \"TRUE\"\n");
		vmxStrBuilder.append("pciBridge4.virtualDev = \"pcieRootPort\"\n");
		vmxStrBuilder.append("pciBridge4.functions = \"8\"\n");
		vmxStrBuilder.append("pciBridge5.present = \"TRUE\"\n");
		vmxStrBuilder.append("pciBridge5.virtualDev = \"pcieRootPort\"\n");
		vmxStrBuilder.append("pciBridge5.functions = \"8\"\n");
		vmxStrBuilder.append("pciBridge6.present = \"TRUE\"\n");
		vmxStrBuilder.append("pciBridge6.virtualDev = \"pcieRootPort\"\n");
		vmxStrBuilder.append("pciBridge6.functions = \"8\"\n");
		vmxStrBuilder.append("pciBridge7.present = \"TRUE\"\n");
		vmxStrBuilder.append("pciBridge7.virtualDev = \"pcieRootPort\"\n");
		vmxStrBuilder.append("pciBridge7.functions = \"8\"\n");
		vmxStrBuilder.append("vmci0.present = \"TRUE\"\n");
		vmxStrBuilder.append("hpet0.present = \"TRUE\"\n");
		// These entries use vmName as passed in; the renaming loop below changes only the .vmx
		// file name, not the names written inside it.
		vmxStrBuilder.append("nvram = \"" + vmName + ".nvram\"\n");
		vmxStrBuilder.append("virtualHW.productCompatibility = \"hosted\"\n");
		vmxStrBuilder.append("powerType.powerOff = \"soft\"\n");
		vmxStrBuilder.append("powerType.powerOn = \"hard\"\n");
		vmxStrBuilder.append("powerType.suspend = \"hard\"\n");
		vmxStrBuilder.append("powerType.reset = \"soft\"\n");
		vmxStrBuilder.append("displayName = \"" + vmName + "\"\n");
		vmxStrBuilder.append("extendedConfigFile = \"" + vmName + ".vmxf\"\n");
		vmxStrBuilder.append("floppy0.present = \"TRUE\"\n");
		vmxStrBuilder.append("scsi0.virtualDev = \"lsisas1068\"\n");
		vmxStrBuilder.append("scsi0.present = \"TRUE\"\n");
		vmxStrBuilder.append("scsi0.sharedBus = \"none\"\n");
		vmxStrBuilder.append("memsize = \"2048\"\n");
		vmxStrBuilder.append("ide1:0.present = \"TRUE\"\n");
		vmxStrBuilder.append("ide1:0.clientDevice = \"TRUE\"\n");
		vmxStrBuilder.append("ide1:0.deviceType = \"cdrom-raw\"\n");
		vmxStrBuilder.append("ide1:0.startConnected = \"FALSE\"\n");
		vmxStrBuilder.append("floppy0.startConnected = \"FALSE\"\n");
		vmxStrBuilder.append("floppy0.fileName = \"\"\n");
		vmxStrBuilder.append("floppy0.clientDevice = \"TRUE\"\n");
		vmxStrBuilder.append("ethernet0.present = \"TRUE\"\n");
		vmxStrBuilder.append("ethernet0.networkName = \"VM Network\"\n");
		vmxStrBuilder.append("ethernet0.addressType = \"generated\"\n");
		vmxStrBuilder.append("ctkEnabled = \"FALSE\"\n");
		vmxStrBuilder.append("ethernet0.generatedAddress = \"\"\n");
		// Calling processOsType here also sets osType, osBitVersion and is64bitOs as a side
		// effect.
		vmxStrBuilder.append("guestOS = \"" + processOsType(rawOsType) + "\"\n");
		vmxStrBuilder.append("vc.uuid = \"" + iUuid + "\"\n");
		vmxStrBuilder.append("uuid.action = \"create\"\n");
		vmxStrBuilder.append("cleanShutdown = \"TRUE\"\n");
		vmxStrBuilder.append("replay.supported = \"FALSE\"\n");
		vmxStrBuilder.append("replay.filename = \"\"\n");
		vmxStrBuilder.append("ide0:0.redo = \"\"\n");
		vmxStrBuilder.append("ethernet0.generatedAddressOffset = \"0\"\n");
		vmxStrBuilder.append("evcCompatibilityMode = \"FALSE\"\n");
		vmxStrBuilder.append("softPowerOff = \"FALSE\"\n");
		String vmxFileName = tempLocation + File.separator + vmName + ".vmx";
		try {
			File file = null;
			boolean isFileNotCreated = true;
			// append a suffix to the VM name until an unused file name is found
			while (isFileNotCreated) {
				file = new File(vmxFileName);
				// Each loop pass checks the current candidate; only a name with no existing file
				// is created.
				if (!file.exists()) {
					try {
						file.createNewFile();
						vmxFileName = file.getAbsolutePath();
						isFileNotCreated = false;
					} catch (IOException e) {
						vLogger.debug("Unable to  create " + vmxFileName + " in " + tempLocation + ", Make sure it has required permissions : " + e);
						// Failure is reported through the returned array rather than an exception,
						// so callers must test element 0.
						return new String[] { "Failed", "Unable to  create " + vmxFileName + " in " + tempLocation + ", Make sure it has required permissions" };
					}
				} else {
					// The suffix is appended to the already suffixed name: "Vm1.vmx" taken gives
					// "Vm1ReStOrEd.vmx", and if that exists too, "Vm1ReStOrEdReStOrEd.vmx".
					vmName = vmName + "ReStOrEd";
					vmxFileName = tempLocation + File.separator + vmName + ".vmx";
				}

			}
			file.setExecutable(true);
			file.setReadable(true);
			file.setWritable(true);
			// try-with-resources closes the BufferedWriter and the FileWriter, flushing the text;
			// the FileWriter replaces the empty file just created.
			try (FileWriter fw = new FileWriter(file.getAbsoluteFile()); BufferedWriter bw = new BufferedWriter(fw)) {
				bw.write(vmxStrBuilder.toString());
			}
		} catch (Exception e) {
			vLogger.debug("buildVmFile : Exception - {}", e);
			vLogger.debug("Unable to Create VMX file");
			return new String[] { "Failed", "Unable to Create VMX file" };
		}
		vLogger.debug("VmxBuilder :: Exit : " + vmxFileName);
		return new String[] { "Success", vmxFileName };
	}

	/**
	 * Set by processOsType and read by parseWindowsOs, so their values come from the most recent
	 * OS string parsed by this instance.
	 */
	String osType = null;
	String osBitVersion = null;

	private String processOsType(String rawOsType) {
		if (rawOsType != null && rawOsType.trim().length() != 0) {
			// Splits on the last comma: "Microsoft Windows 7 Professional, 64-bit" gives osType
			// "Microsoft Windows 7 Professional" and osBitVersion "64-bit". With no comma the
			// index is -1, so both parts become the whole string.
			int separatorIndex = rawOsType.lastIndexOf(',');
			osType = separatorIndex < 0 ? rawOsType : rawOsType.substring(0, separatorIndex);
			osBitVersion = rawOsType.substring(separatorIndex + 1).trim();
			System.out.println(osType);
			System.out.println(osBitVersion);
			// Only an exact "32-bit" counts as 32-bit; any other suffix, including a missing one,
			// is treated as 64-bit.
			is64bitOs = !osBitVersion.equals("32-bit");

			// "Microsoft" is matched case-sensitively, while "windows" is matched in any case.
			if (osType.contains("Microsoft") || osType.toLowerCase().contains("windows")) {
				return parseWindowsOs();
			} else {
				if (is64bitOs) {
					return "other-64";
				} else {
					return "other";
				}
			}
		} else {
			// Null or blank input returns "other-64" without touching osType, osBitVersion or
			// is64bitOs.
			return "other-64";
		}
	}

	/**
	 * Builds an internal key by substring checks on osType, testing "server" first and the more
	 * specific words before the fallbacks; a server string naming none of 2003, 2008 or 2012
	 * leaves the key null, which the lookup never finds, so the result falls back to "other" or
	 * "other-64".
	 */
	private String parseWindowsOs() {
		String sgOsType = null;
		if (osType.toLowerCase().contains("server")) {
			if (osType.contains("2003")) {
				if (osType.contains("Web")) {
					sgOsType = "win2003ServWeb";
				} else if (osType.contains("Standard")) {
					sgOsType = "win2003ServStd";
				} else if (osType.contains("Enterprise")) {
					sgOsType = "win2003ServEnt";
				} else if (osType.contains("Datacenter")) {
					sgOsType = "win2003ServDc";
				} else if (osType.contains("Small")) {
					sgOsType = "win2003ServSb";
				} else {
					sgOsType = "win2003ServEnt";
				}
			} else if (osType.contains("2008")) {
				if (osType.contains("R2")) {
					sgOsType = "win2008R2Serv";
				} else {
					sgOsType = "win2008Serv";
				}
			} else if (osType.contains("2012")) {
				sgOsType = "win2012Serv";
			}
		} else {
			if (osType.contains("XP")) {
				if (osType.contains("Home")) {
					sgOsType = "winXpHome";
				} else {
					sgOsType = "winXpPro";
				}
			} else if (osType.contains("Vista")) {
				sgOsType = "winVista";
			} else if (osType.contains(" 7")) {
				sgOsType = "win7";
			} else if (osType.contains(" 8")) {
				sgOsType = "win8";
			} else {
				sgOsType = "unknown";
			}
		}
		if (is64bitOs) {
			// Example: "Microsoft Windows 7 Professional, 64-bit" gives "win7_64bit", which
			// getVmwOsType maps to "windows7-64".
			sgOsType += "_64bit";
		}
		return getVmwOsType(sgOsType);
	}

	private String getVmwOsType(String sgOsType) {
		// The map is rebuilt on every call; some keys exist only in one width, so
		// "win2003ServWeb_64bit" or a 32-bit "win2008R2Serv" is not found and falls back to the
		// generic type.
		Map<String, String> os_map = new HashMap<String, String>();
		/* key is SymbioGuard6 OS Type , value is VMware OS type */
		// 32-bit only
		os_map.put("win2003ServWeb", "winNetWeb");
		// 32 & 64 bit
		os_map.put("win2003ServStd", "winNetStandard");
		os_map.put("win2003ServStd_64bit", "winNetStandard-64");
		os_map.put("win2003ServEnt", "winNetEnterprise");
		os_map.put("win2003ServEnt_64bit", "winNetEnterprise-64");
		os_map.put("win2003ServDc", "winNetDatacenter");
		os_map.put("win2003ServDc_64bit", "winNetDatacenter-64");
		// 32-bit only
		os_map.put("win2003ServSb", "winNetBusiness");
		// 32 & 64-bit
		os_map.put("win2008Serv", "longhorn");
		os_map.put("win2008Serv_64bit", "longhorn-64");
		// 32-bit only
		os_map.put("winXpHome", "winXPHome");
		// 32 & 64-bit
		os_map.put("winXpPro", "winxppro");
		os_map.put("winXpPro_64bit", "winXPPro-64");
		// 32 & 64-bit
		os_map.put("winVista", "winVista");
		os_map.put("winVista_64bit", "winVista-64");
		// 32 & 64-bit
		os_map.put("win7", "windows7");
		os_map.put("win7_64bit", "windows7-64");
		os_map.put("win2008R2Serv_64bit", "windows7srv-64");

		// windows 8 types are not mapped for 4.x hosts
		if (!hostVersion.startsWith("4")) {
			// 32 & 64-bit
			os_map.put("win8", "windows8");
			os_map.put("win8_64bit", "windows8-64");
			os_map.put("win2012Serv_64bit", "windows8srv-64");
		}

		String vmOsType = os_map.get(sgOsType);
		// The fallback follows is64bitOs, the same width flag that chose the key suffix.
		if (vmOsType == null) {
			if (is64bitOs)
				vmOsType = "other-64";
			else
				vmOsType = "other";
		}
		vLogger.debug(sgOsType + " : " + vmOsType);
		return vmOsType;
	}

}
