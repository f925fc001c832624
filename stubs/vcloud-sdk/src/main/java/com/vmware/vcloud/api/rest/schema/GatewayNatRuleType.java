/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

/**
 * No setters, unlike the SDK; only reflection fills these.
 */
public class GatewayNatRuleType extends VCloudExtensibleType {
	private ReferenceType _interface;
	private String originalIp;
	private String originalPort;
	private String translatedIp;
	private String translatedPort;
	private String protocol;
	private String icmpSubType;
	public ReferenceType getInterface() { return _interface; }
	public String getOriginalIp() { return originalIp; }
	public String getOriginalPort() { return originalPort; }
	public String getTranslatedIp() { return translatedIp; }
	public String getTranslatedPort() { return translatedPort; }
	public String getProtocol() { return protocol; }
	public String getIcmpSubType() { return icmpSubType; }
}
