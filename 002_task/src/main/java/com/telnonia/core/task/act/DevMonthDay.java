/*
 * Rebuilds this month's usage total per device from the devday table on the statistics source.
 * Each device with a devday row dated today has its used values summed from day 01 to day 31 of
 * the month. The sum updates the device's devmonthday row for the month, or a new row is inserted
 * with orgid and grpid from the sum query. After each hundred devices the loop sleeps thirty
 * seconds.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DevMonthDay {
	
	private static final Log log = LogFactory.getLog(DevMonthDay.class);

	/**
	 * Doubles backslashes and then single quotes, so devid can be placed inside quoted SQL
	 * literals.
	 */
	private static String sqlEscape(String value){
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	public static void main(String[] args) {
		
		String daytm = DateTimeUtil.currentDate("yyyyMMdd");
		log.info(daytm);
		// Keeps yyyyMM, so the range below runs from yyyyMM01 to yyyyMM31 and matches every day of
		// the month.
		String nowtm = daytm.substring(0, 6);
		String sqld = "select devid from devday where calctm="+daytm;
		log.info(sqld);
		List<Map<String, Object>> list = DAOHelper.find("statistics", sqld);
		long k = 0;
		for(Map<String, Object> map: list){
			k++;
			String devid = sqlEscape(map.get("devid").toString());
			String sql = "select sum(used) as uc,orgid,grpid from devday where calctm>="+nowtm+"01 and calctm<="+nowtm+"31 and devid='"+devid+"'";
			log.info(sql);
			List<Map<String, Object>> listca = DAOHelper.find("statistics", sql) ;
			if(listca.size() > 0){
				Map<String, Object> mapca = listca.get(0);
				// Cast directly to Double, so the SUM column must arrive as a Double.
				double usedchina = (Double)mapca.get("uc");
				String orgid = mapca.get("orgid").toString();
				String grpid = mapca.get("grpid").toString();
				String sdev = "select id from devmonthday where devid='"+devid+"' and calctm="+nowtm;
				log.info(sdev);
				List<Map<String, Object>> listdev = DAOHelper.find("statistics", sdev);
				if(null != listdev && listdev.size() > 0){
					String upsql = "update devmonthday set usedchina="+usedchina+" where devid='"+devid+"' and calctm="+nowtm ;
					log.info(k+","+ upsql);
					DAOHelper.execute("statistics", upsql);
				}else{
					String insql =  "insert devmonthday(orgid,devid,grpid,usedchina,calctm) values("+
							orgid+",'"+devid+"',"+grpid+","+usedchina+","+nowtm+")";
					log.info(k+","+ insql);
					DAOHelper.execute("statistics", insql);
				}
			}
			
			// Every hundredth device triggers the thirty-second sleep; 250 devices mean two
			// pauses.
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
