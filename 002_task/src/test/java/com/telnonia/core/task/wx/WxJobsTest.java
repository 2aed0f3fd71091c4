/*
 * Checks the WeChat notification jobs with web stubs started once for the whole class. Before each
 * test, the outbox is deleted, org 3's devices are removed from the device shards, and appuser is
 * reset to users 1 and 2 with openids. A test adds org 3 devices, runs one job, and reads the
 * outbox back line by line. Each line must name the recipient's openid, the device and the
 * template. For packageExpire, each affected suite's flag must also be set.
 */
package com.telnonia.core.task.wx;

import static com.telnonia.core.task.JobDb.clearShards;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.JobDb;
import com.telnonia.stubs.WebStubs;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The WeChat jobs against the WeChat stand-in: each message taken is a line of its outbox. */
public class WxJobsTest {

	/**
	 * Deleted before each test, so sent() counts only that test's messages.
	 */
	private static final File outbox = WebStubs.stubsDir("target/wx-outbox.txt");

	/**
	 * Started once per class, unlike the other job tests, so every test here shares one stub
	 * server.
	 */
	@BeforeAll
	public static void start() throws Exception {
		WebStubs.start();
	}

	@AfterAll
	public static void stop() {
		WebStubs.stop();
	}

	@BeforeEach
	public void clear() {
		// A missing file afterwards means nothing was sent.
		outbox.delete();
		clearShards("mifidevice", "device", " where orgid=3");
		// Truncating resets the ids, so users 1 and 2 always have the ids the devices refer to.
		DAOHelper.execute("mifi", "truncate appuser");
		DAOHelper.execute("mifi", "insert into appuser (id,phonenum,openid) values (1,'13800000001','oWx01a7Kq3mN5pR8sT1uV4wX6yZ0'),"
				+ "(2,'13800000002','oWx02b8Lr4nO6qS9tU2vW5xY7zA1')");
	}

	private static void device(String devid, int appuid, int devstat, long reptm) {
		// Every device is put in org 3, so the per-test clear removes it again.
		JobDb.device(false, devid, "orgid,appuid,devstat,reptm", "3," + appuid + "," + devstat + "," + reptm);
	}

	private static String[] sent() throws Exception {
		// No file gives an empty array rather than an error. Lines are split on "\n" only.
		return outbox.exists() ? Files.readString(outbox.toPath()).split("\n") : new String[0];
	}

	private static void assertSent(String line, String openid, String devid, String template) {
		// Matches substrings of the JSON line instead of parsing it, so field order does not
		// matter.
		assertTrue(line.contains("\"touser\":\"" + openid + "\"") && line.contains("\"value\":\"" + devid + "\"")
				&& line.contains("\"template_id\":\"" + template + "\""), line);
	}

	/** devstat 2 is told, unless its user has no openid; a wrong app secret gets no token and so sends nothing. */
	@Test
	public void deviceNotFlow() throws Exception {
		// User 3 has no openid, so its devstat 2 device must not be told.
		DAOHelper.execute("mifi", "insert into appuser (id,phonenum) values (3,'13800000003')");
		device("861000000000025", 3, 2, 20250101000000L);
		device("861000000000026", 2, 2, 20250101000000L);
		// devstat 1 is not a state this job reports.
		device("861000000000030", 1, 1, 20250101000000L);
		DeviceNotFlow.sms(3, "YOUR_APP_ID", "WRONG_SECRET");
		assertEquals(0, sent().length);
		// Run with its own credentials, the job sends exactly one message, for user 2's device.
		DeviceNotFlow.main(new String[0]);
		assertEquals(1, sent().length);
		assertSent(sent()[0], "oWx02b8Lr4nO6qS9tU2vW5xY7zA1", "861000000000026", "device_state");
	}

	@Test
	public void deviceNotRealName() throws Exception {
		// devstat 4 is told with the realname template. The devstat 2 device below is not.
		device("861000000000027", 1, 4, 20250101000000L);
		device("861000000000026", 2, 2, 20250101000000L);
		DeviceNotRealName.main(new String[0]);
		assertEquals(1, sent().length);
		assertSent(sent()[0], "oWx01a7Kq3mN5pR8sT1uV4wX6yZ0", "861000000000027", "device_realname");
	}

	/** devstat 1 with a report before 2022-04-01 is told, a later one is not. */
	@Test
	public void deviceNotUsed() throws Exception {
		device("861000000000028", 1, 1, 20220301000000L);
		device("861000000000029", 2, 1, 20220501000000L);
		DeviceNotUsed.main(new String[0]);
		assertEquals(1, sent().length);
		assertSent(sent()[0], "oWx01a7Kq3mN5pR8sT1uV4wX6yZ0", "861000000000028", "device_state");
	}

	@Test
	public void packageOver() throws Exception {
		device("861000000000026", 2, 2, 20250101000000L);
		PackageOver.main(new String[0]);
		assertEquals(1, sent().length);
		assertSent(sent()[0], "oWx02b8Lr4nO6qS9tU2vW5xY7zA1", "861000000000026", "package_expire");
		assertTrue(sent()[0].contains("流量不足"));
	}

	/**
	 * First group (packid 2): ends before the day after tomorrow and not renewed → told and flagged;
	 * renewed → not. Second group (packid 4): used up, or ending within two days → told and flagged;
	 * neither → not.
	 */
	@Test
	public void packageExpire() throws Exception {
		// Clearing org 3's suites and packageview makes "order by id" follow the insert order
		// below.
		DAOHelper.execute("mifi", "delete from usersuit where orgid=3");
		DAOHelper.execute("mifi", "truncate packageview");
		DAOHelper.execute("mifi", "insert into packageview (pkid,orgid,pkname) values (2,3,'月包30G'),(4,3,'年包1500G')");
		for (int i = 21; i <= 25; i++) {
			// i % 2 + 1 gives user 2 to odd devices (21, 23, 25) and user 1 to even ones (22, 24),
			// as the openids asserted below show.
			device("8610000000000" + i, i % 2 + 1, 0, 0);
		}
		String ago = DateTimeUtil.addDay(new Date(), -30, "yyyyMMddHHmmss");
		String tomorrow = DateTimeUtil.addDay(new Date(), 1, "yyyyMMdd") + "120000";
		String later = DateTimeUtil.addDay(new Date(), 20, "yyyyMMddHHmmss");
		// longtime is year to second. Adding 10000 to its number moves the end one hour on.
		long soon = Long.parseLong(DateTimeUtil.longtime()) + 10000;
		// The rows in order: 21 ends tomorrow; 22 ends tomorrow but has a renewal from tomorrow;
		// 23 has 500 left; 24 ends within the hour; 25 has 5000 left and twenty days to run.
		DAOHelper.execute("mifi", "insert into usersuit (devid,orgid,packid,effect,invalid,remain) values "
				+ "('861000000000021',3,2," + ago + "," + tomorrow + ",8000),('861000000000022',3,2," + ago + "," + tomorrow + ",8000),"
				+ "('861000000000022',3,2," + tomorrow + "," + DateTimeUtil.addDay(new Date(), 31, "yyyyMMddHHmmss") + ",30000),"
				+ "('861000000000023',3,4," + ago + "," + later + ",500),('861000000000024',3,4," + ago + "," + soon + ",5000),"
				+ "('861000000000025',3,4," + ago + "," + later + ",5000)");
		PackageExpire.main(new String[0]);
		// Flagged: 21 (not renewed), 23 (used up) and 24 (ending soon). Not flagged: both rows of
		// renewed 22, and 25.
		assertEquals("[1, 0, 0, 1, 1, 0]", DAOHelper.findOneFiled("mifi", "select flag from usersuit where orgid=3 order by id").toString());
		String[] sent = sent();
		// Three messages, in the order the assertions fix: device 23's used-up notice, then 21 and
		// 24 ending soon.
		assertEquals(3, sent.length);
		assertSent(sent[0], "oWx02b8Lr4nO6qS9tU2vW5xY7zA1", "861000000000023", "package_expire");
		assertTrue(sent[0].contains("年包1500G流量套餐已经使用完"));
		assertSent(sent[1], "oWx02b8Lr4nO6qS9tU2vW5xY7zA1", "861000000000021", "package_expire");
		assertTrue(sent[1].contains("月包30G流量套餐即将到期"));
		assertSent(sent[2], "oWx01a7Kq3mN5pR8sT1uV4wX6yZ0", "861000000000024", "package_expire");
		assertTrue(sent[2].contains("年包1500G流量套餐即将到期"));
	}
}
