/*
 * Static helpers that pass SQL to DAOHelper under the key "mifi", plus a lookup that builds a
 * comma-separated list of organize ids.
 */
package com.telnonia.core.task.dao;

import com.nianzai.base.dao.util.DAOHelper;

import java.util.List;
import java.util.Map;

public class MifiBaseDao {

    public static List<Map<String, Object>> getMapList(String sql){
        return DAOHelper.find("mifi",sql);
    }

    public static void execBatch(List<String> sqlList){
        DAOHelper.executeBatch("mifi",sqlList);
    }

    public static void execSql(String sql){
        DAOHelper.execute("mifi",sql);
    }

    public static String getOrgids(int orgid){
        // Matches the row whose id is orgid and every row whose pids contains ",orgid,". For
        // example, rows 5, 12 and 30 build ",5,12,30", and substring(1) returns "5,12,30"; at
        // least one row must match, or substring(1) throws.
        String sql = "select id from organize where pids like '%,"+orgid+",%' or id="+orgid;
        List<Map<String, Object>> reslst = MifiBaseDao.getMapList(sql);
        StringBuffer orgbuf = new StringBuffer();
        for(Map<String, Object> map : reslst){
            orgbuf.append(","+map.get("id"));
        }
        return orgbuf.substring(1);
    }
}
