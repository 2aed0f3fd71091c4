/*
 * Static helpers that hand SQL strings and entity objects to DAOHelper under the key "cdr". Only
 * saveObj catches failures; the query and execute calls let any exception reach the caller.
 */
package com.telnonia.core.task.dao;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.Tools;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdrBaseDao {
    private static Logger logger = LoggerFactory.getLogger(CdrBaseDao.class.getName());

    /**
     * Returns true only when DAOHelper.save finishes without throwing. Any exception is logged at
     * info level and becomes false, so callers must check the result.
     */
    public static boolean saveObj(Object obj) {
        boolean b = false;
        try {
            DAOHelper.save("cdr", obj);
            b = true;
        } catch (Exception e) {
            logger.info(Tools.getExceptionMessage(e));
        }
        return b;
    }

    public static List<Map<String, Object>> getMapList(String sql){
        return DAOHelper.find("cdr",sql);
    }

    public static void execBatch(List<String> sqlList){
        DAOHelper.executeBatch("cdr",sqlList);
    }

    public static void execSql(String sql){
        DAOHelper.execute("cdr",sql);
    }
}
