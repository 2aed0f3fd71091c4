/*
 * Handles a device's periodic status report: it parses the JSON body, checks an MD5 signature
 * built from the client's secret key and the session id, then writes the device's row in
 * devstatus. Next it loads the device record from a table chosen by its serial number. When the
 * report is newer than the stored one, it writes a flow record into a CDR table chosen by day and
 * shard. The reply code comes from the device state, the speed-limit flags and any pending
 * operation in devcrond. Every exit records an action through ActBaseDao.saveAction before
 * returning a View.
 */
package com.telnonia.core.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.nianzai.util.CodecUtil;
import com.nianzai.util.DateTimeUtil;
import com.nianzai.util.Tools;
import com.telnonia.core.dao.ActBaseDao;
import com.telnonia.core.dao.RCPService;
import com.telnonia.core.entity.View;
import com.telnonia.core.enums.CodeEnum;
import com.telnonia.core.service.BillService;
import com.telnonia.core.tools.SKeyEnum;
import com.telnonia.core.util.ProjectConstants;
import com.telnonia.core.util.ProjectTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计费流量更新接口
 */
public class BillServiceImpl2 implements BillService {
	private static Logger logger = LoggerFactory.getLogger(BillServiceImpl2.class.getName());
	
	/**
	 * Returns a View whose code tells the device what happens next. The codes are 100 on a parse
	 * failure, 101 on a bad signature, 501 for an unknown device, 502 or 201 for device states 0
	 * or 2, and 506 or 507 for limit changes. Otherwise it returns 0 or the code mapped from a
	 * pending devcrond operation. resMap only ever gets an "info" entry, holding the limit value
	 * or the operation's assist value.
	 */
	public View updateFlow(String json) {
		// Start time passed to every saveAction call, so the action log spans the whole request.
		long begintm = System.currentTimeMillis();
		Map<String,String> resMap = new HashMap<String,String>();
		// Captured once at entry; its characters 4 to 7 later form part of the CDR table name.
		String nowtm = DateTimeUtil.longtime();
		JSONObject map = JSONObject.parseObject(json);
		// These defaults stay in place if parsing stops part-way, so the catch block logs whatever
		// device id, session and iccid were read before the failure.
		String client = "";
		long sessid = 0;
		double flow = 0;
		long reptm = 0;
		String repdevid = "";
		String repiccid = "";
		String sign = "";
		String db = "";
		int battery = 0;
		String cellid = "";
		int wificount = 0;
		String wifipsw = "";
		String ssid = "";
		String vspeed = "";
		String imei = "";
		String ssid5g = "";
		String wifipsw5g = "";
		try {
			client = map.getString("c");
			sessid = map.getLongValue("sessid");
			String flowStr = map.getString("flow");
			// A missing or empty flow leaves flow at 0 instead of converting the field.
			if (!Tools.isEmpty(flowStr)) {
				flow = map.getDoubleValue("flow");
			}
			reptm = map.getLongValue("reptm");
			repdevid = map.getString("devid");
			repiccid = map.getString("iccid");
			sign = map.getString("sign");
			db = map.getString("db");
			if(map.get("battery") == null){
				battery = 0;
			}else{
				battery = map.getIntValue("battery");
			}
			cellid =  map.getString("cellid");
			wificount =  map.getIntValue("wificount");
			wifipsw =  map.getString("wifipsw");
			ssid =  map.getString("ssid");
			vspeed = map.getString("vspeed");
			imei = map.getString("imei");
			ssid5g = map.getString("ssid_5g");
			wifipsw5g = map.getString("wifipsw_5g");
		} catch (Exception e) {
			logger.info(e.getMessage());
			ActBaseDao.saveAction(ProjectConstants.SYSORG, repdevid, 0, sessid, "update", 100, CodeEnum.Code100.getMessage(), "db:"+db, 0, repiccid, begintm, DateTimeUtil.longtime());
			return new View(100, CodeEnum.Code100.getMessage(),resMap);
		}
		// The expected signature is the MD5 of the client's key followed by sessid as decimal
		// text, so sessid 42 appends "42". Any mismatch, including a missing sign, answers 101.
		String expectedSign = CodecUtil.str2md5(SKeyEnum.getSkey(client) + sessid);
		if (expectedSign.equals(sign)) {
			// devstatus is written before the device lookup below, so the snapshot is stored even
			// for a device that later gets 501.
			String sqlc = "select count(1) as cnt from devstatus where devid = '"+ProjectTools.escapeSql(repdevid)+"'";
			Map<String, Object> countMap = RCPService.getBaseService().getMap(sqlc);
			// The cast assumes the driver returns count(1) as a Long.
			long dbnum = (Long)countMap.get("cnt");
			if(dbnum>0){
				// db is written as SQL null when absent; the other text fields go through
				// escapeSql.
				String updateSql = "update devstatus set ssid='"+ProjectTools.escapeSql(ssid)+"',battery="+battery+",cellid='"+ProjectTools.escapeSql(cellid)+"', wificount="+wificount+", wifipsw='"+ProjectTools.escapeSql(wifipsw)+"', speed='"+ProjectTools.escapeSql(vspeed)+"',imei='"+ProjectTools.escapeSql(imei)+"', updtm="+DateTimeUtil.longtime()+",sigint="+(null == db ? "null" : "'"+ProjectTools.escapeSql(db)+"'")+",ssid5g='"+ProjectTools.escapeSql(ssid5g)+"',wifipsw5g='"+ProjectTools.escapeSql(wifipsw5g)+"' where devid='"+ProjectTools.escapeSql(repdevid)+"'";
				RCPService.getBaseService().execSql(updateSql);
			}else{
				// The insert leaves sigint unset; it is only filled on the update path.
				String insertSql = "insert into devstatus (devid,ssid,battery,cellid,wificount,wifipsw,updtm,speed,ssid5g,wifipsw5g,imei) values('"+ProjectTools.escapeSql(repdevid)+"','"+ProjectTools.escapeSql(ssid)+"',"+battery+",'"+ProjectTools.escapeSql(cellid)+"',"+wificount+",'"+ProjectTools.escapeSql(wifipsw)+"',"+DateTimeUtil.longtime()+",'"+ProjectTools.escapeSql(vspeed)+"','"+ProjectTools.escapeSql(ssid5g)+"','"+ProjectTools.escapeSql(wifipsw5g)+"','"+ProjectTools.escapeSql(imei)+"')";
				RCPService.getBaseService().execSql(insertSql);
			}
			String devid = repdevid;
			if(devid.equals("860662059769337")){
				// Wi-Fi passwords are left out of the logged payload
				JSONObject logged = map.clone();
				logged.remove("wifipsw");
				logged.remove("wifipsw_5g");
				logger.info(logged.toJSONString());
			}
			// The device table is derived from the serial number, and every later query on device
			// state repeats that derivation.
			String sql = "select orgid,devgrpid,appuid,lastcntm,lastdata,reptm,iflimt,limtval,devstat  from "+ProjectTools.getTableNameBySN(devid)+" where devid = '"+devid+"'";
			Map<String, Object> devinfo = null;
			List<Map<String, Object>> devlst = RCPService.getMifiService().getMapList(sql);
			// Only the first matching row is used.
			if(devlst.size()>0){
				devinfo = devlst.get(0);
			}
			if (null == devinfo) {//Code501终端未注册
				ActBaseDao.saveAction(ProjectConstants.SYSORG, devid, 0, sessid, "update", 501, CodeEnum.Code501.getMessage(), "db:"+db, 0, repiccid, begintm, DateTimeUtil.longtime());
				return new View(501, CodeEnum.Code501.getMessage(),resMap);
			} else {
				int orgid = Integer.parseInt(String.valueOf(devinfo.get("orgid")));
				// Takes the last eight characters of the device id as a number; an id ending in
				// 00001234 gives 1234, which picks the CDR shard.
				long devdid = Long.parseLong(devid.substring(devid.length()-8, devid.length()));
				int devgrpid = Integer.parseInt(String.valueOf(devinfo.get("devgrpid")));
				int appuid = Integer.parseInt(String.valueOf(devinfo.get("appuid")));
				double lastdata = Double.parseDouble(String.valueOf(devinfo.get("lastdata")));
				int devstat = Integer.parseInt(String.valueOf(devinfo.get("devstat")));
				int iflimt = Integer.parseInt(String.valueOf(devinfo.get("iflimt")));
				int limitval = Integer.parseInt(String.valueOf(devinfo.get("limtval")));
				long devreptm = Long.parseLong(String.valueOf(devinfo.get("reptm")));
				double flowcost = 0;
				// Only a report newer than the stored reptm records flow and moves the stored
				// counters. An older or equal one, such as a resend, goes straight to the state
				// checks with flowcost left at 0.
				if(devreptm < reptm){
					//插入流量记录
					String td = nowtm.substring(4, 8);
					// With a shard count of 10, devdid 1234 would pick shard 4.
					long tablenum = devdid % ProjectConstants.CDR_NUM;
					String cdrSql = "";
					logger.info(devid+"="+flow);
					if(flow!=lastdata){
						// flow is treated as a running counter, so usage is the difference from
						// lastdata: 150 after 100 gives 50. A drop, such as 30 after 100, is taken
						// as a counter reset, and the whole 30 counts.
						flowcost = (flow-lastdata<0)? flow: flow-lastdata;
						cdrSql = "insert into flowcdr"+td+tablenum+" (orgid, sessid, appuid, devid, devgrpid, scid, scgrpid, spname, custnum, areaid, flowmd, ctype, pubip, lastdata, datause, devdur, reptm, imsi) values ("+orgid+","+sessid+","+appuid+",'"+devid+"',"+devgrpid+",'"+ProjectTools.escapeSql(repiccid)+"',0,'','',100000,0,0,'db:"+ProjectTools.escapeSql(db)+"',"+lastdata+","+flowcost+",0,"+reptm+",'0')";
						RCPService.getUficdrService().execSql(cdrSql);
					}
					//更新device状态
					String updsql = "update "+ProjectTools.getTableNameBySN(devid)+" set lastcntm = "+System.currentTimeMillis()+", lastdata = "+flow+", reptm="+reptm+" where devid = '"+devid+"'";
					RCPService.getMifiService().execSql(updsql);
				}
				// State 0 is checked after the flow has already been recorded, so a frozen
				// device's usage is still billed.
				if (0 == devstat) {//Code502 终端被冻结
					ActBaseDao.saveAction(orgid, devid, appuid, sessid, "update", 502, CodeEnum.Code502.getMessage(), "db:"+db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
					return new View(502, CodeEnum.Code502.getMessage(),resMap);
				} else if (2 == devstat) {//终端未在套餐内，更新device状态Code201 终端未在套餐内
					ActBaseDao.saveAction(orgid, devid, appuid, sessid, "update", 201, CodeEnum.Code201.getMessage(), "db:"+db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
					// Rewrites devstat to the same value 2 and refreshes lastcntm.
					sql = "update "+ProjectTools.getTableNameBySN(devid)+" set devstat=2, lastcntm = "+System.currentTimeMillis()+" where devid = '"+devid+"'";
					RCPService.getMifiService().execSql(sql);
					return new View(201, CodeEnum.Code201.getMessage(),resMap);
				}else{
					// Flags 1 and 5 with a positive limit are moved to 2 and 6. This way the 506
					// reply carrying the limit in info is sent once per flag change, and later
					// reports fall through to the normal branch.
					if( limitval > 0 && ( 1 == iflimt || 5 == iflimt) ){//套餐限速或强制限速
						resMap.put("info", String.valueOf(limitval));
						String actMsg = "";
						if(1 == iflimt){
							iflimt = 2;//第一次进入限速
							actMsg = "套餐限速，限速值>>>"+limitval;
						}else{
							iflimt = 6;
							actMsg = "强制限速，限速值>>>"+limitval;
						}
						String us = "update "+ProjectTools.getTableNameBySN(devid)+" set lastcntm = "+System.currentTimeMillis()+", lastcn = "+sessid+", iflimt="+iflimt+", limtval="+limitval+" where devid = '"+devid+"'";
						RCPService.getMifiService().execSql(us);
						ActBaseDao.saveAction(orgid, devid, appuid, sessid, "update", 506, actMsg, "db:"+db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
						return new View(506, CodeEnum.Code506.getMessage(),resMap);
					}else if( 0 == limitval && 3 == iflimt){//取消限速
						iflimt = 0;

						String us = "update "+ProjectTools.getTableNameBySN(devid)+" set lastcntm = "+System.currentTimeMillis()+", lastcn = "+sessid+", iflimt="+iflimt+", limtval="+limitval+" where devid = '"+devid+"'";
						RCPService.getMifiService().execSql(us);
						ActBaseDao.saveAction(orgid, devid, appuid, sessid, "update", 507, CodeEnum.Code507.getMessage(), "db:"+db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
						return new View(507, CodeEnum.Code507.getMessage(),resMap);
					}else{//正常，更新device状态
						String us = "update "+ProjectTools.getTableNameBySN(devid)+" set lastcntm = "+System.currentTimeMillis()+", lastcn = "+sessid+" where devid = '"+devid+"'";
						RCPService.getMifiService().execSql(us);
					}
					//检查是否有需要重启，关机，升级的
					int opcode = -1;
					// Only pending rows with state 0 are read, and only the first returned row is
					// acted on.
					sql = "select id,operate,assist from devcrond where devid = '"+devid+"' and state = 0";
					List<Map<String, Object>> crondlst = RCPService.getBaseService().getMapList(sql);
					if(null!=crondlst&&crondlst.size()>0){
						Map<String, Object> crondmap = crondlst.get(0);
						String opid = String.valueOf(crondmap.get("id"));
						opcode = Integer.parseInt(String.valueOf(crondmap.get("operate")));
						resMap.put("info", String.valueOf(crondmap.get("assist")));
						// Marking the row state 1 before replying means each operation is handed
						// out once, even if the device never acts on it.
						RCPService.getBaseService().execSql("update devcrond set state = 1 where id = "+opid);
					}
					// -1 means no pending operation. An operate value not listed also answers 0,
					// but its assist value is still in info.
					switch (opcode) {
						case -1:
							ActBaseDao.saveAction(orgid, devid, appuid, sessid, "update", 0, CodeEnum.OK.getMessage(), "db:"+db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
							return new View(0, CodeEnum.OK.getMessage(),resMap);
						case 0:
							ActBaseDao.saveAction(orgid, devid, appuid, sessid, "update", 508, CodeEnum.Code508.getMessage(), "db:"+db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
							return new View(508, CodeEnum.Code508.getMessage(),resMap);
						case 1:
							ActBaseDao.saveAction(orgid, devid, appuid, sessid, "update", 509, CodeEnum.Code509.getMessage(), "db:"+db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
							return new View(509, CodeEnum.Code509.getMessage(),resMap);
						case 3:
							ActBaseDao.saveAction(orgid, devid, appuid, sessid, "update", 511, CodeEnum.Code511.getMessage(), "db:"+db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
							return new View(511, CodeEnum.Code511.getMessage(),resMap);
						case 5:
							ActBaseDao.saveAction(orgid, devid, appuid, sessid, "update", 503, CodeEnum.Code503.getMessage(), "db:"+db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
							return new View(503, CodeEnum.Code503.getMessage(),resMap);
						case 8:
							ActBaseDao.saveAction(orgid, devid, appuid, sessid, "update", 514, CodeEnum.Code514.getMessage(), "db:"+db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
							return new View(514, CodeEnum.Code514.getMessage(),resMap);
						case 9:
							ActBaseDao.saveAction(orgid, devid, appuid, sessid, "update", 515, CodeEnum.Code515.getMessage(), "db:"+db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
							return new View(515, CodeEnum.Code515.getMessage(),resMap);
						default:
							ActBaseDao.saveAction(orgid, devid, appuid, sessid, "update", 0, CodeEnum.OK.getMessage(), "db:"+db, flowcost, repiccid, begintm, DateTimeUtil.longtime());
							return new View(0, CodeEnum.OK.getMessage(),resMap);
					}
				}
			}
		} else {
			// With a bad signature the device id and iccid are not written to the action log.
			ActBaseDao.saveAction(ProjectConstants.SYSORG, "", 0, sessid, "update", 101, CodeEnum.Code101.getMessage(), "db:"+db, 0, "", begintm, DateTimeUtil.longtime());
			return new View(101, CodeEnum.Code101.getMessage(),resMap);
		}
	}
}
