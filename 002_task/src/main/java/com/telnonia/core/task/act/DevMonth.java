/*
 * Rebuilds this month's running flow total for each device that has a devflowdaysip row dated
 * today on the statistics source. For each such device it sums used over the month, then updates
 * that device's devflowmonth row for the month, or inserts one using orgid and grpid from the sum
 * query. Every hundred devices it pauses thirty seconds.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DevMonth {
	
	private static final Log log = LogFactory.getLog(DevMonth.class);

	/**
	 * Doubles backslashes, then single quotes, so devid can sit inside a quoted SQL literal.
	 */
	private static String sqlEscape(String value){
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	public static void main(String[] args) {
		
		String daytm = DateTimeUtil.currentDate("yyyyMMdd");
		log.info(daytm);
		// nowtm keeps yyyyMM; appending 01 and 31 gives a calctm range covering the whole month,
		// including shorter months.
		String nowtm = daytm.substring(0, 6);
		String sqld = "select devid from devflowdaysip where calctm="+daytm;
		log.info(sqld);
		List<Map<String, Object>> list = DAOHelper.find("statistics", sqld);
		long k = 0;
		for(Map<String, Object> map: list){
			k++;
			String devid = sqlEscape(map.get("devid").toString());
			String sql = "select sum(used) as uc,orgid,grpid from devflowdaysip where calctm>="+nowtm+"01 and calctm<="+nowtm+"31 and devid='"+devid+"'";
			log.info(sql);
			List<Map<String, Object>> listca = DAOHelper.find("statistics", sql) ;
			if(listca.size() > 0){
				Map<String, Object> mapca = listca.get(0);
				// The sum is cast straight to Double, so the driver must return SUM as a Double.
				double usedchina = (Double)mapca.get("uc");
				String orgid = mapca.get("orgid").toString();
				String grpid = mapca.get("grpid").toString();
				String sdev = "select id from devflowmonth where devid='"+devid+"' and calctm="+nowtm;
				log.info(sdev);
				List<Map<String, Object>> listdev = DAOHelper.find("statistics", sdev);
				if(null != listdev && listdev.size() > 0){
					String upsql = "update devflowmonth set usedchina="+usedchina+" where devid='"+devid+"' and calctm="+nowtm ;
					log.info(k+","+ upsql);
					DAOHelper.execute("statistics", upsql);
				}else{
					String insql =  "insert devflowmonth(orgid,devid,grpid,usedchina,calctm) values("+
							orgid+",'"+devid+"',"+grpid+","+usedchina+","+nowtm+")";
					log.info(k+","+ insql);
					DAOHelper.execute("statistics", insql);
				}
			}
			
			// Pauses after the 100th, 200th and so on device; with 250 devices the run waits
			// twice.
			if(k%100==0){
				log.info(k+",休息30秒");
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
