/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema.ovf;

public class StartupSectionItem implements java.io.Serializable {
	private String id;
	private int order;
	private Integer startDelay;
	private Boolean waitingForGuest;
	private Integer stopDelay;
	private String startAction;
	private String stopAction;
	public String getId() { return id; }
	public int getOrder() { return order; }
	public void setOrder(int value) { this.order = value; }
	public Integer getStartDelay() { return startDelay; }
	public void setStartDelay(Integer value) { this.startDelay = value; }
	public void setWaitingForGuest(Boolean value) { this.waitingForGuest = value; }
	public Integer getStopDelay() { return stopDelay; }
	public void setStopDelay(Integer value) { this.stopDelay = value; }
	public String getStartAction() { return startAction; }
	public void setStartAction(String value) { this.startAction = value; }
	public String getStopAction() { return stopAction; }
	public void setStopAction(String value) { this.stopAction = value; }
}
