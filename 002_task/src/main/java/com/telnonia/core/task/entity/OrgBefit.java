/*
 * Mutable holder of four int values (orgid, cost, befit and price) that the constructor fills and
 * the getters and setters expose.
 */
package com.telnonia.core.task.entity;

//组织人员，费用，利润，人工费用
public class OrgBefit {
    private int orgid;
    private int cost;
    private int befit;
    private int price;

    /**
     * Arguments come in the order orgid, cost, befit, price. All four are int, so a swapped pair
     * still compiles, and callers must keep to this order.
     */
    public OrgBefit(int orgid, int cost, int befit,int price) {
        this.orgid = orgid;
        this.cost = cost;
        this.befit = befit;
        this.price = price;
    }

    public int getOrgid() {
        return orgid;
    }

    public void setOrgid(int orgid) {
        this.orgid = orgid;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public int getBefit() {
        return befit;
    }

    public void setBefit(int befit) {
        this.befit = befit;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
