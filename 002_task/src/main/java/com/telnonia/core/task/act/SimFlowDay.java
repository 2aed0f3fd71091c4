/*
 * Copies each SIM's usage counters for the current tddate into the statistics table simflowday. It
 * selects sim rows whose tdnet or tdloc is positive and whose tddate equals today's value, builds
 * one insert per row, and sends all the inserts in one batch.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.dao.SimpBaseDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//SIM天流量统计
public class SimFlowDay {
	
	private static Logger logger = LoggerFactory.getLogger(SimFlowDay.class.getName());
	
	public static void main(String[] args) {
		List<String> sqllst=new ArrayList<String>();
		// The first eight characters of DateTimeUtil.longtime() are parsed as an int. That value
		// filters tddate and is also stored as calctm in every inserted row.
		int tdate=Integer.parseInt(DateTimeUtil.longtime().substring(0,8));
		String sql = "select * from sim where (tdnet>0 || tdloc>0) and tddate="+tdate;
		logger.info(sql);
		List<Map<String,Object>> list = SimpBaseDao.getMapList(sql);
		if(list!=null&&list.size()>0){
			for (Map<String, Object> map : list) {
				String iccid=map.get("iccid").toString();
				double tdloc=Double.parseDouble(String.valueOf(map.get("tdloc")));
				double tdnet=Double.parseDouble(String.valueOf(map.get("tdnet")));
				String scgrpid=map.get("scgrpid").toString();
				String orgid=map.get("orgid").toString();
				// tdloc is stored in usedarea and tdnet in usedchina.
				String sqli = "insert into simflowday (iccid,scgrpid,usedarea,usedchina,calctm,orgid) values ('"+iccid+"',"+scgrpid+","+tdloc+","+tdnet+","+tdate+","+orgid+")";
				logger.info(sqli);
				sqllst.add(sqli);
			}
			// The batch runs only when at least one row matched, so an empty or null result sends
			// nothing.
			DAOHelper.executeBatch("statistics", sqllst);
		}
	}
	
}
