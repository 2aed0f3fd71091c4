// Stand-in for the com.nianzai data-access library (not served by any registry): only the members the
// project calls. Each data-source name maps to a MariaDB database in dao.properties; the work is handed
// on to commons-dbutils, whose row maps are case-insensitive.
package com.nianzai.base.dao.util;

import com.nianzai.util.PropertiesUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;

public class DAOHelper {

    private static final Map<String, Connection> connections = new HashMap<String, Connection>();
    private static final QueryRunner runner = new QueryRunner();

    private static synchronized Connection connection(String source) throws SQLException {
        Connection conn = connections.get(source);
        if (conn == null || !conn.isValid(2)) {
            String db = PropertiesUtil.getValue("dao", source);
            if (db == null) {
                throw new IllegalArgumentException("no data source " + source + " in dao.properties");
            }
            conn = DriverManager.getConnection(PropertiesUtil.getValue("dao", "url") + db,
                    PropertiesUtil.getValue("dao", "user"), PropertiesUtil.getValue("dao", "password"));
            connections.put(source, conn);
        }
        return conn;
    }

    public static synchronized List<Map<String, Object>> find(String source, String sql) {
        try {
            return runner.query(connection(source), sql, new MapListHandler());
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** The first column of every row. */
    public static synchronized List<Object> findOneFiled(String source, String sql) {
        try {
            return runner.query(connection(source), sql, new ColumnListHandler<Object>(1));
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static synchronized int execute(String source, String sql) {
        try {
            return runner.update(connection(source), sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static synchronized void executeBatch(String source, List<String> sqlList) {
        try (Statement st = connection(source).createStatement()) {
            for (String sql : sqlList) {
                st.addBatch(sql);
            }
            st.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Inserts the non-null fields of obj into the table named by its class, lowercased. */
    public static synchronized void save(String source, Object obj) {
        List<String> names = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        for (Field f : obj.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            try {
                if (f.get(obj) != null) {
                    names.add(f.getName());
                    values.add(f.get(obj));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        String marks = String.join(",", java.util.Collections.nCopies(names.size(), "?"));
        String sql = "insert into " + obj.getClass().getSimpleName().toLowerCase() + " (" + String.join(",", names) + ") values (" + marks + ")";
        try {
            runner.update(connection(source), sql, values.toArray());
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }
}
