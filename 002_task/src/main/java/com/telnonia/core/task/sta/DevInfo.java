/*
 * Holds one device's statistics record: device, organization and group ids, the traffic total
 * tdnet for the scan period, sip, and the last calculation time. The constructor sets all of them,
 * and plain getters and setters read or replace them.
 */
package com.telnonia.core.task.sta;

public class DevInfo {
	private String devid;
	private String orgid;
	private String grpid;
	private double tdnet;
	/**
	 * sip is the fifth constructor argument, passed between tdnet and calctm.
	 */
	private String sip;
	private String calctm;

	/**
	 * @param devid
	 *            设备ID
	 * @param orgid
	 *            组织ID
	 * @param grpid
	 *            组ID
	 * @param tdnet
	 *            扫描时间内流量统计
	 * @param calctm
	 *            最近统计时间
	 */
	public DevInfo(String devid, String orgid,String grpid, double tdnet, String sip,String calctm){
		super();
		this.devid = devid;
		this.orgid = orgid;
		this.grpid = grpid;
		this.tdnet = tdnet;
		this.sip = sip;
		this.calctm = calctm;
	}

	public String getDevid() {
		return devid;
	}

	public void setDevid(String devid) {
		this.devid = devid;
	}

	public String getOrgid() {
		return orgid;
	}

	public void setOrgid(String orgid) {
		this.orgid = orgid;
	}

	public String getGrpid() {
		return grpid;
	}

	public void setGrpid(String grpid) {
		this.grpid = grpid;
	}

	public double getTdnet() {
		return tdnet;
	}

	public void setTdnet(double tdnet) {
		this.tdnet = tdnet;
	}

	public String getCalctm() {
		return calctm;
	}

	public void setCalctm(String calctm) {
		this.calctm = calctm;
	}

	public String getSip() {
		return sip;
	}

	public void setSip(String sip) {
		this.sip = sip;
	}

}
