/*
 * Static helpers that send raw SQL through DAOHelper, and every statement, batch and query passes
 * the same key, "action", as the first argument.
 */
package com.telnonia.core.task.dao;

import com.nianzai.base.dao.util.DAOHelper;

import java.util.List;
import java.util.Map;

public class ActBaseDao {

    public static void execSql(String sql) {
        DAOHelper.execute("action", sql);
    }

    public static void execBatch(List<String> sqlList){
        DAOHelper.executeBatch("action",sqlList);
    }

    public static List<Map<String, Object>> getMapList(String sql){
        return DAOHelper.find("action",sql);
    }
}
