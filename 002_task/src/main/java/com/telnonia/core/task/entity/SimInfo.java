/*
 * Mutable record that describes one SIM by simid and iccid, with rest, stat, t and td values for
 * loc and for net plus an int tddate. One constructor fills only the net values; the other fills
 * every field.
 */
package com.telnonia.core.task.entity;

public class SimInfo {
    private int simid;
    private String iccid;
    private double restloc;
    private int locstat;
    private double restnet;
    private int netstat;
    private double tloc;
    private double tnet;
    private double tdloc;
    private double tdnet;
    /**
     * tddate is a plain int, not a date type, and its meaning is set by whoever builds the record.
     */
    private int tddate;

    /**
     * With this form restloc, tloc and tdloc stay 0.0 and locstat and netstat stay 0, so a reader
     * cannot tell an unset loc value from a real zero.
     */
    public SimInfo(int simid, String iccid, double restnet, double tnet, double tdnet, int tddate) {
        this.simid = simid;
        this.iccid = iccid;
        this.restnet = restnet;
        this.tnet = tnet;
        this.tdnet = tdnet;
        this.tddate = tddate;
    }

    /**
     * Takes eleven values in field order: simid, iccid, restloc, locstat, restnet, netstat, then
     * tloc, tnet, tdloc, tdnet and tddate. Neighbouring doubles share a type, so a misplaced
     * argument among them still compiles.
     */
    public SimInfo(int simid, String iccid, double restloc, int locstat, double restnet, int netstat, double tloc, double tnet, double tdloc, double tdnet, int tddate) {
        this.simid = simid;
        this.iccid = iccid;
        this.restloc = restloc;
        this.locstat = locstat;
        this.restnet = restnet;
        this.netstat = netstat;
        this.tloc = tloc;
        this.tnet = tnet;
        this.tdloc = tdloc;
        this.tdnet = tdnet;
        this.tddate = tddate;
    }

    public int getSimid() {
        return simid;
    }

    public void setSimid(int simid) {
        this.simid = simid;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public double getRestloc() {
        return restloc;
    }

    public void setRestloc(double restloc) {
        this.restloc = restloc;
    }

    public int getLocstat() {
        return locstat;
    }

    public void setLocstat(int locstat) {
        this.locstat = locstat;
    }

    public double getRestnet() {
        return restnet;
    }

    public void setRestnet(double restnet) {
        this.restnet = restnet;
    }

    public int getNetstat() {
        return netstat;
    }

    public void setNetstat(int netstat) {
        this.netstat = netstat;
    }

    public double getTloc() {
        return tloc;
    }

    public void setTloc(double tloc) {
        this.tloc = tloc;
    }

    public double getTnet() {
        return tnet;
    }

    public void setTnet(double tnet) {
        this.tnet = tnet;
    }

    public double getTdloc() {
        return tdloc;
    }

    public void setTdloc(double tdloc) {
        this.tdloc = tdloc;
    }

    public double getTdnet() {
        return tdnet;
    }

    public void setTdnet(double tdnet) {
        this.tdnet = tdnet;
    }

    public int getTddate() {
        return tddate;
    }

    public void setTddate(int tddate) {
        this.tddate = tddate;
    }
}
