/*
 * Handles one device status report sent as JSON and builds the reply map that tells the device
 * what to do next. The Wi-Fi and battery fields are written to devstatus, either updating the
 * existing row or inserting a new one. The device's own record is then loaded from a table chosen
 * by its serial. If the stored SIM mode differs from the reported one, the reply is a SIM switch
 * and nothing else happens. Otherwise the usage delta is written to a sharded CDR table and the
 * reply is chosen, in order, from device state, speed-limit flags and at most one pending
 * scheduled operation.
 */
package com.telnonia.core.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.nianzai.util.DateTimeUtil;
import com.nianzai.util.Tools;
import com.telnonia.core.dao.ActBaseDao;
import com.telnonia.core.dao.RCPService;
import com.telnonia.core.enums.CodeEnum;
import com.telnonia.core.util.ProjectConstants;
import com.telnonia.core.util.ProjectTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NXBillServiceImpl {
	
	private static Logger logger = LoggerFactory.getLogger(NXBillServiceImpl.class.getName());

	/**
	 * Returns an empty map when there is nothing to do; otherwise "action" carries the command,
	 * sometimes with "master_sim_id", "password", "ssid" or "info". Every return except the
	 * SIM-mode mismatch logs an outcome code through ActBaseDao.saveAction.
	 */
	public Map<String, String> updateFlow(String json) {

		long begintm = System.currentTimeMillis();
		Map<String, String> resMap = new HashMap<String, String>();

		String nowtm = DateTimeUtil.longtime();

		JSONObject map = JSONObject.parseObject(json);
		
		// multi_sim is a nested JSON string that is parsed a second time. This happens before the
		// try block, so a missing or malformed value raises an exception to the caller instead of
		// being logged as code 100.
		JSONObject mulsim = JSONObject.parseObject(map.getString("multi_sim"));
		String cur_sim = mulsim.getString("current_sim_id");
		// Maps the reported SIM id to the numeric mode kept in the device table: "0"→2, "1"→4,
		// "2"→3. Any other id keeps the default 2.
		int mode = 2;
		if(cur_sim.equals("0"))  mode = 2;
		if(cur_sim.equals("1"))  mode = 4;
		if(cur_sim.equals("2"))  mode = 3;
		
		double flow = 0; //流量
		long reptm = 0; //上报时间
		String repdevid = ""; //上报mifidevid
		String repiccid = ""; //上报iccid
		String db = "";
		int  battery = 0; //status 电量
		String cellid = "";
		int wificount = 0;// ssid 连接数
		String wifipsw = ""; //ssid 密码
		String ssid = ""; //ssid
		String vspeed = "";//限速
		String imei = "";
		String ssid5g= "";
		String wifipsw5g = "";
		
		try {				
			String dailyUsage = map.getString("daily_usage");
			if(!Tools.isEmpty(dailyUsage)){
				// The value is already in KB, so dividing by 1024 gives MB; for example 2048
				// becomes 2.0. A missing daily_usage leaves flow at 0.
				flow = map.getDoubleValue("daily_usage");//已转换为KB
				flow = flow/1024;//换算为 M
			}
			// The report time is the server's current time, not a value sent by the device.
			reptm = Long.parseLong(DateTimeUtil.longtime());//上报时间
			repdevid = map.getString("imei");//上报mifidevid
			repiccid = map.getString("iccid");//上报iccid
			db = map.getString("rsrp");
			
			if(map.get("battery")==null){
				battery = 0;
			}else{
				battery = map.getIntValue("battery");
			}
			
			wificount = map.getIntValue("client_number");// ssid 连接数
			wifipsw = map.getString("password"); //ssid 密码
			ssid = map.getString("ssid"); //ssid
			vspeed = map.getString("limit_speed");//限速
			imei = map.getString("imei");
			
		} catch (Exception e) {
			// Fields read before the failure are kept, so the log entry may carry a partial devid
			// or iccid. The reply is an empty map.
			logger.info(e.getMessage());
			// 未知错误
			ActBaseDao.saveAction(ProjectConstants.SYSORG, repdevid, 0, 0l, "update", 100, CodeEnum.Code100.getMessage(), "db:" + db, 0D, repiccid, begintm, DateTimeUtil.longtime());
			return resMap;
		}
		
		//mifi在线设备
		String sqlc = "select count(1) as cnt from devstatus where devid = '" + ProjectTools.escapeSql(repdevid) + "'";
		// Chooses between update and insert by counting devstatus rows. Only the update writes
		// sigint, and it writes SQL null when rsrp is absent.
		Map<String, Object> countMap = RCPService.getBaseService().getMap(sqlc);
		long dbnum = (Long) countMap.get("cnt");
		if (dbnum > 0) {
			String updateSql = "update devstatus set ssid='" + ProjectTools.escapeSql(ssid) + "',battery=" + battery + 
					",cellid='" + ProjectTools.escapeSql(cellid) + "', wificount=" + wificount + 
					", wifipsw='" + ProjectTools.escapeSql(wifipsw) + "', speed='"+ProjectTools.escapeSql(vspeed)+"',imei='"+ProjectTools.escapeSql(imei)+"', updtm="+
					DateTimeUtil.longtime() + 
					",sigint=" + (null == db ? "null" : "'" + ProjectTools.escapeSql(db) + "'") + ",ssid5g='" + ProjectTools.escapeSql(ssid5g) + "',wifipsw5g='" + ProjectTools.escapeSql(wifipsw5g) + "' where devid='" + ProjectTools.escapeSql(repdevid) + "'";
			RCPService.getBaseService().execSql(updateSql);
		} else {
			String insertSql = "insert into devstatus (devid,ssid,battery,cellid,wificount,wifipsw,updtm,speed,ssid5g,wifipsw5g,imei) values('" + ProjectTools.escapeSql(repdevid) + "','" + ProjectTools.escapeSql(ssid) + "'," + battery + ",'" + 
					ProjectTools.escapeSql(cellid) + "'," + wificount + ",'" + ProjectTools.escapeSql(wifipsw) + "'," + DateTimeUtil.longtime() + 
					",'" + ProjectTools.escapeSql(vspeed) + "','" +ProjectTools.escapeSql(ssid5g)+"','"+ProjectTools.escapeSql(wifipsw5g)+"','"+ProjectTools.escapeSql(imei)+"')";
			RCPService.getBaseService().execSql(insertSql);
		}
		
		//报文解析	update 
		String devid = repdevid;
		
		// Only the first matching row is used.
		String sql = "select orgid,devgrpid,appuid,lastcntm,lastdata,reptm,iflimt,limtval,devstat,mode from " + ProjectTools.getTableNameBySN(devid) + " where devid = '" + devid + "'" ;
		
		Map<String, Object> devinfo = null;
		List<Map<String, Object>> devlst = RCPService.getMifiService().getMapList(sql);
		if (devlst != null && devlst.size() > 0) {
			devinfo = devlst.get(0);
		}

		// An unknown device gets code 501 and action 3.
		if (null == devinfo) {
			// 设备信息不存在
			ActBaseDao.saveAction(ProjectConstants.SYSORG, devid, 0, 0l, "update", 501, CodeEnum.Code501.getMessage(), "db:" + db, 0D, repiccid, begintm, DateTimeUtil.longtime());
			resMap.put("action", "3");
			return resMap;
		}
		
		int rmode = Integer.parseInt(String.valueOf(devinfo.get("mode")));
		if(mode != rmode){
			if(rmode == 2){
				resMap.put("action", "81");
				resMap.put("master_sim_id", "0");
				return resMap;
			}else if(rmode == 4){
				resMap.put("action", "81");
				resMap.put("master_sim_id", "1");
				return resMap;
			}else if(rmode == 3){
				resMap.put("action", "81");
				resMap.put("master_sim_id", "2");
				return resMap;
			}
		}
		
		int orgid = Integer.parseInt(String.valueOf(devinfo.get("orgid")));
		// Takes the last eight characters of devid as a number, e.g. "...00012345" gives 12345. It
		// throws if devid is shorter or not numeric. The result modulo CDR_NUM picks the CDR table
		// shard.
		long devdid = Long.parseLong(devid.substring(devid.length() - 8, devid.length()));
		int devgrpid = Integer.parseInt(String.valueOf(devinfo.get("devgrpid")));
		int appuid = Integer.parseInt(String.valueOf(devinfo.get("appuid")));
		double lastdata = Double.parseDouble(String.valueOf(devinfo.get("lastdata")));
		int devstat = Integer.parseInt(String.valueOf(devinfo.get("devstat")));
		int iflimt = Integer.parseInt(String.valueOf(devinfo.get("iflimt")));
		int limitval = Integer.parseInt(String.valueOf(devinfo.get("limtval")));
		long devreptm = Long.parseLong(String.valueOf(devinfo.get("reptm")));

		double flowcost = 0;
		// Usage is recorded only when the stored report time is older than this report.
		if (devreptm < reptm) {
			// Characters 4–7 of the timestamp captured at entry, plus the shard number, form the
			// CDR table suffix.
			String td = nowtm.substring(4,8);
			long tablenum = devdid % ProjectConstants.CDR_NUM;
			String cdrSql = "";
			if (flow != lastdata) {
				logger.info("flow=" + flow + ",lastdata=" + lastdata+",devid="+devid);
				// 流量归零时，当前流量值即为消耗流量值
				flowcost = (flow - lastdata < 0) ? flow : (flow - lastdata);
				
				cdrSql = "insert into flowcdr" + td + tablenum + " (orgid, sessid, appuid, devid, devgrpid, scid, scgrpid, spname, custnum, areaid, flowmd," + 
						" ctype, pubip, lastdata, datause, devdur, reptm, imsi) values (" + orgid + "," + 
						0 + "," + appuid + ",'" + devid + "'," + devgrpid + ",'" + ProjectTools.escapeSql(repiccid) + "',0,'','',100000,0,0,'db:" + ProjectTools.escapeSql(db) + "'," + 
						lastdata + "," + flowcost + ",0," + reptm + ",'0')";
				RCPService.getUficdrService().execSql(cdrSql);
			}

			// Storing flow as the new lastdata makes the next report's delta start from this
			// value.
			String updsql = "update " + ProjectTools.getTableNameBySN(devid) + " set lastcntm = " + System.currentTimeMillis() + ", lastdata = " + flow + ", reptm=" +reptm+ " where devid = '" + devid + "'" ;
			RCPService.getMifiService().execSql(updsql);
		}

		// These status checks come after usage has been billed, so a deleted or disabled device
		// still gets its CDR row.
		if (0 == devstat) { // mifi被删，则返回清零
			// 终端已经被删除
			ActBaseDao.saveAction(orgid, devid, appuid, 0l, "update", 502, CodeEnum.Code502.getMessage(), "db:" + db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
			resMap.put("action", "3");
			return resMap;
		}

		if (2 == devstat) { // mifi被禁用，则返回停机
			// 终端被禁用
			ActBaseDao.saveAction(orgid, devid, appuid, 0l, "update", 201, CodeEnum.Code201.getMessage(), "db:" + db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
			// Rewrites devstat=2 and refreshes lastcntm before telling the device to go offline
			// with action 3.
			sql = "update " + ProjectTools.getTableNameBySN(devid) + " set devstat=2, lastcntm = " + System.currentTimeMillis() + " where devid = '" + devid + "'" ;
			RCPService.getMifiService().execSql(sql);
			resMap.put("action", "3");
			return resMap;
		}

		// States 1 and 5 move to 2 and 6 respectively. Since this branch only matches 1 or 5, the
		// limit in "info" is sent once per request and the reply has no "action" key.
		if (limitval > 0 && (1 == iflimt || 5 == iflimt)) { // 限速
			resMap.put("info", String.valueOf(limitval));
			String actMsg = "";

			int cnt = 0;
			if (1 == iflimt) {
				iflimt = 2;
				actMsg = "套餐限速，限速值>>>" + limitval;
			} else {
				iflimt = 6;
				actMsg = "强制限速，限速值>>>" + limitval;
			}
			String us = "update " + ProjectTools.getTableNameBySN(devid) + " set lastcntm = " + System.currentTimeMillis() + ", lastcn = " + cnt + 
					", iflimt=" + iflimt + ", limtval=" + limitval + " where devid = '" + devid + "'" ;
			RCPService.getMifiService().execSql(us);
			ActBaseDao.saveAction(orgid, devid, appuid, 0l, "update", 506, actMsg, "db:" + db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
			return resMap;
		}
		// State 3 with a zero limit is reset to 0 and answered with an empty map.
		if (0 == limitval && 3 == iflimt) {
			int cnt = 0;
			iflimt = 0;
			String us = "update " + ProjectTools.getTableNameBySN(devid) + " set lastcntm = " + System.currentTimeMillis() + ", lastcn = " + cnt + 
					", iflimt=" + iflimt + ", limtval=" + limitval + " where devid = '" + devid + "'" ;
			RCPService.getMifiService().execSql(us);
			ActBaseDao.saveAction(orgid, devid, appuid, 0l, "update", 507, CodeEnum.Code507.getMessage(), "db:", flowcost, repiccid, begintm, DateTimeUtil.longtime());
			return resMap;
		}

		String info = "";
		int cnt = 0;
		// Refreshes lastcntm and resets lastcn before any pending operation is looked at.
		String us = "update " + ProjectTools.getTableNameBySN(devid) + " set lastcntm = " + System.currentTimeMillis() + ", lastcn = " + cnt + 
				" where devid = '" + devid + "'" ;
		RCPService.getMifiService().execSql(us);
		int opcode = -1;

		// 取一条待执行的定时操作并标记为已执行
		sql = "select id,operate,assist from devcrond where devid = '" + devid + "' and state = 0";
		// Takes only the first pending row, in whatever order the query returns, and sets it to
		// state 1 before replying. This means each scheduled operation is handed out at most once.
		List<Map<String, Object>> crondlst = RCPService.getBaseService().getMapList(sql);
		if (null != crondlst && crondlst.size() > 0) {
			Map<String, Object> crondmap = crondlst.get(0);
			String opid = String.valueOf(crondmap.get("id"));
			opcode = Integer.parseInt(String.valueOf(crondmap.get("operate")));
			info = String.valueOf(crondmap.get("assist"));
			RCPService.getBaseService().execSql("update devcrond set state = 1 where id = " + opid);
		}

		// Replies by operation: 0 and 5 give action 3, 1 gives action 1, 3 gives action 21 with a
		// password, 8 gives action 21 with an ssid, and 9 gives action 2. Any other operation is
		// still marked done but returns an empty map with the OK code.
		switch (opcode) {
		case -1: // 无操作
			ActBaseDao.saveAction(orgid, devid, appuid, 0l, "update", 0, CodeEnum.OK.getMessage(), "db:" + db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
			return resMap;
		case 0: // 下线定时
		{
			ActBaseDao.saveAction(orgid, devid, appuid, 0l, "update", 508, CodeEnum.Code508.getMessage(), "db:" + db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
			resMap.put("action", "3");
			return resMap;
		}
		case 1: // 重启定时
		{
			ActBaseDao.saveAction(orgid, devid, appuid, 0l, "update", 509, CodeEnum.Code509.getMessage(), "db:" + db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
			resMap.put("action", "1");
			return resMap;
		}
		case 3: // 修改AP密码定时
		{
			ActBaseDao.saveAction(orgid, devid, appuid, 0l, "update", 511, CodeEnum.Code511.getMessage(), "db:" + db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
			resMap.put("action", "21");
			resMap.put("password", info);
			return resMap;
		}
		case 5:// 恢复出厂设置
		{
			ActBaseDao.saveAction(orgid, devid, appuid, 0l, "update", 503, CodeEnum.Code503.getMessage(), "db:" + db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
			resMap.put("action", "3");
			return resMap;
		}
		case 8: {
			ActBaseDao.saveAction(orgid, devid, appuid, 0l, "update", 514, CodeEnum.Code514.getMessage(), "db:" + db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
			resMap.put("action", "21");
			resMap.put("ssid", info);
			return resMap;

		}
		case 9: {
			ActBaseDao.saveAction(orgid, devid, appuid, 0l, "update", 515, CodeEnum.Code515.getMessage(), "db:" + db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
			resMap.put("action", "2");
			return resMap;

		}
		default:
			ActBaseDao.saveAction(orgid, devid, appuid, 0l, "update", 0, CodeEnum.OK.getMessage(), "db:" + db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
			return resMap;
		}
	}
}
