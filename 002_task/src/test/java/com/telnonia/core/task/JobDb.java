package com.telnonia.core.task;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.act.ActionClear;
import com.telnonia.core.task.util.ProjectTools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Seeds and reads rows for the job tests, and runs a job's main with its sleeps cut short.
 */
public class JobDb {

	public static final String A = "861000000000001", B = "861000000000002", C = "861000000000003", D = "861000000000004",
			E = "861000000000005", NOTCLOSE = "50012304150075";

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

	public static List<Object> col(String source, String sql) {
		return DAOHelper.findOneFiled(source, sql);
	}

	public static List<Object> row(String source, String sql) {
		return new ArrayList<Object>(DAOHelper.find(source, sql).get(0).values());
	}

	public static String day(int days, String pattern) {
		return DateTimeUtil.addDay(new Date(), days, pattern);
	}

	/** Deletes from the tables prefix0..31 of source the rows matching where ("" for all). */
	public static void clearShards(String source, String prefix, String where) {
		for (int i = 0; i < 32; i++) {
			exec(source, "delete from " + prefix + i + where);
		}
	}

	public static void clearDevices() {
		exec("mifi", "delete from device");
		clearShards("mifidevice", "device", "");
	}

	public static void clearIccids() {
		clearShards("ufiiccid", "iccid", "");
	}

	/** A device row in its shard table, and in mifi.device too when inMifi. */
	public static void device(boolean inMifi, String devid, String cols, String vals) {
		String sql = "insert into %s(devid," + cols + ") values ('" + devid + "'," + vals + ")";
		if (inMifi) {
			exec("mifi", String.format(sql, "device"));
		}
		exec("mifidevice", String.format(sql, ProjectTools.getTableNameBySN(devid)));
	}

	/** cols of devid joined by ':', from mifi.device (inMifi) or from its shard table. */
	public static String dev(boolean inMifi, String devid, String cols) {
		return get(inMifi ? "mifi" : "mifidevice", "select concat_ws(':'," + cols + ") from "
				+ (inMifi ? "device" : ProjectTools.getTableNameBySN(devid)) + " where devid='" + devid + "'");
	}

	/** This hour's sysaction table, made with ActionClear's DDL when missing. */
	public static String actionTable() throws Exception {
		String name = DateTimeUtil.currentDate("MMdd") + Integer.parseInt(DateTimeUtil.currentDate("HH")) / 4;
		Method ddl = ActionClear.class.getDeclaredMethod("getActSql", String.class);
		ddl.setAccessible(true);
		exec("action", ((String) ddl.invoke(null, name)).replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS"));
		return "sysaction" + name;
	}

	/** Today's 32 flowcdr tables of source, made with clear's DDL when missing, emptied; returns MMdd. */
	public static String cdrTables(String source, Class<?> clear) throws Exception {
		String mmdd = DateTimeUtil.currentDate("MMdd");
		Method ddl = clear.getDeclaredMethod("getCdrSql", String.class);
		ddl.setAccessible(true);
		for (int i = 0; i < 32; i++) {
			exec(source, ((String) ddl.invoke(null, mmdd + i)).replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS"),
					"delete from flowcdr" + mmdd + i);
		}
		return mmdd;
	}

	/** n update reports of data KB each from devid. */
	public static void reports(String table, String devid, int n, int data) {
		exec("action", "insert into " + table + "(devid,reqact,reqdata) values "
				+ String.join(",", Collections.nCopies(n, "('" + devid + "','update'," + data + ")")));
	}

	/** What main prints. */
	public static String out(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString(StandardCharsets.UTF_8);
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
