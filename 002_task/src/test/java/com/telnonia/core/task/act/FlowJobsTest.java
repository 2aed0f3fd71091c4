/*
 * Runs the jobs that total and reset traffic and money per card, device and org, each through its
 * static main against seeded rows, and compares the results with get. The shared seeders seedSims,
 * seedIccids, month and update build the same cards, day rows and month rows for several jobs.
 * Dates are derived from today, so the expected strings are rebuilt on every run rather than
 * fixed. In dayAndNightStayApart the order of calls matters: the month jobs fill the month tables
 * that the update jobs then read.
 */
package com.telnonia.core.task.act;

import static com.telnonia.core.task.JobDb.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The act jobs on SIM and device traffic and money: simp, ufiiccid, statistics, mifi allorder.
 */
class FlowJobsTest {

	static final String I1 = "89860312345678901234", I2 = "89860112345678901299"; // iccid27, iccid1

	/**
	 * Today as a yyyyMMdd number, the form that the tddate and calctm columns are compared in.
	 */
	static String today() {
		return day(0, "yyyyMMdd");
	}

	/** Two cards used today (I2 in group 2 with no local use), one idle, one of an older day. */
	static void seedSims() {
		// I1 is in org 5 and group 1 with local 10 and net 20; I2 is in org 6 and group 2 with 0
		// and 30; x3 has no use today; x4 has use dated 20200101.
		exec("simp", "delete from sim", "insert into sim(iccid,orgid,scgrpid,tdloc,tdnet,tddate,locstat,netstat) values ('"
				+ I1 + "',5,1,10,20," + today() + ",1,1),('" + I2 + "',6,2,0,30," + today() + ",1,1),('x3',6,3,0,0," + today()
				+ ",1,1),('x4',6,3,5,5,20200101,1,1)");
	}

	static void seedIccids() {
		clearIccids();
		// I1 goes into iccid27 with kasid 38, and I2 into iccid1 with a NULL kasid, next to the
		// idle x3 and the old-dated x4.
		exec("ufiiccid", "insert into iccid27(iccid,orgid,kasid,tdnet,tddate) values ('" + I1 + "',5,38,20," + today() + ")",
				"insert into iccid1(iccid,orgid,kasid,tdnet,tddate) values ('" + I2 + "',6,NULL,30," + today() + "),('x3',6,2,0,"
						+ today() + "),('x4',6,2,9,20200101)");
	}

	@Test
	void calcFlowMonth() {
		seedSims();
		seedIccids();
		// Every card, including x4 from an older day, must end with zero counters and today's
		// date, in both sim and the iccid tables.
		CalcFlowMonth.main(null);
		assertEquals("0:0:" + today(), get("simp", "select distinct concat_ws(':',tdloc,tdnet,tddate) from sim"));
		assertEquals("0:" + today(), get("ufiiccid", "select distinct concat_ws(':',tdnet,tddate) from iccid1"));
		assertEquals("0", get("ufiiccid", "select concat(tdnet) from iccid27"));
	}

	@Test
	void simFlowDay() {
		seedSims();
		exec("statistics", "delete from simflowday");
		// Only I1 and I2 are copied, because x3 has no use and x4's day is old; I2 sorts first
		// because its iccid begins 898601, before 898603.
		SimFlowDay.main(null);
		assertEquals(I2 + ":2:0:30:6:" + today() + "," + I1 + ":1:10:20:5:" + today(), get("statistics",
				"select group_concat(iccid,':',scgrpid,':',usedarea,':',usedchina,':',orgid,':',calctm order by iccid) from simflowday"));
	}

	@Test
	void iccidFlowDay() {
		seedIccids();
		exec("ufiiccid", "delete from simflowday");
		// I2's NULL kasid is expected back as 0, and useds takes the tdnet value.
		IccidFlowDay.main(null);
		assertEquals(I2 + ":0:30:6:" + today() + "," + I1 + ":38:20:5:" + today(), get("ufiiccid",
				"select group_concat(iccid,':',kasid,':',useds,':',orgid,':',calctm order by iccid) from simflowday"));
	}

	/** Groups of type 1 set the rests of their cards; a zero usage leaves the state as it was. */
	@Test
	void initSimFlow() {
		seedSims();
		exec("simp", "delete from simgroup", "insert into simgroup(id,sctype,locusage,netusage) values (1,1,100,200),(2,1,0,300),(3,0,50,50)");
		clearDevices();
		exec("mifi", "insert into device(devid,edata) values ('" + A + "',3.5),('" + B + "',4)");
		InitSimFlow.main(null);
		// Group 1 (type 1) gets rests of 100 and 200 with both states 0. Group 2 has zero local
		// usage, so restloc 0 keeps locstat 1 while net becomes 300 with netstat 0. Group 3 (type
		// 0) is untouched, and distinct folds x3 and x4 into one entry.
		assertEquals("100:0:200:0,0:1:300:0,0:1:0:1", get("simp",
				"select group_concat(distinct restloc,':',locstat,':',restnet,':',netstat order by scgrpid) from sim"));
		// Both edata values, 3.5 and 4, are expected to be reset to 0.
		assertEquals("0", get("mifi", "select distinct concat(edata) from device"));
	}

	/** Yesterday's paid orders per org in whole thousands: 12999 + 1000 → 13, 3999 → 3. */
	@Test
	void moneyDay() {
		String y = day(-1, "yyyyMMdd");
		// Orders at 000000 and 235959 of yesterday both count. Order d is unpaid (ostat 0) and e
		// is dated today, so both are left out.
		exec("mifi", "delete from allorder", "delete from moneyday", "insert into allorder(onum,orgid,oprice,ostat,crttm) values "
				+ "('a',5,12999,1," + y + "000000),('b',5,1000,1," + y + "235959),('c',6,3999,1," + y + "120000),"
				+ "('d',6,5000,0," + y + "120000),('e',6,5000,1," + today() + "000000)");
		MoneyDay.main(null);
		// Org 5 has 12999 + 1000 = 13999, which truncates to 13; org 6 has 3999, which gives 3.
		assertEquals("5:13:" + y + ",6:3:" + y, get("mifi", "select group_concat(orgid,':',moneys,':',calctm order by orgid) from moneyday"));
	}

	/** Devices A and B report today; A's month so far adds up, an older month does not; B's row is updated. */
	static void month(String dayTable, String monthTable, Runnable main) {
		String m = day(0, "yyyyMM");
		exec("statistics", "delete from " + dayTable, "delete from " + monthTable,
				"insert into " + dayTable + "(orgid,devid,grpid,used,calctm) values (5,'" + A + "',2,10.5," + m + "01),(5,'" + A
						+ "',2,20.25," + today() + "),(6,'" + B + "',3,7," + today() + "),(5,'" + A + "',2,100,20200101)",
				"insert into " + monthTable + "(orgid,devid,grpid,usedchina,calctm) values (6,'" + B + "',3,1," + m + ")");
		// A's month is 10.5 + 20.25 = 30.75 and its 20200101 row is ignored. B's existing month
		// row of 1 ends at 7, so it is overwritten, not added to.
		main.run();
		assertEquals(A + ":5:2:30.75," + B + ":6:3:7", get("statistics", "select group_concat(devid,':',orgid,':',grpid,':',usedchina order by devid) from "
				+ monthTable + " where calctm=" + m));
	}

	@Test
	void devMonth() {
		month("devflowdaysip", "devflowmonth", () -> DevMonth.main(null));
	}

	@Test
	void devMonthDay() {
		month("devday", "devmonthday", () -> DevMonthDay.main(null));
	}

	@Test
	void devMonthNigth() {
		month("devnight", "devmonthnigth", () -> DevMonthNigth.main(null));
	}

	/** This month's totals, rounded, into col; B's 0.4 rounds to 0 and stays reset; an older month is not read. */
	static void update(String monthTable, String col, boolean inMifi, Runnable main) {
		String m = day(0, "yyyyMM");
		clearDevices();
		device(inMifi, A, col, "5");
		device(inMifi, B, col, "5");
		exec("statistics", "delete from " + monthTable, "insert into " + monthTable + "(orgid,devid,grpid,usedchina,calctm) values (5,'"
				+ A + "',2,30.75," + m + "),(6,'" + B + "',3,0.4," + m + "),(6,'" + B + "',3,99,202001)");
		// A's 30.75 rounds to 31 and B's 0.4 rounds to 0, replacing the seeded 5; B's 99 from
		// 202001 is not read.
		main.run();
		assertEquals("31", dev(inMifi, A, col));
		assertEquals("0", dev(inMifi, B, col));
	}

	@Test
	void updateDevMonth() {
		update("devflowmonth", "used", true, () -> UpdateDevMonth.main(null));
	}

	@Test
	void updateMiFiMonth() {
		update("devflowmonth", "used", false, () -> UpdateMiFiMonth.main(null));
	}

	@Test
	void updateMiFiMonthDay() {
		update("devmonthday", "usedday", false, () -> UpdateMiFiMonthDay.main(null));
	}

	@Test
	void updateMiFiMonthNight() {
		update("devmonthnigth", "usednight", false, () -> UpdateMiFiMonthNight.main(null));
	}

	/** Day use goes to usedday and night use to usednight only; used is not theirs. */
	@Test
	void dayAndNightStayApart() {
		clearDevices();
		device(false, A, "used,usedday,usednight", "5,5,5");
		exec("statistics", "delete from devday", "delete from devnight", "delete from devmonthday", "delete from devmonthnigth",
				"insert into devday(orgid,devid,grpid,used,calctm) values (5,'" + A + "',2,10," + today() + ")",
				"insert into devnight(orgid,devid,grpid,used,calctm) values (5,'" + A + "',2,3," + today() + ")");
		// The month jobs run first, because the update jobs read the month tables they fill.
		DevMonthDay.main(null);
		DevMonthNigth.main(null);
		UpdateMiFiMonthDay.main(null);
		UpdateMiFiMonthNight.main(null);
		// used keeps its seeded 5, while usedday and usednight take 10 and 3 from their own
		// tables.
		assertEquals("5:10:3", dev(false, A, "used,usedday,usednight"));
	}
}
