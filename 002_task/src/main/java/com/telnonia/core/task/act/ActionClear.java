/*
 * Rolls the per-day tables of the telnonia_action schema forward on each run. main collects every
 * table name in the schema and passes the list to fmtTable, which builds names from a MMdd date
 * plus a numeric suffix below ProjectConstants.ACT_NUM. It queues drops for the sysaction and
 * devloction tables dated ProjectConstants.ACT_SAVE_DAY days back and creates for tomorrow's
 * tables not yet present. All statements then go to ActBaseDao in one batch.
 */
package com.telnonia.core.task.act;

import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.dao.ActBaseDao;
import com.telnonia.core.task.util.ProjectConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a rolling set of per-day tables in the telnonia_action schema: each day has six sysaction
 * and six devloction tables, named by MMdd plus a suffix 0 to 5.
 */
public class ActionClear {

	private static Logger logger = LoggerFactory.getLogger(ActionClear.class.getName());

	public static void main(String[] args)
	{
		List<String> ationlist = new ArrayList<String>();
		logger.info("telnonia_action DATA CLEAR: begin!!!!!");
		//1.select all started tables
		String sql = "SELECT table_name FROM information_schema.tables "+
        	"WHERE table_schema='telnonia_action'";
		List<Map<String, Object>> list = ActBaseDao.getMapList(sql);
		if(null != list && list.size()>0){
			for(Map<String, Object> m : list){
				// The column is read under the upper-case key TABLE_NAME, and the names gathered
				// here are all fmtTable knows about what exists.
				String tbname = String.valueOf(m.get("TABLE_NAME"));
				ationlist.add(tbname);
			}
		}
		
		// Runs even when the query returned nothing; then no drop is queued and every table for
		// tomorrow is queued for creation.
		fmtTable(ationlist);
		logger.info("telnonia_action DATA CLEAR: execute successfully!!!!!");
	}
	
	private static void fmtTable(List<String> ationlist){
		// The pattern has no year, so with suffix i the names are sysaction + MMdd + i and
		// devloction + MMdd + i.
		SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
		Date tmrday = DateTimeUtil.addDay(new Date(), 1);
		String tmr = sdf.format(tmrday);
		
		// Only the single day exactly this many days back is checked, so days between it and today
		// are kept, and older days left by a skipped run are not dropped here.
		Date actbefday = DateTimeUtil.addDay(new Date(), -ProjectConstants.ACT_SAVE_DAY);
		String bef = sdf.format(actbefday);
		
		List<String> sqllst = new ArrayList<String>();
		for(int i=0; i<ProjectConstants.ACT_NUM; i++){
			//2.clear 3 days before
			if(ationlist.contains("sysaction" + bef + i)){
				String asql = "drop table sysaction" + bef + i;
				logger.info(asql);
				
				sqllst.add(asql);
			}
			if(ationlist.contains("devloction" + bef + i)){
				String lsql = "drop table devloction" + bef+ i;
				logger.info(lsql);
				
				sqllst.add(lsql);
			}
			
			//3.create one day before(tomorrow)
			if(!ationlist.contains("sysaction" + tmr + i)){
				String aasql = getActSql(tmr + i);
				logger.info(aasql);
				
				sqllst.add(aasql);
			}
			if(!ationlist.contains("devloction" + tmr + i)){
				String llsql = getLocSql(tmr+ i);
				logger.info(llsql);
				
				sqllst.add(llsql);
			}
		}
		
		//4.excute sql
		ActBaseDao.execBatch(sqllst);
		sqllst.clear();
	}
	
	private static String getActSql(String tname){
		StringBuffer sql = new StringBuffer();
		
		// tname is the MMdd date with the suffix appended, matching the names fmtTable looks up in
		// the schema list.
		sql.append("CREATE TABLE sysaction" + tname + " (");
		sql.append("id int(11) NOT NULL AUTO_INCREMENT,");
		sql.append("orgid int(11) DEFAULT NULL,");
		sql.append("devid varchar(64) DEFAULT NULL,");
		sql.append("appuid int(11) DEFAULT NULL,");
		sql.append("sessid bigint(20) DEFAULT NULL,");
		sql.append("reqact varchar(16) DEFAULT NULL,");
		sql.append("respcd int(5) DEFAULT NULL,");//返回码
		sql.append("resprsn varchar(256) DEFAULT NULL,");
		sql.append("pubip varchar(128) DEFAULT NULL,");
		sql.append("reqdata double(32,4) DEFAULT NULL,");
		sql.append("simid varchar(32) DEFAULT NULL,");
		sql.append("handtm int(11) DEFAULT NULL,");
		sql.append("crttm bigint(20) DEFAULT NULL,");
		
		sql.append("PRIMARY KEY (id),");
		sql.append("KEY devid (devid) USING BTREE,");
		sql.append("KEY reqact (reqact) USING BTREE,");
		sql.append("KEY respcd (respcd) USING BTREE,");
		sql.append("KEY simid (simid) USING BTREE,");
		sql.append("KEY orgid (orgid) USING BTREE");
		sql.append(")");
		
		return sql.toString();
	}
	
	/**
	 * Same naming as getActSql but with the devloction prefix; only the primary key is indexed.
	 */
	private static String getLocSql(String tname){
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE devloction" + tname + " (");
		sql.append("id int(11) UNSIGNED NOT NULL AUTO_INCREMENT,");
		sql.append("appuid int(11) NULL DEFAULT 0,");
		sql.append("devid varchar(64) NULL DEFAULT 0,");
		sql.append("areaid int(11) NULL DEFAULT 0,");
		sql.append("lng varchar(32) NULL DEFAULT 0,");
		sql.append("lat varchar(32) NULL DEFAULT 0,");
		sql.append("crttm bigint(20) NULL DEFAULT 0,");

		sql.append("PRIMARY KEY (id)");
		sql.append(")");
		
		return sql.toString();
	}

}
