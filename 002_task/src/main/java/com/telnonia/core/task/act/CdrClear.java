/*
 * Rolls the per-day flowcdr tables of the telnonia_cdr schema forward. main lists every table name
 * in the schema through CdrBaseDao and passes it to fmtTable. For each suffix below
 * ProjectConstants.CDR_NUM, fmtTable queues a drop for the table dated
 * ProjectConstants.CDR_SAVE_DAY days back if it exists and a create for tomorrow's table if it is
 * missing. Both kinds of statement run together in one CdrBaseDao batch, with getCdrSql supplying
 * the CREATE TABLE text.
 */
package com.telnonia.core.task.act;

import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.dao.CdrBaseDao;
import com.telnonia.core.task.util.ProjectConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps 32 flowcdr tables per day in telnonia_cdr, suffix 0 to 31. Tomorrow's tables are created
 * ahead of time and the day seven back is dropped.
 */
public class CdrClear {

	private static Logger logger = LoggerFactory.getLogger(CdrClear.class.getName());

	public static void main(String[] args)
	{
		List<String> cdrlist = new ArrayList<String>();
		logger.info("DATA CLEAR: begin!!!!!");
		//1.select all started tables
		String sql = "SELECT table_name FROM information_schema.tables "+
        	"WHERE table_schema='telnonia_cdr'";
		List<Map<String, Object>> list = CdrBaseDao.getMapList(sql);
		if(null != list && list.size()>0){
			for(Map<String, Object> m : list){
				// Names come from the upper-case TABLE_NAME key; an empty result leaves the list
				// empty, so nothing is dropped and every table for tomorrow is created.
				String tbname = String.valueOf(m.get("TABLE_NAME"));
				cdrlist.add(tbname);
			}
		}
		fmtTable(cdrlist);
		logger.info("DATA CLEAR: execute successfully!!!!!");
	}
	
	private static void fmtTable(List<String> cdrlist){
		SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
		Date tmrday = DateTimeUtil.addDay(new Date(), 1);
		String tmr = sdf.format(tmrday);
		
		// Only the one day exactly this far back is matched; a day missed by a skipped run keeps
		// its tables.
		Date cdrbefday = DateTimeUtil.addDay(new Date(), -ProjectConstants.CDR_SAVE_DAY);
		String bef = sdf.format(cdrbefday);
		
		List<String> sqllst = new ArrayList<String>();
		for(int i=0; i<ProjectConstants.CDR_NUM; i++){
			//2.clear 7 days before
			if(cdrlist.contains("flowcdr" + bef + i)){
				String cdrsql = "drop table flowcdr" + bef + i;
				logger.info(cdrsql);
				
				sqllst.add(cdrsql);
			}
			
			//3.create one day before(tomorrow)
			if(!cdrlist.contains("flowcdr" + tmr + i)){
				String ctmsql = getCdrSql(tmr + i);//cdr
				logger.info(ctmsql);
				
				sqllst.add(ctmsql);
			}
		}
		
		//4.excute sql
		CdrBaseDao.execBatch(sqllst);
		sqllst.clear();
	}
	
	private static String getCdrSql(String tname){
		StringBuffer sql = new StringBuffer();
		// The MMdd date with the suffix appended completes the table name, so it must match the
		// names fmtTable checks.
		sql.append("CREATE TABLE flowcdr" + tname + " (");
		sql.append("id bigint(20) unsigned NOT NULL AUTO_INCREMENT,");
		sql.append("orgid int(11) NOT NULL DEFAULT '1',");
		sql.append("sessid bigint(20) NOT NULL,");
		sql.append("appuid int(11) NOT NULL,");
		sql.append("devid varchar(64) NOT NULL,");//设备id
		sql.append("devgrpid int(11) NOT NULL,");
		sql.append("scid varchar(32) NOT NULL,");
		sql.append("scgrpid int(11) NOT NULL,");
		sql.append("spname varchar(32) NOT NULL,");
		sql.append("custnum varchar(32) NOT NULL,");
		sql.append("areaid int(11) NOT NULL DEFAULT '0',");//区域id
		sql.append("flowmd tinyint(2) NOT NULL DEFAULT '0',");
		sql.append("ctype tinyint(2) DEFAULT '0',");
		sql.append("pubip varchar(128) DEFAULT NULL,");
		sql.append("lastdata double(64,4) DEFAULT '0.0000',");
		sql.append("datause double(64,4) NOT NULL DEFAULT '0.0000',");
		sql.append("devdur bigint(20) DEFAULT '0',");
		sql.append("reptm bigint(20) NOT NULL,");
		sql.append("state tinyint(2) NOT NULL DEFAULT '0',");
		sql.append("flag tinyint(2) DEFAULT '0',");
		sql.append("fstat tinyint(2) DEFAULT '0',");
		sql.append("imsi varchar(32) DEFAULT '-1',");
		sql.append("PRIMARY KEY (id),");
		sql.append("KEY devid (devid),");
		sql.append("KEY reptm (reptm),");
		sql.append("KEY state (state)");
		sql.append(")");
		
		return sql.toString();
	}
}
