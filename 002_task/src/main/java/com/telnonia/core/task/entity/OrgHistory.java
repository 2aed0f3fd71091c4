package com.telnonia.core.task.entity;

/**
 * A stored day or month rebate total of an organization: its row id and the total so far.
 */
public class OrgHistory {

    private int id;
    private int orgid;
    private int befit;

    public OrgHistory(int id, int orgid, int befit) {
        this.id = id;
        this.orgid = orgid;
        this.befit = befit;
    }

    public int getId() {
        return id;
    }

    public int getOrgid() {
        return orgid;
    }

    public int getBefit() {
        return befit;
    }
}
