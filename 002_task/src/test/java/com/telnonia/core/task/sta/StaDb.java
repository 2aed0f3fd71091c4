package com.telnonia.core.task.sta;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Seeds and reads rows for the sta, iot, cmp and fenci job tests.
 */
public class StaDb {

	public static void exec(String source, String... sqls) {
		for (String sql : sqls) {
			DAOHelper.execute(source, sql);
		}
	}

	/** The first column of the first row as text, or null. */
	public static String get(String source, String sql) {
		List<Object> list = DAOHelper.findOneFiled(source, sql);
		return list.isEmpty() || list.get(0) == null ? null : String.valueOf(list.get(0));
	}

	/** Today's 32 flowcdr tables of source, made with clear's DDL when missing, emptied; returns MMdd. */
	static String cdrTables(String source, Class<?> clear) throws Exception {
		String mmdd = DateTimeUtil.currentDate("MMdd");
		Method ddl = clear.getDeclaredMethod("getCdrSql", String.class);
		ddl.setAccessible(true);
		for (int i = 0; i < 32; i++) {
			exec(source, ((String) ddl.invoke(null, mmdd + i)).replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS"),
					"delete from flowcdr" + mmdd + i);
		}
		return mmdd;
	}

	static void clearDevices() {
		exec("mifi", "delete from device");
		for (int i = 0; i < 32; i++) {
			exec("mifidevice", "delete from device" + i);
		}
	}

	/** Runs a main on a thread of its own and interrupts its sleeps to cut them short. */
	public static void runCut(Runnable main) throws InterruptedException {
		Throwable[] error = new Throwable[1];
		Thread t = new Thread(main);
		t.setUncaughtExceptionHandler((th, e) -> error[0] = e);
		t.start();
		while (t.isAlive()) {
			if (t.getState() == Thread.State.TIMED_WAITING) {
				t.interrupt();
			}
			t.join(50);
		}
		if (error[0] != null) {
			throw new AssertionError(error[0]);
		}
	}
}
