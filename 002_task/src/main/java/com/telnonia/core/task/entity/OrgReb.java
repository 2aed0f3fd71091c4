/*
 * Holder that pairs an orgid string with a costInfo string. Both fields are public, so callers can
 * read and write them without the getters and setters.
 */
package com.telnonia.core.task.entity;

public class OrgReb {

    public String orgid;
    public String costInfo;

    public OrgReb(String orgid, String costInfo) {
        this.orgid = orgid;
        this.costInfo = costInfo;
    }

    public String getOrgid() {
        return orgid;
    }

    public void setOrgid(String orgid) {
        this.orgid = orgid;
    }

    public String getCostInfo() {
        return costInfo;
    }

    public void setCostInfo(String costInfo) {
        this.costInfo = costInfo;
    }
}
