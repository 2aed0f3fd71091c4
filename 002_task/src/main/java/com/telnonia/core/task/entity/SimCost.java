/*
 * Mutable record for one iccid and its double dtuse, which can also carry custnum, grpid and
 * flowmd when built with the longer constructor.
 */
package com.telnonia.core.task.entity;

public class SimCost {
    private String iccid;
    private double dtuse;
    private String custnum;
    private String grpid;
    private int flowmd;

    /**
     * Sets only iccid and dtuse. custnum and grpid stay null and flowmd stays 0, so anything
     * reading them must allow for these defaults.
     */
    public SimCost(String iccid, double dtuse) {
        this.iccid = iccid;
        this.dtuse = dtuse;
    }

    /**
     * Takes all five values. custnum and grpid are both String, so swapping them still compiles.
     */
    public SimCost(String iccid, double dtuse, String custnum, String grpid, int flowmd) {
        this.iccid = iccid;
        this.dtuse = dtuse;
        this.custnum = custnum;
        this.grpid = grpid;
        this.flowmd = flowmd;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public double getDtuse() {
        return dtuse;
    }

    public void setDtuse(double dtuse) {
        this.dtuse = dtuse;
    }

    public String getCustnum() {
        return custnum;
    }

    public void setCustnum(String custnum) {
        this.custnum = custnum;
    }

    public String getGrpid() {
        return grpid;
    }

    public void setGrpid(String grpid) {
        this.grpid = grpid;
    }

    public int getFlowmd() {
        return flowmd;
    }

    public void setFlowmd(int flowmd) {
        this.flowmd = flowmd;
    }
}
