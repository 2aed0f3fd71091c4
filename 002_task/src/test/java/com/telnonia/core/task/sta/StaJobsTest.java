package com.telnonia.core.task.sta;

import static com.telnonia.core.task.sta.CdrCostTest.*;
import static com.telnonia.core.task.JobDb.exec;
import static com.telnonia.core.task.JobDb.get;
import static com.telnonia.core.task.JobDb.cdrTables;
import static com.telnonia.core.task.JobDb.clearDevices;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.act.CdrClear;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * CaclDevFlow (cdr → statistics), DevActiveCount (devactive) and OrgPackRebate (allorder → orgbenefit, orgday, orgmonth).
 */
class StaJobsTest {

	/**
	 * Use in KB / 1000 per device, sip (operator of the card) and report day: A's 2.5 + 0.5 of today add to its row
	 * of 1, its older day gets a row; only A (prefix 5001) is also totalled into devday (hours 6 to 17) or devnight.
	 */
	@Test
	void caclDevFlow() throws Exception {
		String mmdd = cdrTables("cdr", CdrClear.class), now = DateTimeUtil.longtime(), day = now.substring(0, 8);
		int hour = Integer.parseInt(now.substring(8, 10));
		exec("statistics", "delete from devflowdaysip", "delete from devday", "delete from devnight",
				"insert into devflowdaysip(orgid,devid,grpid,sip,used,calctm) values (7,'" + A + "',3,'46000',1," + day + ")");
		exec("cdr", "insert into flowcdr" + mmdd + "4(orgid,sessid,appuid,devid,devgrpid,scid,scgrpid,spname,custnum,datause,reptm) values "
				+ "(7,1,0,'" + A + "',3,'" + S1 + "',0,'','',2500," + now + "),(7,1,0,'" + A + "',3,'" + S1 + "',0,'','',500," + now + "),"
				+ "(7,1,0,'" + A + "',3,'" + S1 + "',0,'','',1000,20200101120000),(9,1,0,'" + C + "',0,'" + S2 + "',0,'','',4000," + now + "),"
				+ "(9,1,0,'" + C + "',0,'" + S2 + "',0,'','',0," + now + ")");
		CaclDevFlow.main(null);
		assertEquals(A + ":46000:7:3:1:20200101," + A + ":46000:7:3:4:" + day + "," + C + ":46003:9:0:4:" + day, get("statistics",
				"select group_concat(devid,':',sip,':',orgid,':',grpid,':',used,':',calctm order by devid,calctm) from devflowdaysip"));
		String table = hour >= 6 && hour < 18 ? "devday" : "devnight", other = table.equals("devday") ? "devnight" : "devday";
		assertEquals(A + ":46000:1:20200101," + A + ":46000:3:" + day, get("statistics",
				"select group_concat(devid,':',sip,':',used,':',calctm order by calctm) from " + table));
		assertNull(get("statistics", "select devid from " + other));
		assertEquals("1:0", get("cdr", "select concat(group_concat(distinct fstat),':',group_concat(distinct state)) from flowcdr" + mmdd + "4"));
	}

	/** Devices connected since yesterday 00:00, per org over device and device0..31. */
	@Test
	void devActiveCount() {
		long now = System.currentTimeMillis(), old = now - 3 * 86400000L;
		clearDevices();
		exec("mifi", "delete from devactive", "insert into device(devid,orgid,lastcntm) values ('" + A + "',41," + now + "),('" + B
				+ "',42," + old + ")");
		exec("mifidevice", "insert into device5(devid,orgid,lastcntm) values ('" + E + "',41," + now + "),('8613000000000037',41," + now
				+ ")", "insert into device6(devid,orgid,lastcntm) values ('" + F + "',42," + now + "),('8613000000000038',41," + old + ")");
		DevActiveCount.main(null);
		String y = DateTimeUtil.addDay(new Date(), -1, "yyyyMMdd");
		assertEquals("41:3:" + y + ",42:1:" + y, get("mifi", "select group_concat(orgid,':',actnum,':',calcday order by orgid) from devactive"));
	}

	/**
	 * The chain of the comment: costs {61:50, 65:70, 69:80}, order of org 69 at 100: 61 earns 20, 65 10, 69 20. An
	 * order of 65 at 90 (no appuid) stops the chain at 65. Org 61's day row of 5 and org 65's month row of 100 grow;
	 * the others are inserted. An order without a package of its org is marked only; ostat 1 is not read. Org 61, first
	 * in its chain, earns on its own order r6 only what it sells above its cost.
	 */
	@Test
	void orgPackRebate() {
		exec("mifi", "delete from organize", "delete from allorder", "delete from packageview", "delete from orgbenefit",
				"delete from orgday", "delete from orgmonth", "insert into organize(id,pids,type) values (61,',1,',1),(65,',1,61,',1),"
						+ "(69,',1,61,65,',1),(70,',1,',0)",
				"insert into allorder(onum,appuid,orgid,packid,oprice,otype,ostat,ptype,devid,crttm) values ('r1',3,69,7,100,0,2,1,'" + C
						+ "',20240305100000),('r2',NULL,65,7,90,0,2,1,'" + E + "',20240305110000),('r3',3,69,8,100,0,2,1,'" + C
						+ "',20240305120000),('r4',3,69,7,100,0,1,1,'" + C + "',20240305130000),('r5',3,70,7,100,0,2,1,'" + C + "',20240305130000),"
						+ "('r6',3,61,7,60,0,2,1,'" + C + "',20240305140000)",
				"insert into packageview(pkid,orgid,orginfo) values (7,69,'{\"61\":50,\"65\":70,\"69\":80}'),(7,65,'{\"61\":50,\"65\":70}'),(7,61,'{\"61\":50}')",
				"insert into orgday(orgid,daybf,crttm) values (61,5,20240305)", "insert into orgmonth(orgid,monthbf,crttm) values (65,100,202403)");
		OrgPackRebate.main(null);
		assertEquals("r1:3,r2:3,r3:3,r4:1,r5:2,r6:3", get("mifi", "select group_concat(onum,':',ostat order by onum) from allorder"));
		assertEquals("61:r1:" + C + ":3:20:50:70:20240305100000,65:r1:" + C + ":3:10:70:80:20240305100000,69:r1:" + C
				+ ":3:20:80:100:20240305100000,61:r2:" + E + ":0:20:50:70:20240305110000,65:r2:" + E + ":0:20:70:90:20240305110000,61:r6:" + C
				+ ":3:10:50:60:20240305140000",
				get("mifi", "select group_concat(orgid,':',orderid,':',devid,':',appuid,':',benefit,':',orgcost,':',tnlprice,':',ordertm"
						+ " order by id) from orgbenefit"));
		assertEquals("61:55:20240305,65:30:20240305,69:20:20240305", get("mifi", "select group_concat(orgid,':',daybf,':',crttm order by orgid) from orgday"));
		assertEquals("61:50:202403,65:130:202403,69:20:202403", get("mifi", "select group_concat(orgid,':',monthbf,':',crttm order by orgid) from orgmonth"));
	}
}
