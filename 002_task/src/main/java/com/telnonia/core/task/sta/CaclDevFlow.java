/*
 * Sums device data usage from the flowcdr tables into daily totals per device and sip in the
 * statistics database. main picks a day or night table from the current hour and calls calcCdr
 * once per table suffix. calcCdr reads pending rows in batches of up to 1000 and marks them -1. It
 * adds each device, sip and report-day sum to devflowdaysip, and for device ids starting with 5001
 * or 5002 also to the chosen table. It then marks the batch 1 and stops when no fstat = 0 row is
 * left.
 */
package com.telnonia.core.task.sta;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.dao.CdrBaseDao;
import com.telnonia.core.task.util.ProjectConstants;
import com.telnonia.core.task.util.ProjectTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// 统计设备每日流量消耗
public class CaclDevFlow {
	private static final Log logger = LogFactory.getLog(CaclDevFlow.class);

	/**
	 * Doubles backslashes and single quotes so a value can sit inside a single-quoted SQL literal,
	 * e.g. a'b becomes a''b; numeric fields below are placed unquoted without it.
	 */
	private static String escapeSql(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	public static void main(String[] args) {

		String table = "";
		String dtime = DateTimeUtil.longtime();
		// Characters 4 to 8 of the timestamp start every table suffix, and characters 8 to 10 give
		// the hour: 0-5 and 18-23 pick devnight, 6-17 pick devday.
		String nowtm = dtime.substring(4, 8);
		int hour = Integer.parseInt(dtime.substring(8, 10));
		if (hour < 6) {
			table = "devnight";
		}
		if (hour >= 6 && hour < 18) {
			table = "devday";
		}
		if (hour >= 18) {
			table = "devnight";
		}

		// The suffix is built by string concatenation, so i = 3 appends the digit 3 to nowtm
		// rather than adding 3 to it.
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			calcCdr(nowtm + i, table);
		}

		logger.info("FINISHED CaclDevFlow!");
	}

	// 处理所有话单
	@SuppressWarnings("unchecked")
	private static void calcCdr(String tbnum, String table) {
		// The same query is rerun after each batch; because processed rows leave fstat = 0, each
		// pass sees the next rows.
		String cdrTableName = "flowcdr" + tbnum;
		String cdrsql = "select id,orgid,devid,devgrpid,scid," + "lastdata,datause,reptm from "
				+ cdrTableName + " where fstat = 0 limit 1000";
		List<Map<String, Object>> cdrMapList = CdrBaseDao.getMapList(cdrsql);

		while (null != cdrMapList && cdrMapList.size() > 0) {
			StringBuilder cdrids = new StringBuilder();
			for (Map<String, Object> cdrmap : cdrMapList) {
				cdrids.append("," + String.valueOf(cdrmap.get("id")));
			}

			// Rows are set to -1 before aggregation so the fstat = 0 re-query cannot return
			// them again; without this the loop never ends. Rows stay at -1 if a later step
			// throws.
			String sql = "update " + cdrTableName + " set fstat = -1 where id in (" + cdrids.substring(1)
					+ ")";
			CdrBaseDao.execSql(sql);

			// devmap holds sums for one batch only, so a device, sip and day seen in two batches
			// is written twice, each write adding to the stored used value.
			Map<String, DevInfo> devmap = new HashMap<String, DevInfo>();
			for (Map<String, Object> cdrmap : cdrMapList) {
				double datause = Double.parseDouble(String.valueOf(cdrmap.get("datause")));
				// Rows with zero or negative usage add nothing but are still marked 1.
				if(datause > 0){
					String orgid = String.valueOf(cdrmap.get("orgid"));
					String devid = String.valueOf(cdrmap.get("devid"));
					String grpid = String.valueOf(cdrmap.get("devgrpid"));
					String sip = ProjectTools.getOprtStr(String.valueOf(cdrmap.get("scid")));
					String repday = String.valueOf(cdrmap.get("reptm")).substring(0, 8);
					// Usage is divided by 1000 before summing, so 2500 becomes 2.5.
					datause = datause / 1000.0;
					// The key is split on '#', so devid and sip must not contain '#'.
					String costkey = devid + "#" + sip + "#" + repday;
					if(devmap.containsKey(costkey)){
						DevInfo devinfo = devmap.get(costkey);
						devinfo.setTdnet(devinfo.getTdnet() + datause);
						devmap.put(costkey, devinfo);
					}else{
						// orgid and grpid come from the first row seen for the key; later rows
						// with the same key only add to tdnet.
						DevInfo devinfo = new DevInfo(devid, orgid, grpid, datause, sip, repday);
						devmap.put(costkey, devinfo);
					}
				}
			}

			if (devmap.size() > 0) {
				for (Map.Entry<String, DevInfo> entry : devmap.entrySet()) {
					String mapkey = entry.getKey();
					String[] keyParts = mapkey.split("#");
					String devid = keyParts[0];
					String sip = keyParts[1];
					String repday = keyParts[2];
					DevInfo dinfo = entry.getValue();

					// Only the first matching row is read; its used value plus this batch's sum is
					// written back, so a stored 4.5 and a sum of 2.5 give 7.5. With no match a new
					// row starts at the sum, with calctm set to the report day.
					String sq = "select * from devflowdaysip where sip='" + escapeSql(sip) + "' and calctm=" + repday + " and devid='" + escapeSql(devid) + "'"; 
					List<Map<String, Object>> lst = DAOHelper.find("statistics", sq);
					if(lst == null || lst.size() == 0){
						String sqli = "insert into devflowdaysip (orgid,devid,grpid," +
								"sip,used,calctm) values (" + dinfo.getOrgid() + "," +
										"'" + escapeSql(dinfo.getDevid()) + "'," + dinfo.getGrpid() + "," +
												"'" + escapeSql(sip) + "'," + dinfo.getTdnet() + "," + dinfo.getCalctm() + ")";
						DAOHelper.execute("statistics", sqli);
					}else{
						Map<String, Object> m = lst.get(0);
						String id = m.get("id").toString();
						double used = Double.parseDouble(m.get("used").toString());
						String sqlu = "update devflowdaysip set used = " + (dinfo.getTdnet() + used) + " where id = " + id;
						DAOHelper.execute("statistics", sqlu);
					}
					
					// The same insert-or-add is repeated on the day or night table that main chose
					// when the run started.
					if(devid.startsWith("5001") || devid.startsWith("5002")){
						sq = "select * from " + table + " where sip='" + escapeSql(sip) + "' and calctm=" + repday + " and devid='" + escapeSql(devid) + "'"; 
						lst = DAOHelper.find("statistics", sq);
						if(lst == null || lst.size() == 0){
							String sqli = "insert into " + table + " (orgid,devid,grpid," +
									"sip,used,calctm) values (" + dinfo.getOrgid() + "," +
											"'" + escapeSql(dinfo.getDevid()) + "'," + dinfo.getGrpid() + "," +
													"'" + escapeSql(sip) + "'," + dinfo.getTdnet() + "," + dinfo.getCalctm() + ")";
							DAOHelper.execute("statistics", sqli);
						}else{
							Map<String, Object> m = lst.get(0);
							String id = m.get("id").toString();
							double used = Double.parseDouble(m.get("used").toString());
							String sqlu = "update " + table + " set used = " + (dinfo.getTdnet() + used) + " where id = " + id;
							DAOHelper.execute("statistics", sqlu);
						}
					}
				}
			}
			
			// The whole batch, including rows skipped for non-positive usage, goes from -1 to 1
			// only after every sum is written.
			if(cdrids.length() > 1){
				String sq = "update " + cdrTableName + " set fstat = 1 where id in (" + cdrids.substring(1) + ")";
				CdrBaseDao.execSql(sq);
			}

			cdrMapList = CdrBaseDao.getMapList(cdrsql);
		}

	}

}
