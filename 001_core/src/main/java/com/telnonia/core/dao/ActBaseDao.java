package com.telnonia.core.dao;

public class ActBaseDao {
    public static void saveAction(int orgid, String devid, int appuid, long sessid, String reqact, int respcd,
                                  String resprsn, String pubip, double reqdata, String simid, long begintm, String nowtm) {
        // 按日期(MMdd)和4小时时段分表
        int tdhour = Integer.parseInt(nowtm.substring(8, 10)) / 4;
        String td = nowtm.substring(4, 8);
        String sql = "insert into sysaction" + td + tdhour + " (orgid, devid, appuid, sessid, reqact, respcd, resprsn, " +
                "pubip, reqdata, simid, handtm, crttm) VALUES (" +
                orgid + ", '" + escapeSql(devid) + "', " + appuid + ", " + sessid + ", '" + escapeSql(reqact) + "', " + respcd + ", '" + escapeSql(resprsn) + "','" + escapeSql(pubip) + "', " +
                reqdata + ", '" + escapeSql(simid) + "', " + (System.currentTimeMillis() - begintm) + ", " + nowtm + ")";
        RCPService.getActionService().execSql(sql);
    }

    // 转义字符串字面量中的反斜杠和单引号
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
