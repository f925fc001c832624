/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

/**
 * Getters only: with no setters every field here stays null, while the SDK's JAXB-generated class
 * also has setters.
 */
public class FirewallRuleType extends VCloudExtensibleType {
	private Boolean isEnabled;
	private String id;
	private String description;
	private String policy;
	private FirewallRuleType.Protocols protocols;
	private String icmpSubType;
	private Integer port;
	private String destinationPortRange;
	private String destinationIp;
	private VmSelectionType destinationVm;
	private Integer sourcePort;
	private String sourcePortRange;
	private String sourceIp;
	private String direction;
	private Boolean enableLogging;
	public Boolean isIsEnabled() { return isEnabled; }
	public String getId() { return id; }
	public String getDescription() { return description; }
	public String getPolicy() { return policy; }
	public FirewallRuleType.Protocols getProtocols() { return protocols; }
	public String getIcmpSubType() { return icmpSubType; }
	public Integer getPort() { return port; }
	public String getDestinationPortRange() { return destinationPortRange; }
	public String getDestinationIp() { return destinationIp; }
	public VmSelectionType getDestinationVm() { return destinationVm; }
	public Integer getSourcePort() { return sourcePort; }
	public String getSourcePortRange() { return sourcePortRange; }
	public String getSourceIp() { return sourceIp; }
	public String getDirection() { return direction; }
	public Boolean isEnableLogging() { return enableLogging; }

	public static class Protocols implements java.io.Serializable {
		private Boolean any;
		private Boolean icmp;
		private Boolean tcp;
		private Boolean udp;
		public Boolean isAny() { return any; }
		public Boolean isIcmp() { return icmp; }
		public Boolean isTcp() { return tcp; }
		public Boolean isUdp() { return udp; }
	}
}
