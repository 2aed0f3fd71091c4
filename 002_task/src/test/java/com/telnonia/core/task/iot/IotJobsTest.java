/*
 * Checks two card jobs against rows in ufiiccid: IccidSync fills kasid and access_number from
 * iccidtemp, and Sysuse sets each card's sysused. Each test clears the iccid tables, seeds cards
 * and their source rows, runs main once, and compares the concatenated rows that card returns.
 */
package com.telnonia.core.task.iot;

import static com.telnonia.core.task.JobDb.clearIccids;
import static com.telnonia.core.task.JobDb.exec;
import static com.telnonia.core.task.JobDb.get;
import static com.telnonia.core.task.JobDb.runCut;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nianzai.util.DateTimeUtil;

import org.junit.jupiter.api.Test;

/**
 * IccidSync (kasid and access_number from iccidtemp, matched on the first 19 characters) and Sysuse (sysused).
 */
class IotJobsTest {

	static String card(String table) {
		// concat_ws skips NULL columns, so a card with no access_number shows three fields instead
		// of four.
		return get("ufiiccid", "select group_concat(concat_ws(':',iccid,kasid,access_number,sysused) order by iccid) from " + table);
	}

	/** Unset kasid (0, NULL) and access_number ('', NULL) are filled; set ones and cards without a temp row stay. */
	@Test
	void iccidSync() {
		clearIccids();
		exec("ufiiccid", "insert into iccid12(iccid,kasid,access_number) values ('89860112345678900441',0,'')",
				"insert into iccid23(iccid,kasid,access_number) values ('8986011234567890055',NULL,NULL)",
				"insert into iccid2(iccid,kasid,access_number) values ('89860112345678900661',12,'1410000066')",
				"insert into iccid3(iccid,kasid,access_number) values ('89860112345678900331',0,'')", "delete from iccidtemp",
				"insert into iccidtemp(iccid,access_number,kasid) values ('8986011234567890044','1410000044',55),"
						+ "('8986011234567890055','1410000055',56),('8986011234567890066','1410000099',39)");
		IccidSync.main(null);
		// The 20-character iccid12 card matches the 19-character temp row ending 044 and takes 55
		// and its number. The 19-character iccid23 card takes 56. The iccid2 card keeps 12 despite
		// the temp row with 39, and the iccid3 card, with no temp row, stays at 0 and ''.
		assertEquals("89860112345678900441:55:1410000044:0,8986011234567890055:56:1410000055:0,89860112345678900661:12:1410000066:0,"
				+ "89860112345678900331:0::0", card("iccid12") + "," + card("iccid23") + "," + card("iccid2") + "," + card("iccid3"));
	}

	/** This month's simflowday use of cards updated this month; every other card goes to 0. */
	@Test
	void sysuse() throws InterruptedException {
		String m = DateTimeUtil.currentDate("yyyyMM");
		clearIccids();
		exec("ufiiccid", "insert into iccid0(iccid,sysused,lastupd) values ('89860112345678900001',5," + m + "02000000)",
				"insert into iccid1(iccid,sysused,lastupd) values ('89860112345678900010',5,20200101000000),('89860112345678900011',5," + m
						+ "03000000)", "delete from simflowday", "insert into simflowday(iccid,useds,calctm) values ('89860112345678900001',3.5,"
						+ m + "01),('89860112345678900001',4," + m + "15),('89860112345678900001',100,20200101),('89860112345678900010',9," + m + "02)");
		// The first card, updated this month, gets 3.5 + 4 = 7.5 and its 2020 row of 100 is
		// ignored. The second was last updated in 2020, so its 9 is not used. The third has no
		// flow rows, and both of the last two drop from 5 to 0.
		runCut(() -> Sysuse.main(null));
		assertEquals("89860112345678900001:0:7.5,89860112345678900010:0:0,89860112345678900011:0:0", card("iccid0") + "," + card("iccid1"));
	}
}
