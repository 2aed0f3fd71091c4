package com.telnonia.core.task.sta;

import static com.telnonia.core.task.JobDb.exec;
import static com.telnonia.core.task.JobDb.get;
import static com.telnonia.core.task.JobDb.cdrTables;
import static com.telnonia.core.task.JobDb.clearDevices;
import static com.telnonia.core.task.JobDb.clearIccids;
import static com.telnonia.core.task.JobDb.device;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.act.CdrClear;
import com.telnonia.core.task.act.UCdrClear;

import org.junit.jupiter.api.Test;

/**
 * CalcCdrCost (cdr, simp sim) and UfiCalcCdrCost (uficdr, iccidN): usage in KB / 1024 drawn from the suites.
 */
class CdrCostTest {

	static final String A = "5001000000000001", B = "5002000000000002", C = "8613000000000003", D = "8613000000000004", E = "8613000000000005",
			F = "8613000000000006", G = "8613000000000007";
	static final String S1 = "89860012345678901234", S2 = "89860312345678905678"; // iccid27, iccid23
	static final String IE = "89860112345678900011", IF = "89860112345678900022", IG = "89860112345678900033"; // iccid1..3

	static String today() {
		return DateTimeUtil.currentDate("yyyyMMdd");
	}

	/** Inserts "orgid,devid,scid,areaid,datause" rows into a flowcdr table of source. */
	static void cdr(String source, String table, String... rows) {
		StringBuilder sql = new StringBuilder();
		for (String r : rows) {
			String[] v = r.split(",");
			sql.append(",(" + v[0] + ",1,0,'" + v[1] + "',0,'" + v[2] + "',0,'','','" + v[3] + "'," + v[4] + "," + DateTimeUtil.longtime() + ")");
		}
		exec(source, "insert into " + table + "(orgid,sessid,appuid,devid,devgrpid,scid,scgrpid,spname,custnum,areaid,datause,reptm) values "
				+ sql.substring(1));
	}

	/** Devices in mifi.device and in their deviceN table, with iflimt. */
	static void devices(String... devidLimits) {
		clearDevices();
		for (String d : devidLimits) {
			String[] v = d.split(":");
			device(true, v[0], "iflimt", v[1]);
		}
	}

	/** Suites "devid,remain,limitval,invalid" effective since 2020. */
	static void suits(String... rows) {
		exec("mifi", "delete from usersuit");
		for (String r : rows) {
			String[] v = r.split(",");
			exec("mifi", "insert into usersuit(devid,remain,limitval,effect,invalid) values ('" + v[0] + "'," + v[1] + "," + v[2]
					+ ",20200101000000," + v[3] + ")");
		}
	}

	static String remains() {
		return get("mifi", "select group_concat(remain order by id) from usersuit");
	}

	static String flags(String source, String table) {
		return get(source, "select group_concat(devid,':',iflimt,':',limtval,':',devstat order by devid) from " + table);
	}

	/** One fixed suite covers both tables' use; the zero row is only marked. X, whose devid holds A's, has no suite. */
	@Test
	void calcCdrCost() throws Exception {
		String mmdd = cdrTables("cdr", CdrClear.class), X = A + "0";
		devices(X + ":0", A + ":0");
		suits(A + ",10,0,20990101000000");
		exec("simp", "delete from sim", "insert into sim(iccid,restloc,restnet,tddate,tdnet,tnet) values ('" + S1 + "',500,500,"
				+ today() + ",1,2)");
		cdr("cdr", "flowcdr" + mmdd + "3", "1," + X + "," + S2 + ",100000,1024", "1," + A + "," + S1 + ",100000,2048", "1," + A + "," + S1 + ",100000,0");
		cdr("cdr", "flowcdr" + mmdd + "17", "1," + A + "," + S1 + ",100000,1024");
		CalcCdrCost.main(null);
		assertEquals("7", remains());
		assertEquals("497:0:4:5:" + today(), get("simp", "select concat_ws(':',restnet,netstat,tdnet,tnet,tddate) from sim"));
		assertEquals("1,1,1:1", get("cdr", "select concat_ws(':',(select group_concat(state) from flowcdr" + mmdd + "3),(select group_concat(state) from flowcdr"
				+ mmdd + "17))"));
		assertEquals(A + ":0:0:0," + X + ":0:0:2", flags("mifi", "device"));
	}

	/**
	 * A: fixed 2, then limited 0.5 and 4 (the expired 5 is not read), use 8: all drained, the 1.5 over goes on
	 * the first limited suite, iflimt 0 becomes 1 with its limitval. B: iflimt 2 whose limited suite covers the use
	 * becomes 3. C: fixed 1, use 4, no limited suite: -3 and devstat 2. D: fixed already at -2, local use 2: -4.
	 */
	static void limits(String source, Class<?> clear, Runnable main) throws Exception {
		String mmdd = cdrTables(source, clear);
		devices(A + ":0", B + ":2", C + ":0", D + ":0");
		suits(A + ",2,0,20980101000000", A + ",5,0,20200102000000", A + ",0.5,256,20980101000000", A + ",4,128,20990101000000",
				B + ",10,128,20990101000000", C + ",1,0,20990101000000", D + ",-2,0,20990101000000");
		cdr(source, "flowcdr" + mmdd + "0", "1," + A + "," + S1 + ",100000,4096", "1," + A + "," + S1 + ",100000,4096",
				"1," + B + "," + S2 + ",5,1024", "1," + C + "," + S1 + ",100000,4096", "1," + D + "," + S1 + ",5,2048");
		main.run();
		assertEquals("0,5,-1.5,0,9,-3,-4", remains());
		assertEquals(A + ":1:256:1," + B + ":3:0:1," + C + ":0:0:2," + D + ":0:0:2", flags("mifidevice", "device1")
				+ "," + flags("mifidevice", "device2") + "," + flags("mifidevice", "device3") + "," + flags("mifidevice", "device4"));
	}

	/** The same, with both device tables; S1 (net and local, an older day) restarts its day counters, S2 (local, today) adds. */
	@Test
	void calcCdrCostRules() throws Exception {
		exec("simp", "delete from sim", "insert into sim(iccid,restloc,restnet,tddate,tdnet,tnet,tdloc,tloc) values ('" + S1
				+ "',150,101,20000101,7,50,5,5),('" + S2 + "',300,500," + today() + ",0,0,2,10)");
		limits("cdr", CdrClear.class, () -> CalcCdrCost.main(null));
		assertEquals(A + ":1:256:1," + B + ":3:0:1," + C + ":0:0:2," + D + ":0:0:2", flags("mifi", "device"));
		assertEquals(S1 + ":148:0:89:1:2:12:7:62:" + today() + "," + S2 + ":299:0:500:0:3:0:11:0:" + today(), get("simp",
				"select group_concat(concat_ws(':',iccid,restloc,locstat,restnet,netstat,tdloc,tdnet,tloc,tnet,tddate) order by id) from sim"));
	}

	/** The same; S2, with only local use on a new day, restarts its day's net counter. */
	@Test
	void ufiCalcCdrCostRules() throws Exception {
		clearIccids();
		exec("ufiiccid", "insert into iccid23(iccid,tdnet,tddate,tnet) values ('" + S2 + "',3,20000101,9)");
		limits("uficdr", UCdrClear.class, () -> UfiCalcCdrCost.main(new String[] { "0" }));
		assertEquals("0:9:" + today(), get("ufiiccid", "select concat_ws(':',tdnet,tnet,tddate) from iccid23"));
	}

	/**
	 * Tables 2 and 5 of today: E's 2000 MB row (orgid 1, over 1450) is charged to nothing and stays -1, its 1 MB
	 * is charged; F's 1500 MB passes for orgid 372. G has no suite: devstat 2 and, its card being of a simtype-1
	 * account, a simtask. Table 7 is not named and stays 0.
	 */
	@Test
	void ufiCalcCdrCost() throws Exception {
		String mmdd = cdrTables("uficdr", UCdrClear.class);
		devices(E + ":0", F + ":0", G + ":0");
		suits(E + ",10,0,20990101000000", F + ",2000,512,20990101000000");
		clearIccids();
		exec("ufiiccid", "insert into iccid1(iccid,tdnet,tddate,tnet) values ('" + IE + "',9,20000101,5)",
				"insert into iccid2(iccid,tdnet,tddate,tnet) values ('" + IF + "',1," + today() + ",1)",
				"delete from iccidtemp", "insert into iccidtemp(iccid,access_number,kasid) values ('" + IG + "','1410000001',77)");
		exec("mifi", "delete from simtask", "delete from smd", "delete from kas", "insert into smd(sn,iccid,rmode) values ('" + G
				+ "','" + IG + "',2)", "insert into kas(id,simtype) values (77,1)");
		cdr("uficdr", "flowcdr" + mmdd + "2", "1," + E + "," + IE + ",100000,2048000", "1," + E + "," + IE + ",100000,1024");
		cdr("uficdr", "flowcdr" + mmdd + "5", "372," + F + "," + IF + ",100000,1536000", "1," + G + "," + IG + ",100000,3072");
		cdr("uficdr", "flowcdr" + mmdd + "7", "1," + G + "," + IG + ",100000,1024");
		UfiCalcCdrCost.main(new String[] { "2", "5" });
		assertEquals("-1,1:1,1:0", get("uficdr", "select concat_ws(':',(select group_concat(state order by id) from flowcdr" + mmdd
				+ "2),(select group_concat(state order by id) from flowcdr" + mmdd + "5),(select group_concat(state) from flowcdr" + mmdd + "7))"));
		assertEquals("9,500", remains());
		assertEquals(E + ":0:0:0," + F + ":0:0:0," + G + ":0:0:2", flags("mifidevice", "device5") + "," + flags("mifidevice", "device6")
				+ "," + flags("mifidevice", "device7"));
		assertEquals(IE + ":1:6:" + today() + "," + IF + ":1501:1501:" + today(), get("ufiiccid", "select concat_ws(',',(select concat_ws(':',iccid,"
				+ "tdnet,tnet,tddate) from iccid1),(select concat_ws(':',iccid,tdnet,tnet,tddate) from iccid2))"));
		assertEquals(IG + ":1:77:" + G + ":1410000001", get("mifi", "select concat_ws(':',iccid,optask,kasid,devid,accessNumber) from simtask"));
	}
}
