/*
 * Mutable holder that pairs a devid string with a double dtuse and a cdrids string. The
 * constructor sets all three, the setters can change them, and the class has no logic of its own.
 */
package com.telnonia.core.task.entity;

public class DevCost {
    private String devid;
    private double dtuse;
    private String cdrids;

    public DevCost(String devid, double dtuse, String cdrids) {
        this.devid = devid;
        this.dtuse = dtuse;
        this.cdrids = cdrids;
    }

    public String getDevid() {
        return devid;
    }

    public void setDevid(String devid) {
        this.devid = devid;
    }

    public double getDtuse() {
        return dtuse;
    }

    public void setDtuse(double dtuse) {
        this.dtuse = dtuse;
    }

    public String getCdrids() {
        return cdrids;
    }

    public void setCdrids(String cdrids) {
        this.cdrids = cdrids;
    }
}
