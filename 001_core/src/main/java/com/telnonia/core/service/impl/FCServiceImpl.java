/*
 * Handles device requests sent as JSON strings: opening a session, fetching SIM state, reporting
 * device status and closing. Each method reads its fields inside a try block and answers code 100
 * on any failure there. It then checks the sign, an MD5 of the client's key plus devid (plus one
 * more field in updateInfo and close), and answers 101 on a mismatch. open and getSimCard then
 * load the device row from a table chosen by devid, branch on devstat, keep an iccid-to-device
 * table current, check the user's active plans and write the resulting limit fields back. Each
 * View returned is preceded by an ActBaseDao.saveAction record of the action name and result code.
 */
package com.telnonia.core.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.CodecUtil;
import com.nianzai.util.DateTimeUtil;
import com.nianzai.util.Tools;
import com.telnonia.core.dao.ActBaseDao;
import com.telnonia.core.dao.MifiBaseDao;
import com.telnonia.core.dao.RCPService;
import com.telnonia.core.entity.View;
import com.telnonia.core.enums.CodeEnum;
import com.telnonia.core.service.FCService;
import com.telnonia.core.tools.SKeyEnum;
import com.telnonia.core.util.ProjectConstants;
import com.telnonia.core.util.ProjectTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FCServiceImpl implements FCService{
	private static Logger logger = LoggerFactory.getLogger(FCServiceImpl.class.getName());
	
	/**
	 * Answers code 0 with a data map holding "mode" when the device is active and has a usable
	 * plan. Otherwise it answers 100, 101, 501, 502 or 201 with an empty map.
	 */
	@Override
	public View open(String json) {
		long begintm = System.currentTimeMillis();
		// nowtm is the DateTimeUtil.longtime() text used both in the plan query's effect/invalid
		// window and in the action records, while the lastcntm columns take
		// System.currentTimeMillis() instead.
		String nowtm = DateTimeUtil.longtime();
		Map<String,String> resmap = new HashMap<String,String>();
		// Stays SYSORG unless the lookup by devid below succeeds, so a failure before that lookup
		// is logged against SYSORG.
		int orgid = ProjectConstants.SYSORG;
		
		JSONObject cellJson = new JSONObject();
		JSONObject map = JSONObject.parseObject(json);
		String client = "";
		String mcc="";
		String mnc="";
		String lac="";
		String ci = "";
		String devid = "";
		String hardvers="";
		String sign="";
		String iccid="";
		String emgiccid="";
		String glbiccid="";
		// A missing field that is later dereferenced, such as a null hardvers, throws inside this
		// block and becomes code 100 through the catch.
		try{
			client = map.getString("c");
			mcc = map.getString("mcc"); //运营商 mcc
			mnc =map.getString("mnc");//运营商 mnc
			lac=map.getString("lac");
			ci =map.getString("ci");
			devid = map.getString("devid");
			iccid=map.getString("iccid");
			hardvers = map.getString("hardvers");
			// Values longer than 10 characters are cut to their first 8. For example, a
			// 12-character version becomes 8 characters, while a 9- or 10-character one is kept
			// whole.
			if(hardvers.length()>10){
				hardvers = hardvers.substring(0,8);
			}
			sign=map.getString("sign");
			orgid = MifiBaseDao.getOrgId(devid);
			// The cell location is packed as a small JSON object and stored as text in the cellid
			// column on each branch that updates the device row.
			cellJson.put("mcc", mcc);
			cellJson.put("mnc", mnc);
			cellJson.put("lac", lac);
			cellJson.put("ci", ci);
		}catch (Exception e) {
			logger.info(Tools.getExceptionMessage(e));
			ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 100, CodeEnum.Code100.getMessage(), "", 0.0, "", begintm,nowtm);
			return new View(100,CodeEnum.Code100.getMessage(),resmap);
		}
		// The sign must equal the MD5 of the client's key from SKeyEnum followed directly by
		// devid; for example, key K and devid D hash the string "KD".
		String expectedSign = CodecUtil.str2md5(SKeyEnum.getSkey(client)+devid);
		if(expectedSign.equals(sign)){
			// The device table is picked from devid by ProjectTools.getTableNameBySN, so every
			// read and update for one device in this method goes to the same table.
			String sql = "SELECT d.id,d.devgrpid,d.orgid,d.appuid,d.iflimt,d.limtval,d.devstat,d.iccid,d.mode FROM "+ProjectTools.getTableNameBySN(devid)+" d WHERE d.devid='"+devid+"'";
			List<Map<String,Object>> devlst = RCPService.getMifiService().getMapList(sql);
			// A null or empty result means the device is unknown, and this record is logged under
			// SYSORG rather than the looked-up orgid.
			if(devlst==null||devlst.size()==0){
				ActBaseDao.saveAction(ProjectConstants.SYSORG, devid, 0, 0, "get", 501, CodeEnum.Code501.getMessage(), "", 0.0, "", begintm,nowtm);
				return new View(501,CodeEnum.Code501.getMessage(),resmap);
			}else{
				Map<String,Object> devmap = devlst.get(0);
				// A null column value becomes the text "null", which makes parseInt throw; this is
				// outside the try block, so such an exception leaves the method.
				int iflimt = Integer.parseInt(String.valueOf(devmap.get("iflimt")));
				int limtval = Integer.parseInt(String.valueOf(devmap.get("limtval")));
				int devstat = Integer.parseInt(String.valueOf(devmap.get("devstat")));
				int mode = 2;
				// A null or empty mode column falls back to 2; any other value must parse as an
				// integer.
				if(devmap.get("mode")==null){
					mode = 2;
				}else if(Tools.isEmpty(devmap.get("mode").toString())){
					mode = 2;
				}else{
					mode = Integer.parseInt(String.valueOf(devmap.get("mode")));
				}
				// devstat 0 answers 502 but still records the reported hardware version, iccid,
				// connect time and cell, leaving devstat unchanged.
				if(devstat==0){	
					ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 502, CodeEnum.Code502.getMessage(), "", 0.0, "", begintm,nowtm);
					sql = "update "+ProjectTools.getTableNameBySN(devid)+" set hardvers = '"+ProjectTools.escapeSql(hardvers)+"',iccid='"+ProjectTools.escapeSql(iccid)+"', lastcntm = "+System.currentTimeMillis()+", cellid = '"+ProjectTools.escapeSql(cellJson.toJSONString())+"' where devid = '"+devid+"'";
					RCPService.getMifiService().execSql(sql);
					return new View(502,CodeEnum.Code502.getMessage(),resmap);
				}else if(devstat==2){
					// devstat 2 answers 201 and rewrites devstat=2 along with the reported
					// hardware and SIM details. Any other devstat value continues to the plan
					// check.
					ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 201, CodeEnum.Code201.getMessage(), "", 0.0, "", begintm,nowtm);
					sql = "update "+ProjectTools.getTableNameBySN(devid)+" set devstat=2, hardvers = '"+ProjectTools.escapeSql(hardvers)+"',iccid='"+ProjectTools.escapeSql(iccid)+"', lastcntm = "+System.currentTimeMillis()+", cellid = '"+ProjectTools.escapeSql(cellJson.toJSONString())+"' where devid = '"+devid+"'";
					RCPService.getMifiService().execSql(sql);
					return new View(201,CodeEnum.Code201.getMessage(),resmap);
				}else{
					// With no iccid only the raw request is logged. Otherwise the iccid-keyed
					// table on the "ufiiccid" source gets a new row, or its existing row has orgid
					// and devid moved to this device, so the row for an iccid points at the last
					// device that reported it.
					if(Tools.isEmpty(iccid)){
						logger.info(json);
					}else{
						String sqlic = "SELECT * FROM "+ProjectTools.getTableNameByIccid(iccid)+" WHERE iccid='"+ProjectTools.escapeSql(iccid)+"'";
						logger.info(sqlic);
						List<Map<String, Object>> simlist = DAOHelper.find("ufiiccid", sqlic);
						if(simlist.size()==0){
							String insertSql="INSERT INTO "+ProjectTools.getTableNameByIccid(iccid)+"(iccid, orgid,devid) VALUES ('"+ProjectTools.escapeSql(iccid)+"',"+orgid+",'"+devid+"');";
							DAOHelper.execute("ufiiccid", insertSql);
						}else{
							String updateSql = "update "+ProjectTools.getTableNameByIccid(iccid)+" set orgid="+orgid+",devid='"+devid+"' where iccid='"+ProjectTools.escapeSql(iccid)+"'";
							DAOHelper.execute("ufiiccid", updateSql);
						}	
					}
					//体验用户，不判断套餐
					if(6!=iflimt){
						//非体验用户，增加套餐判断
						String suitsql = "select remain,limitval from usersuit where devid = '"+devid+"' and effect<"+nowtm+" and invalid>"+nowtm+" order by remain desc, invalid asc ";
						// When iflimt is 6 the plan check is skipped and iflimt is stored as 5.
						// Otherwise the plans active at nowtm are read, most remaining data first,
						// with the earliest expiry breaking ties.
						List<Map<String,Object>> usuitlst = RCPService.getBaseService().getMapList(suitsql);
						// A null list answers 201 without touching the device row, unlike an empty
						// list, which falls through to the devstat=2 update below.
						if(null==usuitlst){
							ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 201, CodeEnum.Code201.getMessage(), "", 0.0, "", begintm,nowtm);
							return new View(201,CodeEnum.Code201.getMessage(),resmap);
						}
						boolean canUse = false;
						// The first row with data left wins, and because rows are sorted by remain
						// descending, that is the first row whenever any row has data. Otherwise
						// the first row with a positive limitval lets the device continue at that
						// speed limit. For example, rows (500, 0) then (0, 128) pick the first
						// row, so iflimt 2 becomes 3 with limtval 0. A single row (0, 128) gives
						// iflimt 1 and limtval 128.
						for(Map<String,Object> usmap : usuitlst){
							double urem = Double.parseDouble(String.valueOf(usmap.get("remain")));
							int devlimit = Integer.parseInt(String.valueOf(usmap.get("limitval")));
							if(urem>0){
								// When data remains, an iflimt of 0 is kept as 0, and any positive
								// value is replaced by 3 with limtval 0.
								if(iflimt>0){
									iflimt = 3;
									limtval = 0;
								}
								canUse = true;
								break;
							}else{
								//流量已用完，可以限制速度继续使用
								if(devlimit>0){
									iflimt = 1;
									limtval = devlimit;
									canUse = true;
									break;
								}
							}
						}
						// With no usable plan, which includes an empty list, the device is marked
						// devstat=2 and the request answers 201.
						if(!canUse){
							ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 201, CodeEnum.Code201.getMessage(), "", 0.0, "", begintm,nowtm);
							sql = "update "+ProjectTools.getTableNameBySN(devid)+" set devstat=2, lastcntm = "+System.currentTimeMillis()+" where devid = '"+devid+"'";
							RCPService.getMifiService().execSql(sql);
							return new View(201,CodeEnum.Code201.getMessage(),resmap);
						}	
					}else{
						iflimt = 5;
					}
					// The final update writes the computed iflimt and limtval together with the
					// SIM fields, cell and connect time, before the success record that carries
					// the iccid.
					sql = "update "+ProjectTools.getTableNameBySN(devid)+" set gsim='"+ProjectTools.escapeSql(glbiccid)+"',esim='"+ProjectTools.escapeSql(emgiccid)+"',hardvers = '"+ProjectTools.escapeSql(hardvers)+"',iccid='"+ProjectTools.escapeSql(iccid)+"', lastcntm = "+System.currentTimeMillis()+",  iflimt = "
							+iflimt+", limtval = "+limtval+", cellid = '"+ProjectTools.escapeSql(cellJson.toJSONString())+"' where devid = '"+devid+"'";
					RCPService.getMifiService().execSql(sql);
					ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 0, CodeEnum.OK.getMessage(), "", 0.0, iccid, begintm,nowtm);
					Map<String, String> mm = new HashMap<String, String>();
					// The mode read from the device row is returned as text; for example, a null
					// column yields "2".
					mm.put("mode",String.valueOf(mode));
					return new View(0,CodeEnum.OK.getMessage(),mm);
				}
			}
		}else{
			logger.info("签名错误.s="+sign);
			ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 101, CodeEnum.Code101.getMessage(), "", 0.0, "", begintm,nowtm);
			return new View(101, CodeEnum.Code101.getMessage(),resmap);
		}
	}
	
	/**
	 * Follows the same parsing, sign check, devstat branches and plan selection as open. It also
	 * routes the reported iccid into gsim or esim according to the request's mode, sets mode=2 on
	 * every device-row update, and on success returns a map with sessid "0".
	 */
	@Override
	public View getSimCard(String json) {
		long begintm = System.currentTimeMillis();
		String nowtm = DateTimeUtil.longtime();
		Map<String,String> resmap = new HashMap<String,String>();
		int orgid = ProjectConstants.SYSORG;
		
		JSONObject cellJson = new JSONObject();
		JSONObject map = JSONObject.parseObject(json);
		String client = "";
		String mcc="";
		String mnc="";
		String lac="";
		String ci = "";
		String devid = "";
		String hardvers="";
		String sign="";
		String iccid="";
		String modeic = "0";
		String emgiccid="";
		String glbiccid="";
		try{
			client = map.getString("c");
			mcc = map.getString("mcc"); //运营商 mcc
			mnc =map.getString("mnc");//运营商 mnc
			lac=map.getString("lac");
			ci =map.getString("ci");
			devid = map.getString("devid");
			iccid=map.getString("iccid");
			// A mode of "1" stores the iccid as gsim and "2" stores it as esim. Any other value,
			// including a missing one, leaves both at their initial values.
			modeic=map.getString("mode");
			if("1".equals(modeic)){
				glbiccid=iccid;
			}else if("2".equals(modeic)){
				//2.应急模式
				emgiccid=iccid;
			}
			hardvers = map.getString("hardvers");
			if(hardvers.length()>10){
				hardvers = hardvers.substring(0,8);
			}
			sign=map.getString("sign");
			orgid = MifiBaseDao.getOrgId(devid);
			cellJson.put("mcc", mcc);
			cellJson.put("mnc", mnc);
			cellJson.put("lac", lac);
			cellJson.put("ci", ci);
		}catch (Exception e) {
			logger.info(Tools.getExceptionMessage(e));
			ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 100, CodeEnum.Code100.getMessage(), "", 0.0, "", begintm,nowtm);
			return new View(100,CodeEnum.Code100.getMessage(),resmap);
		}
		String expectedSign = CodecUtil.str2md5(SKeyEnum.getSkey(client)+devid);
		if(expectedSign.equals(sign)){
			// Unlike open, this query does not read the mode column, and each device-row update
			// below writes mode=2.
			String sql = "SELECT d.id,d.devgrpid,d.orgid,d.appuid,d.iflimt,d.limtval,d.devstat,d.iccid FROM "+ProjectTools.getTableNameBySN(devid)+" d WHERE d.devid='"+devid+"'";
			logger.info("GET: devsql>>>"+sql);
			List<Map<String,Object>> devlst = RCPService.getMifiService().getMapList(sql);
			if(devlst==null||devlst.size()==0){
				ActBaseDao.saveAction(ProjectConstants.SYSORG, devid, 0, 0, "get", 501, CodeEnum.Code501.getMessage(), "", 0.0, "", begintm,nowtm);
				return new View(501,CodeEnum.Code501.getMessage(),resmap);
			}else{
				Map<String,Object> devmap = devlst.get(0);
				int iflimt = Integer.parseInt(String.valueOf(devmap.get("iflimt")));
				int limtval = Integer.parseInt(String.valueOf(devmap.get("limtval")));
				int devstat = Integer.parseInt(String.valueOf(devmap.get("devstat")));
				// Same devstat branches as open: 0 answers 502 and 2 answers 201, and each also
				// sets mode=2.
				if(devstat==0){	
					ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 502, CodeEnum.Code502.getMessage(), "", 0.0, "", begintm,nowtm);
					sql = "update "+ProjectTools.getTableNameBySN(devid)+" set mode=2, hardvers = '"+ProjectTools.escapeSql(hardvers)+"',iccid='"+ProjectTools.escapeSql(iccid)+"', lastcntm = "+System.currentTimeMillis()+", cellid = '"+ProjectTools.escapeSql(cellJson.toJSONString())+"' where devid = '"+devid+"'";
					RCPService.getMifiService().execSql(sql);
					return new View(502,CodeEnum.Code502.getMessage(),resmap);
				}else if(devstat==2){
					ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 201, CodeEnum.Code201.getMessage(), "", 0.0, "", begintm,nowtm);
					sql = "update "+ProjectTools.getTableNameBySN(devid)+" set mode=2, devstat=2, hardvers = '"+ProjectTools.escapeSql(hardvers)+"',iccid='"+ProjectTools.escapeSql(iccid)+"', lastcntm = "+System.currentTimeMillis()+", cellid = '"+ProjectTools.escapeSql(cellJson.toJSONString())+"' where devid = '"+devid+"'";
					RCPService.getMifiService().execSql(sql);
					return new View(201,CodeEnum.Code201.getMessage(),resmap);
				}else{
					if(Tools.isEmpty(iccid)){
						logger.info(json);
					}else{
						// Keeps the iccid-to-device table current exactly as open does, using the
						// "ufiiccid" source.
						String sqlic = "SELECT * FROM "+ProjectTools.getTableNameByIccid(iccid)+" WHERE iccid='"+ProjectTools.escapeSql(iccid)+"'";
						logger.info(sqlic);
						List<Map<String, Object>> simlist = DAOHelper.find("ufiiccid", sqlic);
						if(simlist.size()==0){
							String insertSql="INSERT INTO "+ProjectTools.getTableNameByIccid(iccid)+"(iccid, orgid,devid) VALUES ('"+ProjectTools.escapeSql(iccid)+"',"+orgid+",'"+devid+"');";
							DAOHelper.execute("ufiiccid", insertSql);
						}else{
							String updateSql = "update "+ProjectTools.getTableNameByIccid(iccid)+" set orgid="+orgid+",devid='"+devid+"' where iccid='"+ProjectTools.escapeSql(iccid)+"'";
							DAOHelper.execute("ufiiccid", updateSql);
						}
					}
					//体验用户，不判断套餐
					if(6!=iflimt){
						//非体验用户，增加套餐判断
						String suitsql = "select remain,limitval from usersuit where devid = '"+devid+"' and effect<"+nowtm+" and invalid>"+nowtm+" order by remain desc, invalid asc ";
						List<Map<String,Object>> usuitlst = RCPService.getBaseService().getMapList(suitsql);
						if(null==usuitlst){
							ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 201, CodeEnum.Code201.getMessage(), "", 0.0, "", begintm,nowtm);
							return new View(201,CodeEnum.Code201.getMessage(),resmap);
						}
						boolean canUse = false;
						// Same selection as open: the first row with data left, otherwise the
						// first row with a positive limitval.
						for(Map<String,Object> usmap : usuitlst){
							double urem = Double.parseDouble(String.valueOf(usmap.get("remain")));
							int devlimit = Integer.parseInt(String.valueOf(usmap.get("limitval")));
							if(urem>0){
								if(iflimt>0){
									iflimt = 3;
									limtval = 0;
								}
								canUse = true;
								break;
							}else{
								//流量已用完，可以限制速度继续使用
								if(devlimit>0){
									iflimt = 1;
									limtval = devlimit;
									canUse = true;
									break;
								}
							}
						}
						if(!canUse){
							ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 201, CodeEnum.Code201.getMessage(), "", 0.0, "", begintm,nowtm);
							// With no usable plan, the device row gets mode=2 and devstat=2 and
							// the request answers 201.
							sql = "update "+ProjectTools.getTableNameBySN(devid)+" set mode=2, devstat=2, lastcntm = "+System.currentTimeMillis()+" where devid = '"+devid+"'";
							RCPService.getMifiService().execSql(sql);
							return new View(201,CodeEnum.Code201.getMessage(),resmap);
						}	
					}else{
						iflimt = 5;
					}
					sql = "update "+ProjectTools.getTableNameBySN(devid)+" set mode=2,gsim='"+ProjectTools.escapeSql(glbiccid)+"',esim='"+ProjectTools.escapeSql(emgiccid)+"',hardvers = '"+ProjectTools.escapeSql(hardvers)+"',iccid='"+ProjectTools.escapeSql(iccid)+"', lastcntm = "+System.currentTimeMillis()+",  iflimt = "
							+iflimt+", limtval = "+limtval+", cellid = '"+ProjectTools.escapeSql(cellJson.toJSONString())+"' where devid = '"+devid+"'";
					RCPService.getMifiService().execSql(sql);
					ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 0, CodeEnum.OK.getMessage(), "", 0.0, iccid, begintm,nowtm);
					Map<String, String> mm = new HashMap<String, String>();
					// On success, sessid is returned as "0".
					mm.put("sessid", String.valueOf(0));
					return new View(0,CodeEnum.OK.getMessage(),mm);
				}
			}
		}else{
			logger.info("签名错误.s="+sign);
			ActBaseDao.saveAction(orgid, devid, 0, 0, "get", 101, CodeEnum.Code101.getMessage(), "", 0.0, "", begintm,nowtm);
			return new View(101, CodeEnum.Code101.getMessage(),resmap);
		}
	}
	
	/**
	 * Stores a status report in devstatus, inserting a row on the first report for a devid and
	 * updating it afterwards, then refreshes lastcntm in the device table. The sign is the MD5 of
	 * the client key, devid and wificount as decimal text; for example, key K, devid D and
	 * wificount 3 hash "KD3".
	 */
	@Override
	public View updateInfo(String json) {
		long begintm = System.currentTimeMillis();
		JSONObject map = JSONObject.parseObject(json);
		Map<String,String> resmap = new HashMap<String,String>();
		int orgid = ProjectConstants.SYSORG;
		String client = "";
		String sign="";
		String devid="";
		int battery=0;
		int sigint=0;
		String ispid="";
		String apn="";
		String dns="";
		String cellid="";
		String iccid="";
		int wificount=0;
		String wifipsw="";
		String ssid="";
		String name ="";
		//拨号速度
		String vspeed="";
		///国际移动识别码imei
		String imei="";
		try{
			client = map.getString("c");
			sign=map.getString("sign");
			devid=map.getString("devid");
			iccid = map.getString("iccid");
			// An absent battery is stored as 0.
			if(map.get("battery")==null){
				battery=0;
			}else{
				battery=map.getIntValue("battery");
			}
			ispid=map.getString("ispid");
			sigint=map.getIntValue("sigint");
			apn=map.getString("apn");
			dns=map.getString("dns");
			cellid=map.getString("cellid");
			wificount=map.getIntValue("wificount");
			wifipsw=map.getString("wifipsw");
			ssid=map.getString("ssid");
			vspeed=map.getString("vspeed");
			imei = map.getString("imei");
			orgid = MifiBaseDao.getOrgId(devid);
		}catch (Exception e) {
			// This catch logs only the exception message, not the full text that open and
			// getSimCard log.
			logger.info(e.getMessage());
			ActBaseDao.saveAction(orgid, devid, 0, 0, "info", 100, CodeEnum.Code100.getMessage(), "", 0.0, "", begintm,DateTimeUtil.longtime());
			return new View(100,CodeEnum.Code100.getMessage(),resmap);
		}
		String expectedSign = CodecUtil.str2md5(SKeyEnum.getSkey(client)+devid+wificount);
		if(expectedSign.equals(sign)){
			String actapn = apn;
			// An apn longer than 5 characters is tried as JSON carrying "apn" and "name", with the
			// name converted by ProjectTools.unicode2String. If parsing fails, the error is
			// logged, actapn stays the raw value and the name stays empty. devstatus stores the
			// raw apn string, and actapn goes only into the action record.
			if(!Tools.isEmpty(apn)&&apn.length()>5){
				try{
					//json模式解析
					JSONObject apnjson = JSONObject.parseObject(apn);
					actapn = apnjson.getString("apn");
					name = apnjson.getString("name");
					if(!Tools.isEmpty(name)){
						name = ProjectTools.unicode2String(name);
					}
				}catch (Exception e) {
					logger.info(e.getMessage());
				}
			}
			// The count decides between the update and the insert below, so each devid is meant to
			// have a single devstatus row.
			String sql = "select count(1) as cnt from devstatus where devid = '"+devid+"'";
			Map<String, Object> countMap = RCPService.getBaseService().getMap(sql);
			// The count column is cast to Long, so the base service must return that value as a
			// Long.
			long dbnum = (Long)countMap.get("cnt");
			if(dbnum>0){
				String updateSql = "update devstatus set ssid='"+ProjectTools.escapeSql(ssid)+"',battery="+battery+", sigint="+sigint+", ispid='"+ProjectTools.escapeSql(ispid)+"', apn='"+ProjectTools.escapeSql(apn)+"',apnname='"+ProjectTools.escapeSql(name)+"', dns='"+ProjectTools.escapeSql(dns)+"', cellid='"+ProjectTools.escapeSql(cellid)+"', wificount="+wificount+", wifipsw='"+ProjectTools.escapeSql(wifipsw)+"', speed='"+ProjectTools.escapeSql(vspeed)+"',imei='"+ProjectTools.escapeSql(imei)+"', updtm="+DateTimeUtil.longtime()+" where devid='"+devid+"'";
				RCPService.getBaseService().execSql(updateSql);
			}else{
				String insertSql = "insert into devstatus (devid,ssid,battery,sigint,ispid,apn,apnname,dns,cellid,wificount,wifipsw,updtm,speed,imei) values('"+devid+"','"+ProjectTools.escapeSql(ssid)+"',"+battery+","+sigint+",'"+ProjectTools.escapeSql(ispid)+"','"+ProjectTools.escapeSql(apn)+"','"+ProjectTools.escapeSql(name)+"','"+ProjectTools.escapeSql(dns)+"','"+ProjectTools.escapeSql(cellid)+"',"+wificount+",'"+ProjectTools.escapeSql(wifipsw)+"',"+DateTimeUtil.longtime()+",'"+ProjectTools.escapeSql(vspeed)+"','"+ProjectTools.escapeSql(imei)+"')";
				RCPService.getBaseService().execSql(insertSql);
			}
			// Each accepted report also refreshes lastcntm in the device table chosen by devid.
			String updateSql = "update "+ProjectTools.getTableNameBySN(devid)+" set lastcntm = "+System.currentTimeMillis()+" where devid = '"+devid+"'";
			RCPService.getMifiService().execSql(updateSql);
			ActBaseDao.saveAction(orgid, devid, 0, 0, "info", 0, CodeEnum.OK.getMessage(), "apn:"+actapn, 0.0, iccid, begintm,DateTimeUtil.longtime());
			return new View(0, CodeEnum.OK.getMessage(),resmap);
		}else{
			ActBaseDao.saveAction(orgid, devid, 0, 0, "info", 101, CodeEnum.Code101.getMessage(), "", 0.0, iccid, begintm,DateTimeUtil.longtime());
			return new View(101, CodeEnum.Code101.getMessage(),resmap);
		}
	}
	
	/**
	 * Only records a close action; apart from the action log, no table is written. The sign is the
	 * MD5 of the client key, devid and reptm as decimal text. resrsn is optional, defaults to
	 * empty, and is logged on all three outcomes.
	 */
	@Override
	public View close(String json) {
		long begintm = System.currentTimeMillis();
		JSONObject map = JSONObject.parseObject(json);
		Map<String,String> resmap = new HashMap<String,String>();
		String client = "";
		String iccid = "";
		String devid = "";
		String resrsn = "";
		long reptm = 0;
		String sign = "";
		int orgid = ProjectConstants.SYSORG;
		try{
			client = map.getString("c");
			iccid = map.getString("iccid");
			devid = map.getString("devid");
			// reptm is parsed from its text form, so a missing value becomes "null", fails parsing
			// and leads to code 100.
			reptm = Long.parseLong(String.valueOf(map.get("reptm")));
			sign =map.getString("sign");
			if(map.containsKey("resrsn")){
				resrsn = map.getString("resrsn");
			}
			orgid = MifiBaseDao.getOrgId(devid);
		}catch (Exception e) {
			logger.info(e.getMessage());
			ActBaseDao.saveAction(orgid, devid, 0, 0, "close", 100, CodeEnum.Code100.getMessage(), resrsn, 0.0, "", begintm,DateTimeUtil.longtime());
			return new View(100,CodeEnum.Code100.getMessage(),resmap);
		}
		// For example, key K, devid D and reptm 1700 hash the string "KD1700".
		String expectedSign = CodecUtil.str2md5(SKeyEnum.getSkey(client)+devid+reptm);
		if(expectedSign.equals(sign)){
			ActBaseDao.saveAction(orgid, devid, 0, 0, "close", 0, CodeEnum.OK.getMessage(), resrsn, 0.0, iccid, begintm,DateTimeUtil.longtime());
			return new View(0,CodeEnum.OK.getMessage(),resmap);
		}else{
			ActBaseDao.saveAction(orgid, devid, 0, 0, "close", 101, CodeEnum.Code101.getMessage(), resrsn, 0.0, iccid, begintm,DateTimeUtil.longtime());
			return new View(101,CodeEnum.Code101.getMessage(),resmap);
		}
	}

}
