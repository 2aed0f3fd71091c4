/*
 * Charges flow usage records from the flowcdr tables against SIM balances and device plan suites.
 * scanAllCdr calls flowCdrCharge once per table suffix. flowCdrCharge reads pending rows in
 * batches of up to 1000, marks zero-usage rows 1 at once and the rest -1, and sums usage per SIM
 * and area and per device. rmtSimCharge lowers each SIM's remaining balance and raises its daily
 * and total counters. deviceCharge then draws each device's usage from its active suites, sets
 * device limit and status flags and marks the charged rows 1.
 */
package com.telnonia.core.task.sta;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.dao.CdrBaseDao;
import com.telnonia.core.task.dao.MifiBaseDao;
import com.telnonia.core.task.dao.SimpBaseDao;
import com.telnonia.core.task.entity.DevCost;
import com.telnonia.core.task.entity.SimCost;
import com.telnonia.core.task.entity.SimInfo;
import com.telnonia.core.task.entity.SuitInfo;
import com.telnonia.core.task.util.ProjectConstants;
import com.telnonia.core.task.util.ProjectTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 计算总话单计费
public class CalcCdrCost {
	private static Logger logger = LoggerFactory.getLogger(CalcCdrCost.class.getName());

	public static void main(String[] args) {
		scanAllCdr();
	}

	// 扫描所有表处理
	public static void scanAllCdr() {
		// As with the other flow task, each suffix is characters 4 to 8 of the timestamp with i
		// appended as text.
		String nowtm = DateTimeUtil.longtime().substring(4, 8);
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			flowCdrCharge(nowtm + i);
		}

		logger.info("FINISHED CalcCdrCost!");
	}

	// 流量话单费用计算
	public static void flowCdrCharge(String tbnum) {
		Map<String, DevCost> devcost = new HashMap<String, DevCost>();
		Map<String, SimCost> simcost = new HashMap<String, SimCost>();

		String cdrTableName = "flowcdr" + tbnum;
		String cdrsql = "select id,appuid,devid,devgrpid,scid,"
				+ "scgrpid,custnum,areaid,flowmd,ctype,datause,devdur from "
				+ cdrTableName + " where state = 0 limit 1000";
		List<Map<String, Object>> cdrMapList = CdrBaseDao.getMapList(cdrsql);
		// Each pass re-queries state = 0; rows leave that state through the updates below, which
		// is what lets the loop end.
		while (cdrMapList != null && cdrMapList.size() > 0) {
			StringBuilder nodatacdr = new StringBuilder();
			StringBuilder cdrids = new StringBuilder();
			StringBuilder alldev = new StringBuilder();
			StringBuilder lcScids = new StringBuilder();
			for (Map<String, Object> cdrmap : cdrMapList) {
				double datause = Double.parseDouble(String.valueOf(cdrmap
						.get("datause")));

				String cdrid = String.valueOf(cdrmap.get("id"));
				// Only usage of exactly zero is skipped; those rows are set to 1 without touching
				// any balance.
				if (0.0 == datause) {
					nodatacdr.append("," + cdrid);
					continue;
				}

				String devid = String.valueOf(cdrmap.get("devid"));
				String scid = String.valueOf(cdrmap.get("scid"));
				// Usage is divided by 1024 here, so 2048 becomes 2.0.
				datause = datause / 1024.0;
				cdrids.append("," + cdrid);
				// alldev and lcScids are comma-led lists of distinct quoted ids for IN clauses,
				// whose users strip the leading comma with substring(1). Matching on the quoted
				// form keeps 'ab' from counting as present just because 'abc' is.
				if (alldev.indexOf("'" + escapeSql(devid) + "'") < 0) {
					alldev.append(",'" + escapeSql(devid) + "'");
				}
				if (lcScids.indexOf("'" + escapeSql(scid) + "'") < 0) {
					lcScids.append(",'" + escapeSql(scid) + "'");
				}
				// SIM usage is kept per iccid and area because rmtSimCharge bills the domestic
				// area and all other areas to different balances; custnum, scgrpid and flowmd come
				// from the first row of each key.
				String costkey = scid + "#" + cdrmap.get("areaid");
				
				if (simcost.containsKey(costkey)) {
					SimCost costinfo = simcost.get(costkey);
					costinfo.setDtuse(costinfo.getDtuse() + datause);
					simcost.put(costkey, costinfo);
				} else {
					SimCost costinfo = new SimCost(scid, datause, String.valueOf(cdrmap.get("custnum")), String.valueOf(cdrmap.get("scgrpid")), Integer.parseInt(String.valueOf(cdrmap.get("flowmd"))));
					simcost.put(costkey, costinfo);
				}

				// Device usage ignores area, and the comma-joined ids let deviceCharge set exactly
				// this device's rows to 1 once it is charged.
				if (devcost.containsKey(devid)) {
					DevCost costinfo = devcost.get(devid);
					costinfo.setDtuse(costinfo.getDtuse() + datause);
					costinfo.setCdrids(costinfo.getCdrids() + "," + cdrid);
					devcost.put(devid, costinfo);
				} else {
					DevCost costinfo = new DevCost(devid, datause, cdrid);
					devcost.put(devid, costinfo);
				}
			}

			if (nodatacdr.length() > 1) {
				String sql = "update " + cdrTableName
						+ " set state = 1 where id in (" + nodatacdr.substring(1)
						+ ")";
				CdrBaseDao.execSql(sql);
			}
			
			// Charging runs only when the batch has non-zero rows, so alldev and lcScids are
			// non-empty when substring(1) is applied to them.
			if (cdrids.length() > 1) {
				String sql = "update " + cdrTableName
						+ " set state = -1 where id in (" + cdrids.substring(1)
						+ ")";
				CdrBaseDao.execSql(sql);

				if(simcost.size() > 0)
					rmtSimCharge(simcost, lcScids.toString());
				deviceCharge(alldev.toString(), cdrTableName, devcost);
			}

			cdrMapList = CdrBaseDao.getMapList(cdrsql);
			// The maps are emptied before the next pass so no sums carry over between batches.
			devcost.clear();
			simcost.clear();
		}
	}

	// 本地话单和SIM卡费用计算
	private static void rmtSimCharge(Map<String, SimCost> simcost,
			String scids) {
		// Loads each listed SIM once into simMap and applies every cost entry to it in memory. It
		// then writes all of its columns back in one batch. Cost entries whose iccid has no sim
		// row are skipped.
		Map<String, SimInfo> simMap = new HashMap<String, SimInfo>();
		List<String> simlst = new ArrayList<String>();
		// The first 8 characters are compared as an integer with tddate; a larger value restarts
		// the daily counter with this batch's usage instead of adding to it, and the other daily
		// counter of the SIM at 0, since both share tddate.
		int tdate = Integer.parseInt(DateTimeUtil.longtime().substring(0, 8));

		String sql = "select id,iccid,restloc,locstat,restnet,netstat,tdloc,tdnet,"
				+ "tddate,tloc,tnet from sim where iccid in ("
				+ scids.substring(1) + ") ";
		List<Map<String, Object>> scMapList = SimpBaseDao.getMapList(sql);
		for (Map<String, Object> smap : scMapList) {
			String iccid = String.valueOf(smap.get("iccid"));
			SimInfo simInfo = new SimInfo(
					Integer.parseInt(String.valueOf(smap.get("id"))),
					iccid,
					Double.parseDouble(String.valueOf(smap.get("restloc"))),
					Integer.parseInt(String.valueOf(smap.get("locstat"))),
					Double.parseDouble(String.valueOf(smap.get("restnet"))),
					Integer.parseInt(String.valueOf(smap.get("netstat"))),
					Double.parseDouble(String.valueOf(smap.get("tloc"))),
					Double.parseDouble(String.valueOf(smap.get("tnet"))),
					Double.parseDouble(String.valueOf(smap.get("tdloc"))),
					Double.parseDouble(String.valueOf(smap.get("tdnet"))),
					Integer.parseInt(String.valueOf(smap.get("tddate"))));
			simMap.put(iccid, simInfo);
		}

		for (Map.Entry<String, SimCost> entry : simcost.entrySet()) {
			String[] cinfo = entry.getKey().split("#");
			String simiccid = cinfo[0];
			SimCost costInfo = entry.getValue();
			double simdtuse = costInfo.getDtuse();
			if (simMap.containsKey(simiccid)) {
				SimInfo simInfo = simMap.get(simiccid);
				int calcDate = simInfo.getTddate();
				if (cinfo[1].equals(ProjectConstants.CHINA_AREA)) {
					simInfo.setRestnet(simInfo.getRestnet() - simdtuse);

					// A SIM with both areas in one batch resets only on its first entry, because
					// the reset moves its tddate to tdate; the second entry then adds, so tdnet
					// ends as the domestic sum and tdloc as the other sum in either order.
					if (tdate > calcDate) {
						simInfo.setTddate(tdate);
						simInfo.setTdnet(simdtuse);
						simInfo.setTdloc(0);
					} else {
						simInfo.setTdnet(simInfo.getTdnet() + simdtuse);
					}

					simInfo.setTnet(simInfo.getTnet() + simdtuse);
				} else {
					simInfo.setRestloc(simInfo.getRestloc() - simdtuse);

					if (tdate > calcDate) {
						simInfo.setTddate(tdate);
						simInfo.setTdloc(simdtuse);
						simInfo.setTdnet(0);
					} else {
						simInfo.setTdloc(simInfo.getTdloc() + simdtuse);
					}

					simInfo.setTloc(simInfo.getTloc() + simdtuse);
				}
			}
		}
		
		for (Map.Entry<String, SimInfo> entry : simMap.entrySet()) {
			SimInfo simInfo = entry.getValue();
			// Status flags are only raised here: restnet 150 charged 60 leaves 90, below 100, so
			// netstat becomes 1, while a balance at or above 100 keeps the stored flag.
			if(simInfo.getRestloc() < 100.0){
				simInfo.setLocstat(1);
			}
			if(simInfo.getRestnet() < 100.0){
				simInfo.setNetstat(1);
			}
			// Each loaded SIM is written back with absolute values computed from what was read,
			// not with relative increments.
			String sqli = "update sim set restloc=" + simInfo.getRestloc() + "," +
					"locstat=" + simInfo.getLocstat() + "," +
					"restnet=" + simInfo.getRestnet() + "," +
					"netstat=" + simInfo.getNetstat() + "," +
					"tdloc=" + simInfo.getTdloc() + "," +
					"tdnet=" + simInfo.getTdnet() + "," +
					"tddate=" + simInfo.getTddate() + "," +
					"tloc=" + simInfo.getTloc() + "," +
					"tnet=" + simInfo.getTnet() + " where id = " + simInfo.getSimid();
			simlst.add(sqli);
		}
		SimpBaseDao.execBatch(simlst);

		simMap.clear();
		simlst.clear();
	}

	// 基站和流量费用计算
	private static void deviceCharge(String alldev, String cdrTableName,
			Map<String, DevCost> devcost) {
		// Builds lookups from the device tables and active suites, then charges each device from
		// fixed suites first and limited suites next. SQL for the mifi side is queued in mifilst
		// and row-state updates in cdrlst, while per-device-table updates run at once through
		// DAOHelper.
		String nowtm = DateTimeUtil.longtime();
		List<String> mifilst = new ArrayList<String>();
		List<String> cdrlst = new ArrayList<String>();
		Map<String, Integer> devlmt = new HashMap<String, Integer>();
		Map<String, String> devtype = new HashMap<String, String>();
		Map<String, List<SuitInfo>> fixsuit = new HashMap<String, List<SuitInfo>>();
		Map<String, List<SuitInfo>> lmtsuit = new HashMap<String, List<SuitInfo>>();

		String limtsql = "select devid,siminfo,iflimt from device where devid in ("
				+ alldev.substring(1) + ")";
		List<Map<String, Object>> limtlst = MifiBaseDao.getMapList(limtsql);
		// Rows from device and from each numbered device table are merged, and a devid found in
		// more than one table keeps the iflimt of the last one read.
		for(int i = 0; i < ProjectConstants.CDR_NUM; i ++){
			String limtsqla = "select devid,siminfo,iflimt from device" + i + " where devid in ("
					+ alldev.substring(1) + ")";
			limtlst.addAll(DAOHelper.find("mifidevice", limtsqla));
		}
		for (Map<String, Object> resmap : limtlst) {
			devtype.put(String.valueOf(resmap.get("devid")),
					String.valueOf(resmap.get("siminfo")));
			devlmt.put(String.valueOf(resmap.get("devid")),
					Integer.parseInt(String.valueOf(resmap.get("iflimt"))));
		}

		// Only suites active at this moment are used, ordered by invalid so each device's list
		// starts with the suite that expires first; that order decides which suite is drained
		// first and which takes an overdraft.
		String suitsql = "select id,devid,remain,limitval from usersuit where effect<"
				+ nowtm
				+ " and invalid>"
				+ nowtm
				+ " and devid in ("
				+ alldev.substring(1) + ") order by invalid ";
		List<Map<String, Object>> suitlst = MifiBaseDao.getMapList(suitsql);
		for (Map<String, Object> resmap : suitlst) {
			int suitid = Integer.parseInt(String.valueOf(resmap.get("id")));
			String devid = String.valueOf(resmap.get("devid"));
			double remain = Double.parseDouble(String.valueOf(resmap
					.get("remain")));
			int limtval = Integer.parseInt(String.valueOf(resmap
					.get("limitval")));
			// limitval 0 marks a fixed suite and any other value a limited one, whose limitval is
			// copied onto the device when it is switched to limited.
			if (0 == limtval) {
				if (fixsuit.containsKey(devid)) {
					SuitInfo suit = new SuitInfo(suitid, devid, remain, limtval);
					fixsuit.get(devid).add(suit);
				} else {
					SuitInfo suit = new SuitInfo(suitid, devid, remain, limtval);
					List<SuitInfo> devsuitlst = new ArrayList<SuitInfo>();
					devsuitlst.add(suit);
					fixsuit.put(devid, devsuitlst);
				}
			} else {
				if (lmtsuit.containsKey(devid)) {
					SuitInfo suit = new SuitInfo(suitid, devid, remain, limtval);
					lmtsuit.get(devid).add(suit);
				} else {
					SuitInfo suit = new SuitInfo(suitid, devid, remain, limtval);
					List<SuitInfo> devsuitlst = new ArrayList<SuitInfo>();
					devsuitlst.add(suit);
					lmtsuit.put(devid, devsuitlst);
				}
			}
		}

		for (Map.Entry<String, DevCost> entry : devcost.entrySet()) {
			String devid = entry.getKey();
			DevCost dcost = entry.getValue();
			double costval = dcost.getDtuse();
			// The no-argument suite is kept only when the device has no fixed suite; the
			// getSuitid() > 0 check further down tells these cases apart.
			SuitInfo firstSuit = new SuitInfo();

			if (fixsuit.containsKey(devid)) {
				costval = scanDevSuit(fixsuit, devid, costval, mifilst);
				firstSuit = fixsuit.get(devid).get(0);
			}

			// Usage left after the fixed suites goes to limited suites, and whatever they cannot
			// cover is taken from the first limited suite, which may go negative.
			if (costval > 0.0) {
				if (lmtsuit.containsKey(devid)) {
					costval = scanDevSuit(lmtsuit, devid, costval, mifilst);

					if (costval > 0.0) {
						firstSuit = lmtsuit.get(devid).get(0);
						String sql = "update usersuit set remain = remain-"
								+ costval + " where id = "
								+ firstSuit.getSuitid();
						mifilst.add(sql);
						// A device with iflimt 0 that overdraws a limited suite is switched to
						// iflimt 1 with that suite's limitval and devstat 1, both in device and in
						// its per-device table.
						if (devlmt.get(devid) == 0) { // 刚好流量用完
							String sqlu = "update device set iflimt=1, limtval="
									+ firstSuit.getLimtval()
									+ ", devstat = 1 where devid = '" + escapeSql(devid)
									+ "'";
							mifilst.add(sqlu);
							String sqlumifi = "update "
									+ ProjectTools.getTableNameBySN(devid)
									+ " set iflimt=1, limtval="
									+ firstSuit.getLimtval()
									+ ", devstat = 1 where devid = '" + escapeSql(devid)
									+ "'";
							// The per-device table is updated at once, while the device update
							// waits for the batch.
							DAOHelper.execute("mifidevice", sqlumifi);
						}
					} else if (devlmt.get(devid) == 2) {
						// When the limited suites covered the rest, iflimt 2 becomes 3 with
						// limtval 0 and devstat 1.
						String sqlu = "update device set iflimt=3, limtval=0, devstat = 1 where devid = '" + escapeSql(devid) + "'";
						mifilst.add(sqlu);
						String sqlumifi = "update "
								+ ProjectTools.getTableNameBySN(devid)
								+ " set iflimt=3, limtval=0, devstat = 1 where devid = '" + escapeSql(devid)
								+ "'";
						DAOHelper.execute("mifidevice", sqlumifi);
					}
				} else {
					// This is queued after scanDevSuit's writes, so the overdraft is taken from the 0
					// it set, or from a debt the suite already had. Fixed remains of 1 and 2 with
					// usage 5 leave the first suite at -2; a first suite at -2 with usage 3, at -5.
					if (firstSuit.getSuitid() > 0) { // 流量不足
						String sqlu = "update usersuit set remain = remain-" + costval
								+ " where id = " + firstSuit.getSuitid();
						mifilst.add(sqlu);
					}
					// With no limited suite to fall back on, uncovered usage sets devstat 2,
					// whether or not a fixed suite took the overdraft.
					String sqlu = "update device set devstat = 2 where devid = '"
							+ escapeSql(devid) + "'";
					mifilst.add(sqlu);
					String sqlumifi = "update "
							+ ProjectTools.getTableNameBySN(devid)
							+ " set devstat = 2 where devid = '" + escapeSql(devid) + "'";
					DAOHelper.execute("mifidevice", sqlumifi);
				}
			} else if (devlmt.get(devid) == 2) {
				// The same iflimt 2 to 3 change applies when the fixed suites alone covered the
				// usage.
				String sqlu = "update device set iflimt=3, limtval=0, devstat = 1 where devid = '" + escapeSql(devid) + "'";
				mifilst.add(sqlu);
				String sqlumifi = "update "
						+ ProjectTools.getTableNameBySN(devid)
						+ " set iflimt=3, limtval=0, devstat = 1 where devid = '" + escapeSql(devid)
						+ "'";
				DAOHelper.execute("mifidevice", sqlumifi);
			}

			// Queued for every device whatever branch it took, so each charged row leaves -1.
			String sqlu = "update " + cdrTableName
					+ " set state = 1 where id in (" + dcost.getCdrids() + ")";
			cdrlst.add(sqlu);
		}

		// Rows are set to 1 only after the suite and device batch has run; table names containing
		// flowcdr go through CdrBaseDao and others through MifiBaseDao.
		MifiBaseDao.execBatch(mifilst);
		if(cdrTableName.contains("flowcdr"))
			CdrBaseDao.execBatch(cdrlst);
		else
			MifiBaseDao.execBatch(cdrlst);

		devlmt.clear();
		devcost.clear();
		fixsuit.clear();
		lmtsuit.clear();
		mifilst.clear();
		cdrlst.clear();
	}

	private static String escapeSql(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	private static double scanDevSuit(Map<String, List<SuitInfo>> suitlst,
			String devid, double costval, List<String> mifilst) {
		// Walks the device's suites in list order, skipping any with remain 0 or below. Each
		// positive suite either absorbs all of costval and ends the walk, or is set to 0 and the
		// rest carried on. Remains 3 and 5 with usage 4 queue 0 and 4 and return 0. The return is
		// the usage no suite covered, and queued values are absolute, from the remains read at
		// query time.
		double srem = 0;
		List<SuitInfo> dsuitlst = suitlst.get(devid);
		for (SuitInfo dsuit : dsuitlst) {
			if (dsuit.getRemain() > 0) {

				srem = dsuit.getRemain() - costval;
				// A suite whose remain equals the usage takes the else branch: it is set to 0 and
				// nothing is carried on.
				if (srem < 0) {
					costval = -srem;
					String sqlu = "update usersuit set remain = 0 where id = "
							+ dsuit.getSuitid();
					mifilst.add(sqlu);
				} else {
					String sqlu = "update usersuit set remain = " + srem
							+ " where id = " + dsuit.getSuitid();
					mifilst.add(sqlu);
					costval = 0;

					break;
				}
			}
		}

		return costval;
	}
}
