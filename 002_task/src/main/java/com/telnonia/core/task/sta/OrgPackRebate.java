/*
 * Pays rebates to agent organizations (organize type 1) for qualifying orders. calcPackBefit
 * fetches up to 1000 orders of those agents at a time and marks them ostat -3. It maps each
 * order's package and org to a cost chain from packageview. writeBefInfo turns that chain into
 * orgbenefit inserts and per-org day and month totals. One batch then writes these together with
 * orgday and orgmonth upserts, and the orders are set to ostat 3. The same query is rerun until it
 * returns nothing, so leaving status 2 is what drains the queue.
 */
package com.telnonia.core.task.sta;

import com.alibaba.fastjson.JSONObject;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.dao.MifiBaseDao;
import com.telnonia.core.task.entity.OrgBefit;
import com.telnonia.core.task.entity.OrgHistory;
import com.telnonia.core.task.entity.OrgReb;
import com.telnonia.core.task.util.ProjectTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrgPackRebate {
	private static final Log logger = LogFactory.getLog(OrgPackRebate.class);
	/**
	 * Each benefit row becomes its own INSERT built from this prefix, so the batch holds one
	 * statement per row.
	 */
	private final static String BENEFIT_SQL = "insert into orgbenefit (orgid, orderid, devid, appuid, benefit, orgcost, tnlprice, ordertm, crttm) VALUES ";

	public static void main(String[] args) {
		OrgPackRebate prs = new OrgPackRebate();
		prs.calcPackBefit();
		logger.info("代理订单返利>>>>>>" + DateTimeUtil.longtime());
	}

	/**
	 * 分批处理待返利订单，写入返利记录并累加代理商日、月返利。
	 */
	public void calcPackBefit() {
		String orgsql = "select id from organize where type = 1";					//查询代理商
		List<Map<String, Object>> orgList = MifiBaseDao.getMapList(orgsql);		//代理商列表
		if (null == orgList || orgList.size() <= 0)
			return;
		StringBuilder orgidbuf = new StringBuilder();
		for (Map<String, Object> orgmap : orgList) {
			// Every id gets a leading comma, and substring(1) later drops the first one to form
			// the IN list.
			orgidbuf.append("," + orgmap.get("id"));								//代理商ID
		}
		// Rerunning this exact query in the loop gets the next batch only because every fetched
		// order leaves ostat 2 before the query runs again.
		String odrsql = "select onum,appuid,orgid,packid,oprice,crttm,devid from allorder "
				+ "where otype = 0 and ostat = 2  and ptype<6 and orgid in (" + orgidbuf.substring(1) + ") limit 1000 ";
		List<Map<String, Object>> orderList = MifiBaseDao.getMapList(odrsql);	//待返利订单

		while (null != orderList && orderList.size() > 0) {
			List<String> sqllst = new ArrayList<String>();
			StringBuilder orgbuf = new StringBuilder();		//所有相关组织ID
			StringBuilder daybuf = new StringBuilder();
			StringBuilder monthbuf = new StringBuilder();
			StringBuilder odrbuf = new StringBuilder();
			Map<String, OrgReb> pkinfo = new HashMap<String, OrgReb>();//套餐对应的代理商成本信息
			Map<String, Integer> daymap = new HashMap<String, Integer>();
			Map<String, Integer> monthmap = new HashMap<String, Integer>();
			for (Map<String, Object> resmap : orderList) {
				String orgid = String.valueOf(resmap.get("orgid"));
				if (orgbuf.indexOf("," + orgid + ",") < 0) {
					orgbuf.append("," + orgid);		//代理商ID
				}
			}
			// orginfo is kept per pkid#orgid key; an order whose package has no row for its own
			// org is skipped below.
			String pksql = "select pkid,orgid,orginfo from packageview where orgid in (" + orgbuf.substring(1) + ")";
			List<Map<String, Object>> orgpklst = MifiBaseDao.getMapList(pksql);
			for (Map<String, Object> pmap : orgpklst) {
				String pkid = String.valueOf(pmap.get("pkid"));
				String orgid = String.valueOf(pmap.get("orgid"));
				String orginfo = String.valueOf(pmap.get("orginfo"));
				pkinfo.put(pkid + "#" + orgid, new OrgReb(orgid, orginfo));
			}

			for (Map<String, Object> resmap : orderList) {
				String onum = String.valueOf(resmap.get("onum"));
				String apuid = String.valueOf(resmap.get("appuid"));
				String orgid = String.valueOf(resmap.get("orgid"));
				String pkid = String.valueOf(resmap.get("packid"));
				int oprice = Integer.parseInt(String.valueOf(resmap.get("oprice")));
				String crttm = String.valueOf(resmap.get("crttm"));
				String devid = String.valueOf(resmap.get("devid"));
				// The order number is added before the skip check, so skipped orders are also
				// marked -3 and then 3 and are not fetched again.
				odrbuf.append(",'" + onum + "'");
				if (pkinfo.containsKey(pkid + "#" + orgid) == false) // 异常:套餐对应的不是该代理商
					continue;
				// 订单ID,代理商ID,套餐ID,套餐最终价格
				this.writeBefInfo(onum, apuid, devid, pkinfo.get(pkid + "#" + orgid), oprice, daymap, monthmap,
						sqllst, crttm, orgbuf);
				// The first eight characters of crttm are the day key and the first six the month
				// key, the same cuts writeBefInfo uses for daymap and monthmap.
				String daytm = crttm.substring(0, 8);
				String monthtm = crttm.substring(0, 6);
				if (daybuf.indexOf("," + daytm + ",") < 0)
					daybuf.append("," + daytm);
				if (monthbuf.indexOf("," + monthtm + ",") < 0)
					monthbuf.append("," + monthtm);
			}
			// Status -3 marks the batch as taken before any rebate is written.
			MifiBaseDao.execSql("update allorder set ostat = -3 where onum in (" + odrbuf.substring(1) + ")");

			if (sqllst.size() > 0) {
				Map<String, OrgHistory> daybef = new HashMap<String, OrgHistory>();
				// orgbuf now also holds the upstream orgs that writeBefInfo appended, so their
				// existing day rows are found too.
				String sql = "select id,orgid,daybf,crttm from orgday where crttm in (" + daybuf.substring(1)
						+ ") and orgid in(" + orgbuf.substring(1) + ")";
				List<Map<String, Object>> daylst = MifiBaseDao.getMapList(sql);
				if (null != daylst && daylst.size() > 0) {
					for (Map<String, Object> dk : daylst) {
						int id = Integer.parseInt(String.valueOf(dk.get("id")));
						int orgid = Integer.parseInt(String.valueOf(dk.get("orgid")));
						int befit = Integer.parseInt(String.valueOf(dk.get("daybf")));
						String crttm = String.valueOf(dk.get("crttm"));
						// The orgid#crttm key matches the daymap keys, which decides update versus
						// insert below.
						daybef.put(orgid + "#" + crttm, new OrgHistory(id, orgid, befit));
					}
				}
				Map<String, OrgHistory> monthbef = new HashMap<String, OrgHistory>();
				sql = "select id,orgid,monthbf,crttm from orgmonth where crttm in (" + monthbuf.substring(1)
						+ ") and orgid in(" + orgbuf.substring(1) + ")";
				List<Map<String, Object>> monlst = MifiBaseDao.getMapList(sql);
				if (null != monlst && monlst.size() > 0) {
					for (Map<String, Object> mk : monlst) {
						int id = Integer.parseInt(String.valueOf(mk.get("id")));
						int orgid = Integer.parseInt(String.valueOf(mk.get("orgid")));
						int befit = Integer.parseInt(String.valueOf(mk.get("monthbf")));
						String crttm = String.valueOf(mk.get("crttm"));
						monthbef.put(orgid + "#" + crttm, new OrgHistory(id, orgid, befit));
					}
				}
				// Example: an existing daybf of 100 for key 7#day plus 30 in daymap gives update
				// daybf = 130; with no row, an insert with 30 is added.
				for (Map.Entry<String, Integer> entry : daymap.entrySet()) {
					String mkey = entry.getKey();
					String[] keyParts = mkey.split("#");
					if (daybef.containsKey(mkey)) {
						OrgHistory histy = daybef.get(mkey);
						sqllst.add("update orgday set daybf = " + (histy.getBefit() + entry.getValue()) + " where id = "
								+ histy.getId());
					} else {
						sqllst.add("insert into orgday (orgid,daybf,crttm) values (" + keyParts[0] + "," + entry.getValue()
								+ "," + keyParts[1] + ")");
					}
				}
				for (Map.Entry<String, Integer> entry : monthmap.entrySet()) {
					String mkey = entry.getKey();
					String[] keyParts = mkey.split("#");
					if (monthbef.containsKey(mkey)) {
						OrgHistory histy = monthbef.get(mkey);
						sqllst.add("update orgmonth set monthbf = " + (histy.getBefit() + entry.getValue())
								+ " where id = " + histy.getId());
					} else {
						sqllst.add("insert into orgmonth (orgid,monthbf,crttm) values (" + keyParts[0] + ","
								+ entry.getValue() + "," + keyParts[1] + ")");
					}
				}
				// The benefit inserts come first in sqllst, then the day and month upserts, all
				// run in one execBatch call.
				MifiBaseDao.execBatch(sqllst);
			} else {
				logger.info("SUITE REBATE: no organize need to rebate curtime, nowtime>>>" + DateTimeUtil.now());
			}
			// Status 3 is set whether or not any rebate rows were written for the batch.
			MifiBaseDao.execSql("update allorder set ostat = 3 where onum in (" + odrbuf.substring(1) + ")");

			orderList = MifiBaseDao.getMapList(odrsql);
		}
	}

	/**
	 * 返利逻辑;
	 * 
	 * @param orderid
	 * @param apuid
	 * @param devid
	 * @param orgreb
	 * @param tnlPrice
	 */
	private void writeBefInfo(String orderid, String apuid, String devid, OrgReb orgreb, int tnlPrice,
			Map<String, Integer> daymap, Map<String, Integer> monthmap, List<String> sqllst, String ordertm, 
			StringBuilder orgbuf) {
		// apuid goes into the SQL unquoted, so an empty value is replaced by 0.
		apuid = ProjectTools.isEmptyStr(apuid) ? "0" : apuid;
		// The TreeMap sorts org ids ascending, so the chain is walked from lowest to highest id
		// and lower ids act as upstream.
		Map<Integer, Integer> costmap = new TreeMap<Integer, Integer>();
		List<OrgBefit> beflst = new ArrayList<OrgBefit>();

		int orgid = Integer.parseInt(orgreb.getOrgid());
		// orginfo is parsed as a JSON object whose keys are org ids and whose values are that
		// org's cost.
		JSONObject costInfo = JSONObject.parseObject(orgreb.getCostInfo());
		for (String jkey : costInfo.keySet()) {
			int costid = Integer.parseInt(jkey);
			int cost = costInfo.getIntValue(jkey);
			costmap.put(costid, cost);
		}
		int upcost = 0;
		int uporgid = 0;
		// Example: costs 1:50, 3:70, 5:90, order org 5, price 120 give org 1 20, org 3 20 and org
		// 5 30, which totals price minus the first cost. Orgs after the order's org are never
		// visited, and if the order's org is absent, only upstream pairs pay.
		for (int curorgid : costmap.keySet()) {
			int curcost = costmap.get(curorgid);
			// Upstream orgs are appended to the caller's orgbuf so the orgday and orgmonth lookups
			// cover them.
			if (orgbuf.indexOf("," + curorgid + ",") < 0) {
				orgbuf.append("," + curorgid);		//将订单设备的代理商ID加入设备管理分销代理商
			}
			if (orgid != curorgid) {
				// A zero upcost marks that no earlier org has been seen yet, so the current org
				// becomes the first upstream one with no payout.
				if (0 == upcost) {
					upcost = curcost;
					uporgid = curorgid;
				} else {
					int befval = curcost - upcost;
					// Only a positive cost step produces a rebate; equal or lower costs pay
					// nothing but still move the chain on.
					if (befval > 0) {
						OrgBefit obf = new OrgBefit(uporgid, upcost, befval, curcost);
						beflst.add(obf);
					}
					upcost = curcost;
					uporgid = curorgid;
				}
			} else { // 设备所在的组织:需要处理两次,向上和向下
				int befup = curcost - upcost;
				// uporgid 0: no upstream org in the chain, so there is nobody to pay upward.
				if (befup > 0 && 0 != uporgid) {
					OrgBefit obf = new OrgBefit(uporgid, upcost, befup, curcost);
					beflst.add(obf);
				}
				// The order's own org earns the final price minus its cost.
				int befval = tnlPrice - curcost;
				if (befval > 0) {
					OrgBefit obf = new OrgBefit(curorgid, curcost, befval, tnlPrice);
					beflst.add(obf);
				}
				break;
			}
		}

		for (OrgBefit obf : beflst) {
			sqllst.add(
					BENEFIT_SQL + "(" + obf.getOrgid() + ",'" + orderid + "','" + devid + "'," + apuid + "," + obf.getBefit() 
							+ "," + obf.getCost() + "," + obf.getPrice() + ","+ ordertm + "," + DateTimeUtil.longtime() + ")");
			// Every rebate is added to both the day and the month total of the receiving org for
			// the order's date.
			String daykey = obf.getOrgid() + "#" + ordertm.substring(0, 8);
			String monthkey = obf.getOrgid() + "#" + ordertm.substring(0, 6);
			if (daymap.containsKey(daykey)) {
				daymap.put(daykey, daymap.get(daykey) + obf.getBefit());
			} else {
				daymap.put(daykey, obf.getBefit());
			}
			if (monthmap.containsKey(monthkey)) {
				monthmap.put(monthkey, monthmap.get(monthkey) + obf.getBefit());
			} else {
				monthmap.put(monthkey, obf.getBefit());
			}
		}
	}

}
