/*
 * Mutable record that holds a suitid, a devid, a double remain and an int limtval.
 */
package com.telnonia.core.task.entity;

public class SuitInfo {
    private int suitid;
    private String devid;
    private double remain;
    private int limtval;

    /**
     * Leaves suitid and limtval at 0, devid null and remain 0.0, so callers must fill the fields
     * through the setters before they use the record.
     */
    public SuitInfo(){

    }

    /**
     * Sets all four fields in declaration order.
     */
    public SuitInfo(int suitid, String devid, double remain, int limtval) {
        this.suitid = suitid;
        this.devid = devid;
        this.remain = remain;
        this.limtval = limtval;
    }

    public int getSuitid() {
        return suitid;
    }

    public void setSuitid(int suitid) {
        this.suitid = suitid;
    }

    public String getDevid() {
        return devid;
    }

    public void setDevid(String devid) {
        this.devid = devid;
    }

    public double getRemain() {
        return remain;
    }

    public void setRemain(double remain) {
        this.remain = remain;
    }

    public int getLimtval() {
        return limtval;
    }

    public void setLimtval(int limtval) {
        this.limtval = limtval;
    }
}
