/*
 * Static helpers that pass raw SQL queries, single statements and batches to DAOHelper, and each
 * call uses the key "simp".
 */
package com.telnonia.core.task.dao;

import com.nianzai.base.dao.util.DAOHelper;

import java.util.List;
import java.util.Map;

public class SimpBaseDao {

    public static List<Map<String, Object>> getMapList(String sql){
        return DAOHelper.find("simp",sql);
    }

    public static void execBatch(List<String> sqlList){
        DAOHelper.executeBatch("simp",sqlList);
    }

    public static void execSql(String sql){
        DAOHelper.execute("simp",sql);
    }
}
