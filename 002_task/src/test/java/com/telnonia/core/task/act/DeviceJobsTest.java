/*
 * Runs each device-side scheduled job through its static main against seeded database rows, then
 * reads the rows back and asserts the exact values the job left. The tests rely on a shared order:
 * build rows with the JobDb helpers, call main once, then read with dev or get. Several tests
 * share fixtures through seedHangup, seedOrgs, suit and limits. Most tests first clear the tables
 * they seed, so leftovers from an earlier test cannot change a count or an order.
 */
package com.telnonia.core.task.act;

import static com.telnonia.core.task.JobDb.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telnonia.core.task.dao.MifiBaseDao;

import org.junit.jupiter.api.Test;

/**
 * The act jobs on devices, device orders, packages and sessions in mifi and mifidevice.
 */
class DeviceJobsTest {

	@Test
	void startup51() {
		clearDevices();
		device(true, A, "devstat", "0");
		device(true, B, "devstat", "2");
		// Expected: A's devstat goes from 0 to 1 and is asserted through both flags of dev, while
		// B's 2 is left as it was.
		Startup51.main(null);
		assertEquals("1", dev(true, A, "devstat"));
		assertEquals("1", dev(false, A, "devstat"));
		assertEquals("2", dev(false, B, "devstat"));
	}

	@Test
	void resetMiFi() throws Exception {
		clearDevices();
		device(false, A, "devgrpid,mode,devstat", "1,1,1");
		device(false, B, "devgrpid,mode,devstat", "1,2,0");
		device(false, C, "devgrpid,mode,devstat", "2,1,0");
		// Both group-1 rows are expected to end at mode 2, devstat 1, whatever they held (A from
		// 1:1, B from 2:0), while C in group 2 keeps 1:0.
		runCut(() -> ResetMiFi.main(null));
		assertEquals("2:1", dev(false, A, "mode,devstat"));
		assertEquals("2:1", dev(false, B, "mode,devstat"));
		assertEquals("1:0", dev(false, C, "mode,devstat"));
	}

	/** Devices with SIMs in a pool (C's port idle for 20 minutes, B's in group 5) and n small reports from each. */
	static String seedHangup(int n, String... devids) throws Exception {
		clearDevices();
		String table = actionTable();
		long now = System.currentTimeMillis();
		exec("simp", "delete from sim", "delete from simpoolport");
		// Earlier report rows matching the same devid pattern, and NOTCLOSE's, are removed first,
		// so each run of reports holds only the rows this call adds.
		exec("action", "delete from " + table + " where devid like '861%' or devid='" + NOTCLOSE + "'");
		for (String devid : devids) {
			device(true, devid, "devstat", "1");
			// B's card goes to group 5 and the others to group 1; C's simpoolport time is now
			// minus 1,200,000 ms, which is 20 minutes earlier.
			exec("simp", "insert into sim(iccid,devid,scgrpid) values ('8986" + devid + "','" + devid + "'," + (devid.equals(B) ? 5 : 1) + ")",
					"insert into simpoolport values ('8986" + devid + "'," + (devid.equals(C) ? now - 1200000 : now) + ")");
			// Each devid gets n reports with value 5, the small kind that the test below contrasts
			// with a value of 100.
			reports(table, devid, n, 5);
		}
		return table;
	}

	@Test
	void hangup() throws Exception {
		seedHangup(50, A, B, C);
		// With 50 small reports each, A and B drop to devstat 0, but C, whose pool port has been
		// idle for 20 minutes, stays at 1.
		Hangup.main(null);
		assertEquals("0", dev(true, A, "devstat"));
		assertEquals("0", dev(false, A, "devstat"));
		assertEquals("0", dev(false, B, "devstat"));
		assertEquals("1", dev(true, C, "devstat"));
	}

	@Test
	void hangup51() throws Exception {
		seedHangup(50, A, B);
		// Unlike Hangup, Hangup51 leaves B, the device whose card is in group 5, at devstat 1.
		Hangup51.main(null);
		assertEquals("0", dev(false, A, "devstat"));
		assertEquals("1", dev(false, B, "devstat"));
	}

	/** 49 small reports are not enough, a big newest report breaks the run, the notclose list is left alone. */
	@Test
	void hangupNeedsFiftySmallReportsInARow() throws Exception {
		// D gets a 50th small report and then a large newest one, and NOTCLOSE gets a 50th small
		// one, so A (49 reports), D (run broken) and NOTCLOSE (exempt) must all stay at 1.
		String table = seedHangup(49, A, D, NOTCLOSE);
		reports(table, D, 1, 5);
		reports(table, D, 1, 100);
		reports(table, NOTCLOSE, 1, 5);
		Hangup.main(null);
		assertEquals("1", dev(true, A, "devstat"));
		assertEquals("1", dev(true, D, "devstat"));
		assertEquals("1", dev(false, NOTCLOSE, "devstat"));
	}

	/** Org 11's tree: 12 under 11, 13 under 12; 14 and 111 are not in it. */
	static void seedOrgs() {
		// pids holds comma-wrapped ancestor lists. Org 111's id begins with 11, but its pids lack
		// ',11,', so it tests that org 11's tree is not found by a plain prefix.
		exec("mifi", "delete from organize", "delete from devcrond",
				"insert into organize(id,pids) values (11,',1,'),(12,',1,11,'),(13,',1,11,12,'),(14,',1,'),(111,',1,')");
	}

	@Test
	void findCloseDev() {
		seedOrgs();
		clearDevices();
		device(true, A, "orgid,devgrpid,lastcntm", "12,2,1");
		device(false, B, "orgid,devgrpid,lastcntm", "13,3,1");
		device(false, C, "orgid,devgrpid,lastcntm", "14,2,1");
		device(false, D, "orgid,devgrpid,lastcntm", "11,1,1");
		device(false, E, "orgid,devgrpid,lastcntm", "11,2,0");
		device(false, NOTCLOSE, "orgid,devgrpid,lastcntm", "11,2,1");
		// A was seeded with the true flag and is expected twice. B is found through org 13, two
		// levels under 11. C (org 14), D (group 1), E (lastcntm 0) and NOTCLOSE give no row, and
		// every row written has operate 0 and state 0.
		FindCloseDev.main(null);
		assertEquals(A + ":0:0," + A + ":0:0," + B + ":0:0",
				get("mifi", "select group_concat(devid,':',operate,':',state order by id) from devcrond"));
	}

	@Test
	void getOrgidsTakesTheTree() {
		seedOrgs();
		// The result is a comma list of the org and all its descendants in id order, and the
		// MifiBaseDao version gives the same shape for 12.
		assertEquals("11,12,13", FindCloseDev.getOrgids(11));
		assertEquals("12,13", MifiBaseDao.getOrgids(12));
	}

	@Test
	void clearDevCrond() {
		// Rows with operate 0 and with operate 1 are both expected to be removed.
		exec("mifi", "insert into devcrond(devid,operate,state) values ('" + A + "',0,0),('" + B + "',1,0)");
		ClearDevCrond.main(null);
		assertEquals("0", get("mifi", "select count(*) from devcrond"));
	}

	@Test
	void sessClear() {
		long now = System.currentTimeMillis();
		// Sessions aged 60, 31, 29 and 0 minutes are seeded. Only the 29-minute and current ones
		// must survive, so the cut falls between 29 and 31 minutes.
		exec("mifi", "delete from session", "insert into session values (" + (now - 3600000) + "),(" + (now - 1860000)
				+ "),(" + (now - 1740000) + "),(" + now + ")");
		SessClear.main(null);
		assertEquals((now - 1740000) + "," + now, get("mifi", "select group_concat(lastupdate order by lastupdate) from session"));
	}

	/** Station flags by address; devices in the regions to group 72 (shards spare 166); checkMiFi's 221 → 220. */
	@Test
	void risk() {
		// The Lhasa address is expected to get all four isrisk flags set to 1, and the Haidian one
		// all four set to 0.
		exec("tools", "delete from station", "insert into station(address) values ('中国西藏自治区拉萨市'),('北京市海淀区')");
		clearDevices();
		device(true, A, "devgrpid,devstat,celladdress", "2,1,'西藏自治区拉萨市'");
		device(false, B, "devgrpid,devstat,celladdress", "166,1,'新疆维吾尔自治区'");
		device(false, C, "devgrpid,devstat,celladdress", "221,1,'北京市'");
		device(false, D, "devgrpid,devstat,celladdress", "221,1,'河北省石家庄'");
		Risk.main(null);
		assertEquals("1:1:1:1,0:0:0:0", get("tools", "select group_concat(isrisk,':',isrisk1,':',isrisk2,':',isrisk3 order by id) from station"));
		assertEquals("72:0", dev(true, A, "devgrpid,devstat"));
		assertEquals("72:0", dev(false, A, "devgrpid,devstat"));
		assertEquals("166:1", dev(false, B, "devgrpid,devstat"));
		// C and D share group 221, but only C, with the Beijing address, moves to 220, so the
		// address and not just the group decides the move.
		assertEquals("220", dev(false, C, "devgrpid"));
		assertEquals("221", dev(false, D, "devgrpid"));
	}

	/** Online means a report within three minutes; device and the shards count into one row per org. */
	@Test
	void devOnlineCount() {
		long now = System.currentTimeMillis();
		clearDevices();
		exec("mifi", "delete from devonline");
		// A reported 170,000 ms ago, which is under three minutes, and B 190,000 ms ago, which is
		// over. Org 21 expects devnum 2 and onnum 2 because A, seeded with the true flag, is
		// counted twice; org 22 expects 2 devices and 1 online.
		device(true, A, "orgid,lastcntm", "21," + (now - 170000));
		device(false, B, "orgid,lastcntm", "22," + (now - 190000));
		device(false, C, "orgid,lastcntm", "22," + now);
		DevOnlineCount.main(null);
		assertEquals("21:2:2,22:2:1", get("mifi", "select group_concat(orgid,':',devnum,':',onnum order by orgid) from devonline"));
	}

	/** Packages of devid with consume = 40000 - remain, running from yesterday to tomorrow. */
	static void suit(String devid, int packid, int remain) {
		// Both dates are written as yyyyMMddHHmmss numbers, so the package is in force at run time
		// whatever the hour.
		exec("mifi", "insert into usersuit(devid,packid,effect,invalid,remain) values ('" + devid + "'," + packid + ","
				+ day(-1, "yyyyMMddHHmmss") + "," + day(1, "yyyyMMddHHmmss") + "," + remain + ")");
	}

	static String limits() {
		// Rows come back in devid order, which is the order the expected strings list them in.
		return get("mifi", "select group_concat(limitval order by devid) from usersuit");
	}

	@Test
	void limitPackage() {
		clearDevices();
		exec("mifi", "delete from usersuit");
		device(false, A, "devgrpid", "5");
		// B's device row is inserted directly rather than through device, with group 5 only.
		exec("mifi", "insert into device(devid,devgrpid) values ('" + B + "',5)");
		suit(A, 2, -210000);
		suit(B, 9, -170000);
		// A consumes 40000 + 210000 = 250000, which is over 240000, so 320; B consumes 210000,
		// over 200000, so 640.
		LimitPackage.main(null);
		assertEquals("320,640", limits());
	}

	/** Over 240000 → 320, over 200000 → 640, else 1875; group 28: over 300000 → 1875, else 5120; group 1 and other packages kept. */
	@Test
	void limitPackageThresholds() {
		clearDevices();
		exec("mifi", "delete from usersuit");
		device(false, A, "devgrpid", "5");
		device(false, B, "devgrpid", "28");
		device(false, C, "devgrpid", "28");
		device(true, D, "devgrpid", "1");
		device(false, E, "devgrpid", "5");
		suit(A, 2, -160000);
		suit(B, 2, -270000);
		suit(C, 2, -250000);
		suit(D, 2, -250000);
		suit(E, 1, -250000);
		// A consumes exactly 200000, which is not over 200000, so 1875. B in group 28 consumes
		// 310000, over 300000, so 1875, and C's 290000 gives 5120. D in group 1 and E on package 1
		// keep limitval 0.
		LimitPackage.main(null);
		assertEquals("1875,1875,5120,0,0", limits());
	}
}
