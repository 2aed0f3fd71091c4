/*
 * Rotates the daily flow CDR tables of the ufi_cdr schema. main lists the schema's existing table
 * names. fmtTable then drops the tables dated CDR_SAVE_DAY days back and creates tomorrow's tables
 * where they are absent, all in one batch on uficdr. Each table is named flowcdr, then the MMdd
 * date, then a shard index from 0 to CDR_NUM-1.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.util.ProjectConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//流量话单清理
public class UCdrClear {
	
	private static Logger logger = LoggerFactory.getLogger(UCdrClear.class.getName());
	
	public static void main(String[] args) {
		List<String> cdrlist=new ArrayList<String>();
		logger.info("DATA CLEAR: begin!!!!!");
		String sql="SELECT table_name FROM information_schema.tables WHERE table_schema='ufi_cdr'";
		List<Map<String,Object>> list=DAOHelper.find("uficdr", sql);
		if(list!=null&&list.size()>0){
			for (Map<String, Object> m : list) {
				// The key must match the column label the query returns, TABLE_NAME, or every name
				// would read as "null".
				String tbname = String.valueOf(m.get("TABLE_NAME"));
				cdrlist.add(tbname);
			}
		}
		// fmtTable runs even when no table was listed. In that case nothing is dropped and every
		// shard for tomorrow is created.
		fmtTable(cdrlist);
		logger.info("DATA CLEAR: execute successfully!!!!!");
	}
	//CDR表处理
	private static void fmtTable(List<String> cdrlist){
		
		// Names carry only month and day. For example, with CDR_NUM 3, each day has three tables
		// ending in that day's four MMdd digits followed by 0, 1 and 2.
		SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
		Date tmrday = DateTimeUtil.addDay(new Date() ,1);
		String tmr = sdf.format(tmrday);
		
		Date cdrbefday = DateTimeUtil.addDay(new Date() ,-ProjectConstants.CDR_SAVE_DAY);
		String bef = sdf.format(cdrbefday);
		List<String> sqllst=new ArrayList<String>();
		for(int i=0;i<ProjectConstants.CDR_NUM;i++){
			// Only the single day exactly CDR_SAVE_DAY days back is matched, and it is dropped
			// only if listed. A create is added only for tables not yet present, so a second run
			// on the same day adds no statements.
			if(cdrlist.contains("flowcdr"+bef+i)){
				String cdrsql = "drop table flowcdr"+bef+i;
				logger.info(cdrsql);
				sqllst.add(cdrsql);
			}
			
			if(!cdrlist.contains("flowcdr"+tmr+i)){
				String ctmsql = getCdrSql(tmr+i);
				logger.info(ctmsql);
				sqllst.add(ctmsql);
			}
		}
		// The batch may be empty when every table is already in place. The list is cleared after
		// execution.
		DAOHelper.executeBatch("uficdr", sqllst);
		sqllst.clear();
	}
	
	/**
	 * Builds CREATE TABLE DDL for flowcdr plus tname, where tname is the MMdd suffix followed by
	 * the shard index. ISPQryFlow inserts into these same columns.
	 */
	private static String getCdrSql(String tname){
		return "CREATE TABLE flowcdr"+tname+" (" +
				"id bigint(20) unsigned NOT NULL AUTO_INCREMENT," +
				"orgid int(11) NOT NULL DEFAULT '1'," +
				"sessid bigint(20) NOT NULL," +
				"appuid int(11) NOT NULL," +
				"devid varchar(64) NOT NULL," +
				"devgrpid int(11) NOT NULL," +
				"scid varchar(32) NOT NULL," +
				"scgrpid int(11) NOT NULL," +
				"spname varchar(32) NOT NULL," +
				"custnum varchar(32) NOT NULL," +
				"areaid int(11) NOT NULL DEFAULT '0'," +
				"flowmd tinyint(2) NOT NULL DEFAULT '0'," +
				"ctype tinyint(2) DEFAULT '0'," +
				"pubip varchar(128) DEFAULT NULL," +
				"lastdata double(64,4) DEFAULT '0.0000'," +
				"datause double(64,4) NOT NULL DEFAULT '0.0000'," +
				"devdur bigint(20) DEFAULT '0'," +
				"reptm bigint(20) NOT NULL," +
				"state tinyint(2) NOT NULL DEFAULT '0'," +
				"flag tinyint(2) DEFAULT '0',"+
				"imsi varchar(32) DEFAULT '-1',"+
				"PRIMARY KEY (id),KEY devid (devid),KEY reptm (reptm),KEY state (state)" +
				")";
	}
}
