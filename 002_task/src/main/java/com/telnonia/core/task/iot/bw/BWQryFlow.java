/*
 * Turns monthly usage readings from BW into flowcdr records for cards whose iccidtemp cardstate is
 * "在用". For each card it finds the device via smd and refreshes the card's shard row. It then
 * subtracts the previous reading stored in iccidtemp.flowAmount and records the difference times
 * 1024. The new reading becomes the next baseline, with two seconds between cards.
 */
package com.telnonia.core.task.iot.bw;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.cmp.ISPQryFlow;
import com.telnonia.core.task.util.ProjectConstants;

import java.util.List;
import java.util.Map;

public class BWQryFlow {

	public static void main(String[] args) {
		flow(23, 23);
		flow(25, 25);
	}

	public static void flow(int kasid, int index) {
		
		String sql = "select * from iccidtemp where cardstate='在用' and kasid=" + kasid;
		List<Map<String, Object>> simlist = DAOHelper.find("ufiiccid", sql);

		if (simlist != null && simlist.size() > 0) {

			for (Map<String, Object> m : simlist) {
				String iccid = m.get("iccid").toString();
				
				//获取流量
				double flowAmount = BW.flowMonthNow(iccid);
				System.out.println(iccid + "=" + flowAmount);
				// A 0 from a non-"0000" reply passes this check. The difference below then becomes
				// 0, and the stored baseline is set to 0.
				if (flowAmount < 0) { // the query failed: the last flow stays
					continue;
				}
				
				//根据iccid获取devid
				String smd = "select * from smd where iccid='" + iccid + "'";
				System.out.println(smd);
				List<Map<String, Object>> smdlist = DAOHelper.find("mifi", smd);
				if (smdlist == null || smdlist.size() == 0) {
					continue;
				}
				String devid = smdlist.get(0).get("sn").toString();
				
				
				String sqld = "select orgid,devgrpid,appuid,lastcntm,lastdata,reptm,iflimt,limtval,devstat from "
						+ ISPQryFlow.getTableNameBySN(devid) + " where devid = '" + devid + "'";
				List<Map<String, Object>> devlst = DAOHelper.find("mifidevice", sqld);
				if (devlst.size() == 0) {
					continue;
				}
				Map<String, Object> devinfo = devlst.get(0);

				int orgid = Integer.parseInt(String.valueOf(devinfo.get("orgid")));

				// The last eight characters of devid, parsed as a number, pick the flowcdr table
				// below. A devid shorter than eight characters, or with non-digits there, throws.
				long devdid = Long
						.parseLong(devid.substring(devid.length() - 8, devid.length()));

				int devgrpid = Integer.parseInt(String.valueOf(devinfo.get("devgrpid")));


				
				
				String sqlic = "SELECT * FROM " + ISPQryFlow.getTableNameByIccid(iccid) + " WHERE iccid='" + iccid + "'";
				System.out.println(sqlic);
				List<Map<String, Object>> iclist = DAOHelper.find("ufiiccid", sqlic);
				// Inserts the card into its shard table when absent, otherwise updates orgid,
				// devid and kasid, so the row follows the current device.
				if (iclist.size() == 0) {
					String in = "INSERT INTO " + ISPQryFlow.getTableNameByIccid(iccid) + "(iccid, orgid,devid,kasid) VALUES ('"
							+ iccid + "'," + orgid + ",'" + devid + "'," + kasid + ");";
					System.out.println(in);
					DAOHelper.execute("ufiiccid", in);
				} else {
					String u = "update " + ISPQryFlow.getTableNameByIccid(iccid) + " set orgid=" + orgid + ",devid='"
							+ devid + "',kasid=" + kasid + " where iccid='" + iccid + "'";
					System.out.println(u);
					DAOHelper.execute("ufiiccid", u);
				}

				
				
				// With no stored reading the baseline is 0, so the first run counts the whole
				// month so far.
				double lastdata = 0;
				String last = "select flowAmount from iccidtemp where iccid='" + iccid + "'";
				List<Map<String, Object>> lastlist = DAOHelper.find("ufiiccid", last);
				if (lastlist != null && lastlist.size() > 0 && lastlist.get(0).get("flowAmount") != null) {
					lastdata = Double.parseDouble(String.valueOf(lastlist.get(0).get("flowAmount")));
				}
				
				
				// 把流量记录入cdr表
				String nowtm = DateTimeUtil.longtime();
				// The table name joins characters 4 to 7 of the timestamp with devdid mod CDR_NUM.
				String td = nowtm.substring(4, 8);
				long tablenum = devdid % ProjectConstants.CDR_NUM;

				// 流量差值 为本次用量
				double flowcost = flowAmount - lastdata < 0 ? flowAmount : flowAmount - lastdata;

				flowcost = flowcost * 1024;

				// A zero difference writes no record, but the baseline below is still rewritten.
				if (flowcost > 0) {
					// iccid goes into scid, the previous reading into lastdata, the scaled
					// difference into datause and the timestamp into reptm; the other columns get
					// fixed values.
					String cdrSql = new StringBuilder()
							.append("insert into flowcdr").append(td).append(tablenum)
							.append(" (orgid, sessid, appuid, devid, devgrpid, scid, scgrpid, spname, custnum, areaid, flowmd, ctype, pubip, lastdata, datause, devdur, reptm, imsi) ")
							.append("values (").append(orgid).append(",").append(0).append(",")
							.append(0).append(",'").append(devid).append("',").append(devgrpid)
							.append(",'").append(iccid).append("'").append(",")
							.append(0).append(",'").append("'").append(",").append("'").append("'").append(",")
							.append(100000).append(",").append(0).append(",").append(0).append(",'db:")
							.append(0).append("',").append(lastdata).append(",").append(flowcost).append(",").append(0)
							.append(",").append(nowtm).append(",'").append("0").append("')")
							.toString();
					System.out.println(cdrSql);
					DAOHelper.execute("uficdr", cdrSql);
				}

				// This must follow the difference calculation, since it overwrites the baseline
				// read above.
				String up = "update iccidtemp set flowAmount='" + flowAmount + "' where iccid='" + iccid + "'";
				System.out.println(up);
				DAOHelper.execute("ufiiccid", up);

				

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}
	}

}
