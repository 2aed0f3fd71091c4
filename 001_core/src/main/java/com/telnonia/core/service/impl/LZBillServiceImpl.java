/*
 * Handles one status report from a device, given as a JSON string, and builds the reply map that
 * tells the device what command to run next. The report fields are read first. A row in devstatus
 * is then inserted or updated, and the device's main record is loaded from the table chosen by its
 * serial. From that point, at most one outcome is chosen, in this order: a SIM-slot switch, a flow
 * record and counter update, blocking for inactive or disabled devices, applying or lifting a
 * speed limit, or one queued operation from devcrond. Nearly every path that returns after the
 * device lookup also records an action code through ActBaseDao.saveAction.
 */
package com.telnonia.core.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.nianzai.util.CodecUtil;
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

public class LZBillServiceImpl {
	private static Logger logger = LoggerFactory
			.getLogger(LZBillServiceImpl.class.getName());
		
	/**
	 * Returns an empty map when the device needs no command. Otherwise the map holds cmdName, and
	 * may also hold cmdParam or info. Code 3 in "action" means the device is unknown.
	 */
	public Map<String, Object> updateFlow(String json) {
		// The regex keeps each "key":" prefix, escaped or not, and drops the value after it up to
		// the next quote or backslash, so the Wi-Fi key is not logged.
		logger.info("LZ:updateFlow para>>>>>>" + json.replaceAll("(\\\\?\"key\\\\?\"\\s*:\\s*\\\\?\")[^\"\\\\]*", "$1"));
		//我们自定义日志和统一日志都是用
		long begintm = System.currentTimeMillis();
		
		//定义返回Map
		Map<String, Object> resMap = new HashMap<String, Object>();
		
		//系统日期
		String nowtm = DateTimeUtil.longtime();

		JSONObject map=JSONObject.parseObject(json); 

		//获取参数信息
		int cur_sim = map.getIntValue("slotCurr");
		//当前卡槽映射为模式
		int mode = 2;
		// Reported slot 0, 1 and 2 map to modes 3, 2 and 4, and any other slot keeps mode 2; the
		// stored mode is compared against this value further down.
		if(cur_sim==0) mode = 3;
		if(cur_sim==1) mode = 2;
		if(cur_sim==2) mode = 4;

		double flow = 0;
		long reptm=0;
		String repdevid = "";
		String repiccid="";
		
		String db="";
		int battery=0;
		String cellid = "";
		int wificount =0;
		String wifipsw =  "";
		String ssid = "";
		String vspeed="";
		String imei = "";
		String ssid5g = "";
		String wifipsw5g="";
		try {
			//取月使用量
			String monthTs = map.getString("monthTs");
			// flow stays 0 when monthTs is missing or empty, so such a report is treated as zero
			// monthly usage.
			if(!Tools.isEmpty(monthTs)){
				flow = map.getDoubleValue("monthTs");
			}
			// The report time is the server's current time, not a time sent by the device, and it
			// must parse as a long.
			reptm = Long.parseLong(DateTimeUtil.longtime());
			repdevid = map.getString("deviceId");
			repiccid = map.getString("iccid");
			
			JSONObject networkmap=JSONObject.parseObject(map.getString("network")); 
			db = networkmap.getString("signal");
			networkmap.getString("lac");
			networkmap.getString("cid");
			// "battery.level" is looked up as one literal key, not as a nested battery object.
			if(map.get("battery.level") == null){
				battery=0;
			}else{
				battery = map.getIntValue("battery.level");
			}
			JSONObject wlanmap = JSONObject.parseObject(map.getString("wlan"));
			wificount = map.getIntValue("connNum");
			// The Wi-Fi key arrives Base64-encoded and is decoded before it is stored in
			// devstatus.
			wifipsw = CodecUtil.decodeBase64(wlanmap.getString("key"));
			ssid = wlanmap.getString("ssid");
			vspeed = map.getString("dataLimit");
			imei = map.getString("imei");
		} catch (Exception e) {
			// Any failure while reading fields is logged as code 100 with whatever was read up to
			// that point. An empty map is returned, so the device gets no command.
			logger.info(e.getMessage());
			
			//100 请求报文格式错误
			ActBaseDao.saveAction(ProjectConstants.SYSORG, repdevid, 0, 0,
					"update", 100, CodeEnum.Code100.getMessage(), "db:"
							+ db, 0, repiccid, begintm,DateTimeUtil.longtime());

			return resMap;
		}
		
		
		//根据设备编号，查询设备扩展信息
		String sqlc = "select count(1) as cnt from devstatus where devid = '"+ProjectTools.escapeSql(repdevid)+"'";
		
		Map<String, Object> countMap = RCPService.getBaseService().getMap(sqlc);
		// The cast needs the count query to return a Long, because the value is unboxed straight
		// into a long.
		long dbnum = (Long) countMap.get("cnt");
		
		// Only one devstatus row exists per devid, so an existing row is overwritten and a missing
		// row is created. cellid, ssid5g and wifipsw5g are written as the empty strings they were
		// initialised to.
		if(dbnum > 0){
			
			//更新扩展信息
			String updateSql = "update devstatus set ssid='"+ProjectTools.escapeSql(ssid)+"',battery="+battery+",cellid='"+ProjectTools.escapeSql(cellid)+"',"
					+ " wificount="+wificount+", wifipsw='"+ProjectTools.escapeSql(wifipsw)+"', speed='"+ProjectTools.escapeSql(vspeed)+"',imei='"+ProjectTools.escapeSql(imei)+"', updtm="+DateTimeUtil.longtime()+""
					+ ",sigint="+(null == db ? "null" : "'"+ProjectTools.escapeSql(db)+"'")+",ssid5g='"+ProjectTools.escapeSql(ssid5g)+"',wifipsw5g='"+ProjectTools.escapeSql(wifipsw5g)+"' where devid='"+ProjectTools.escapeSql(repdevid)+"'";
			
			//不记录WiFi密码
			logger.info("update devstatus where devid='" + repdevid + "'");
			
			RCPService.getBaseService().execSql(updateSql);
		}
		else
		{
			String insertSql  = "insert into devstatus (devid,ssid,battery,cellid,wificount,wifipsw,updtm,speed,ssid5g,wifipsw5g,imei)"
					+ " values('"+ ProjectTools.escapeSql(repdevid) +"','"+ProjectTools.escapeSql(ssid)+"',"+battery+",'"+ProjectTools.escapeSql(cellid)+"',"+wificount+",'"+ProjectTools.escapeSql(wifipsw)+"',"+DateTimeUtil.longtime()+",'"+ProjectTools.escapeSql(vspeed)+"','"+ProjectTools.escapeSql(ssid5g)+"','"+ProjectTools.escapeSql(wifipsw5g)+"','"+ProjectTools.escapeSql(imei)+"')";
			
			//不记录WiFi密码
			logger.info("insert into devstatus devid='" + repdevid + "'");
			
			RCPService.getBaseService().execSql(insertSql);
		}
		
		
		/**
		 * 设备信息初始化
		 */
		String devid = repdevid;
		
		// The device table name comes from the serial number, so every later read and update of
		// this device must use the same getTableNameBySN(devid) call.
		String sql = "select orgid,devgrpid,appuid,lastcntm,lastdata,reptm,"
				+ "iflimt,limtval,devstat,mode from "
				+ ProjectTools.getTableNameBySN(devid)
				+ " where devid = '" + devid + "'";
		logger.info(sql);

		Map<String, Object> devinfo = null;
		List<Map<String, Object>> devlst = RCPService.getMifiService().getMapList(sql);
		if (devlst != null && devlst.size() > 0) {
			devinfo = devlst.get(0);
		}

		// An unknown device is logged as code 501 and told action 3. Nothing else is done, even
		// though devstatus was already written above.
		if (null == devinfo) {

			//501 设备编号不存在
			ActBaseDao.saveAction(ProjectConstants.SYSORG, devid, 0, 0,
					"update", 501, CodeEnum.Code501.getMessage(), "db:"
							+ db, 0, repiccid, begintm,DateTimeUtil.longtime());
			resMap.put("action", "3");
			return resMap;
		}

		//核对模式mode是否变更
		int rmode = Integer.parseInt(String.valueOf(devinfo.get("mode")));
		// When the stored mode differs from the reported slot, the reverse mapping is sent back.
		// For example, stored mode 4 with reported slot 1 (mode 2) returns switch with slot 2. No
		// billing or status handling runs in that case. A stored mode other than 2, 3 or 4 falls
		// through and is ignored.
		if(mode !=rmode){
			if(rmode == 2){
				resMap.put("cmdName", "switch");
				Map<String,Integer> setm = new HashMap<String, Integer>();
				setm.put("slot", 1);
				resMap.put("cmdParam", setm);
				return resMap;
			}else if(rmode == 4){
				resMap.put("cmdName", "switch");
				Map<String,Integer> setm = new HashMap<String, Integer>();
				setm.put("slot", 2);
				resMap.put("cmdParam", setm);
				return resMap;
				
			}else if(rmode == 3){
				resMap.put("cmdName", "switch");
				Map<String,Integer> setm = new HashMap<String, Integer>();
				setm.put("slot", 0);
				resMap.put("cmdParam", setm);
				return resMap;
			}
		}
		
		//orgid  组织ID
		int orgid = Integer.parseInt(String.valueOf(devinfo.get("orgid")));
		//devdid 设备编号后八位
		long devdid = Long.parseLong(devid.substring(devid.length() - 8,devid.length()));
		//devgrpid  设备分组
		int devgrpid = Integer.parseInt(String.valueOf(devinfo.get("devgrpid")));
		//appuid 关联用户ID
		int appuid = Integer.parseInt(String.valueOf(devinfo.get("appuid")));
		
		// The stored fields are parsed from their string form, so a null column becomes "null" and
		// throws NumberFormatException.
		double lastdata = Double.parseDouble(String.valueOf(devinfo.get("lastdata")));
		int devstat = Integer.parseInt(String.valueOf(devinfo.get("devstat")));
		int iflimt = Integer.parseInt(String.valueOf(devinfo.get("iflimt")));
		int limitval = Integer.parseInt(String.valueOf(devinfo.get("limtval")));
		
		long devreptm = Long.parseLong(String.valueOf(devinfo.get("reptm")));
		
		//设备流量快照log表
		double flowcost = 0;
		// Flow is billed only when the stored report time is older than the current one. Stored
		// usage is compared with the new monthly total, and the stored counters are then moved
		// forward.
		if (devreptm < reptm) {
			// The table suffix takes characters 4 to 7 of the current time string, then adds the
			// last eight digits of the serial modulo CDR_NUM. For example, serial ending 00001234
			// with CDR_NUM 10 gives suffix 4.
			String td = nowtm.substring(4, 8);
			//分表后缀数字
			long tablenum = devdid % ProjectConstants.CDR_NUM;
			String cdrSql ="";
			if (flow != lastdata) {
				logger.info("flow="+flow+",lastdata="+lastdata+",devid="+devid);
				
				// Usage is the increase since the last report. A drop means the counter restarted,
				// so the whole new value is charged. lastdata 500 and flow 620 gives 120, while
				// lastdata 500 and flow 30 gives 30.
				flowcost = (flow - lastdata) < 0 ? flow : flow - lastdata;
				
				
				cdrSql  = "insert into flowcdr" + td
						+ tablenum
						+ " (orgid, sessid, appuid, devid, devgrpid, scid, scgrpid, spname, custnum, "
						+ "areaid, flowmd, ctype, pubip, lastdata, datause, devdur, reptm, imsi) values ("
						+ orgid + "," + 0 + "," + appuid + ",'" + devid + "',"
						+ devgrpid + ",'" + ProjectTools.escapeSql(repiccid) + "',"
						+ 0 + ",'','',100000," + 0 + "," + 0 + ",'db:"+ProjectTools.escapeSql(db)+"',"
						+ lastdata + "," + flowcost + "," + 0 + "," + reptm + ",'0')";
				
				RCPService.getUficdrService().execSql(cdrSql);
			}

			String updsql = "update "
					+ ProjectTools.getTableNameBySN(devid)
					+ " set lastcntm = " + System.currentTimeMillis()
					+ ", lastdata = " + flow
					+ ", reptm=" + reptm + " where devid = '" + devid + "'";
			RCPService.getMifiService().execSql(updsql);
		}
		
		// 未激活
		if (0 == devstat) {

			//502设备未激活
			ActBaseDao.saveAction(orgid, devid, appuid, 0, "update",
					502, CodeEnum.Code502.getMessage(), "db:" + db,
					flowcost, repiccid, begintm,DateTimeUtil.longtime());
			//发送setnet指令
			resMap.put("cmdName", "setnet");
			Map<String,Integer> setm = new HashMap<String, Integer>();
			setm.put("mode", 0);
			resMap.put("cmdParam", setm);
			return resMap;
		}
		
		// disabled
		if ( 2 == devstat) {
			
			//201设备禁用
			ActBaseDao.saveAction(orgid, devid, appuid, 0, "update",
					201, CodeEnum.Code201.getMessage(), "db:" + db,
					flowcost, repiccid, begintm,DateTimeUtil.longtime());
			
			//将devstat更新成停用
			sql = "update "
					+ ProjectTools.getTableNameBySN(devid)
					+ " set devstat=2, lastcntm = "
					+ System.currentTimeMillis() + " where devid = '"
					+ devid + "'";
			
			RCPService.getMifiService().execSql(sql);
			//发送setnet指令
			resMap.put("cmdName", "setnet");
			Map<String,Integer> setm = new HashMap<String, Integer>();
			setm.put("mode", 0);
			resMap.put("cmdParam", setm);
			return resMap;
		}

		// 限流操作
		if (limitval > 0 && (1 == iflimt || 5 == iflimt)) {
			resMap.put("info", String.valueOf(limitval));
			
			String actMsg ="";
			if(1 == iflimt){
				iflimt = 2;
				actMsg = "套餐限速，限速值>>>"+limitval;
			}else {
				iflimt = 6;
				actMsg = "强制限速，限速值>>>"+limitval;
			}
			//modify action status to iflimt 
			String us = "update " + ProjectTools.getTableNameBySN(devid)
					+ " set lastcntm = " + System.currentTimeMillis()
					+ ", lastcn = " + 0+", iflimt="+iflimt+", limtval="+limitval
					+ " where devid = '" + devid + "'";
			RCPService.getMifiService().execSql(us);
			
			//506 限速
			ActBaseDao.saveAction(orgid, devid, appuid, 0, "update",
					506, actMsg, "db:" + db, flowcost, repiccid, begintm,DateTimeUtil.longtime());
			
			return resMap;
		}
		
		// 解限操作
		if (0 == limitval && 3 == iflimt) {
			iflimt = 0;
			//modify action status to iflimt 
			String us = "update " + ProjectTools.getTableNameBySN(devid)
					+ " set lastcntm = " + System.currentTimeMillis()
					+ ", lastcn = " + 0+", iflimt="+iflimt+", limtval="+limitval
					+ " where devid = '" + devid + "'";
			RCPService.getMifiService().execSql(us);

			//507 解除限速
			ActBaseDao.saveAction(orgid, devid, appuid, 0, "update",
					507, CodeEnum.Code507.getMessage(), "db:", flowcost, repiccid, begintm,
							DateTimeUtil.longtime());
			
			return resMap;
		}

		// 需要执行的指令
		String info = "";
		
		// A plain report only refreshes lastcntm and clears lastcn before the queued operations
		// are checked.
		String us = "update " + ProjectTools.getTableNameBySN(devid)
				+ " set lastcntm = " + System.currentTimeMillis()
				+ ", lastcn = " + 0 + " where devid = '" + devid + "'";
		RCPService.getMifiService().execSql(us);

		// Only the first pending row (state 0) is handled, in whatever order the database returns
		// rows. It is marked state 1 before the command is returned, so each queued operation is
		// delivered at most once. Other pending rows wait for later reports.
		sql="select id,operate,assist from devcrond where devid = '"+devid+"' and state = 0";
		List<Map<String, Object>> crondlst = RCPService.getBaseService().getMapList(sql);		
		int opcode = -1;

		if (null != crondlst && crondlst.size() > 0) {
			Map<String,Object> crondmap = crondlst.get(0);
			String opid = String.valueOf(crondmap.get("id"));
			opcode = Integer.parseInt(String.valueOf(crondmap.get("operate")));
			info = String.valueOf(crondmap.get("assist"));
			
			RCPService.getBaseService().execSql("update devcrond set state = 1 where id = " + opid);
		}
		
		//0 空闲
		//1 重启
		//3 修改密码
		//5 强制关机
		//8 修改SSID
		//9 恢复出厂
		
		switch (opcode) {
		// For opcodes 8 and 3, the assist column is sent as the new ssid or the new key of the
		// setwifi command.
		case 8: {
			//514设置Wifi
			ActBaseDao.saveAction(orgid, devid, appuid, 0, "update",
					514, CodeEnum.Code514.getMessage(),"db:"+db, flowcost, repiccid, begintm,DateTimeUtil.longtime());
			resMap.put("cmdName", "setwifi");
			Map<String,String> setm = new HashMap<String, String>();
			setm.put("ssid", info);
			resMap.put("cmdParam", setm);
			return resMap;
		}
		case 9: {
			//515恢复出厂
			ActBaseDao.saveAction(orgid, devid, appuid, 0, "update",
					515, CodeEnum.Code515.getMessage(),"db:"+db, flowcost, repiccid, begintm,DateTimeUtil.longtime());
			
			resMap.put("cmdName", "restore");
			return resMap;
		}
		case 3: {
			//511 修改WiFi密码
			ActBaseDao.saveAction(orgid, devid, appuid, 0, "update",
					511, CodeEnum.Code511.getMessage(),"db:"+db, flowcost, repiccid, begintm,DateTimeUtil.longtime());
			
			resMap.put("cmdName", "setwifi");
			Map<String,String> setm = new HashMap<String, String>();
			setm.put("key", info);
			resMap.put("cmdParam", setm);
			return resMap;
		}
		case 1: {

			//509 重启
			ActBaseDao.saveAction(orgid, devid, appuid, 0, "update",
					509, CodeEnum.Code509.getMessage(),"db:"+db, flowcost, repiccid, begintm,DateTimeUtil.longtime());
			
			resMap.put("cmdName", "reboot ");
			return resMap;
		}
		case 5: {

			//503 强制关机待机
			ActBaseDao.saveAction(orgid, devid, appuid, 0, "update",
					503, CodeEnum.Code503.getMessage(),"db:"+db, flowcost, repiccid, begintm,DateTimeUtil.longtime());
			
			resMap.put("cmdName", "reboot ");
			return resMap;
		}
		case 0: {

			//508开启当前网络
			ActBaseDao.saveAction(orgid, devid, appuid, 0, "update",
					508, CodeEnum.Code508.getMessage(),"db:"+db, flowcost, repiccid, begintm,DateTimeUtil.longtime());
			resMap.put("cmdName", "setnet");
			Map<String,Integer> setm = new HashMap<String, Integer>();
			setm.put("mode", 0);
			resMap.put("cmdParam", setm);
			return resMap;
		}
		// opcode -1 means no pending operation; it is logged as OK, and the empty map is returned.
		case -1: {

			ActBaseDao.saveAction(orgid, devid, appuid, 0, "update",
					0, CodeEnum.OK.getMessage(),"db:"+db, flowcost, repiccid, begintm,DateTimeUtil.longtime());
			
			return resMap;
		}
		// Unrecognised opcodes are marked done and logged as OK without sending a command, so the
		// queued row is used up.
		default: {
			
			ActBaseDao.saveAction(orgid, devid, appuid, 0, "update",
					0, CodeEnum.OK.getMessage(),"db:"+db, flowcost, repiccid, begintm,
							DateTimeUtil.longtime());

			return resMap;
		}
		}

	}
	
	}
