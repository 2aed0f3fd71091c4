/*
 * Records one device action as a row in a table chosen from the timestamp, building the insert as
 * a string and running it through the remote action service.
 */
package com.telnonia.core.dao;

import com.telnonia.core.util.ProjectTools;

public class ActBaseDao {
    public static void saveAction(int orgid, String devid, int appuid, long sessid, String reqact, int respcd,
                                  String resprsn, String pubip, double reqdata, String simid, long begintm, String nowtm) {
        // 按日期(MMdd)和4小时时段分表
        int tdhour = Integer.parseInt(nowtm.substring(8, 10)) / 4;
        String td = nowtm.substring(4, 8);
        // handtm is the milliseconds elapsed since begintm, and nowtm goes in unquoted as crttm,
        // so it must be numeric.
        String sql = "insert into sysaction" + td + tdhour + " (orgid, devid, appuid, sessid, reqact, respcd, resprsn, " +
                "pubip, reqdata, simid, handtm, crttm) VALUES (" +
                orgid + ", '" + ProjectTools.escapeSql(devid) + "', " + appuid + ", " + sessid + ", '" + ProjectTools.escapeSql(reqact) + "', " + respcd + ", '" + ProjectTools.escapeSql(resprsn) + "','" + ProjectTools.escapeSql(pubip) + "', " +
                reqdata + ", '" + ProjectTools.escapeSql(simid) + "', " + (System.currentTimeMillis() - begintm) + ", " + nowtm + ")";
        RCPService.getActionService().execSql(sql);
    }
}
