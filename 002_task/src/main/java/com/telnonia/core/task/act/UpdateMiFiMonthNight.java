/*
 * Rebuilds the usednight column across the sharded device tables on mifidevice. It first zeros
 * usednight in device0 through device(CDR_NUM-1), then reads this month's devmonthnigth rows from
 * statistics. For each row it writes the rounded usedchina into the table that
 * ProjectTools.getTableNameBySN returns for that devid.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.util.ProjectConstants;
import com.telnonia.core.task.util.ProjectTools;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 更新设备的月使用量(夜间)
 *
 */
public class UpdateMiFiMonthNight {
	private static final Log log = LogFactory.getLog(UpdateMiFiMonthNight.class);
	
	public static void main(String[] args) {
		// Zeroing comes first. Devices missing from devmonthnigth, or whose total rounds to 0,
		// therefore keep usednight 0.
		for(int i=0;i<ProjectConstants.CDR_NUM;i++){
			String ssq="update device"+i+" set usednight=0";
			log.info(ssq);
			DAOHelper.execute("mifidevice", ssq);
		}
		
		String nowtm=DateTimeUtil.longtime().substring(0,6);
		log.info(nowtm);
		String sql="select devid,usedchina from devmonthnigth where calctm="+nowtm;
		log.info(sql);
		List<Map<String,Object>> list = DAOHelper.find("statistics", sql);
		for (Map<String, Object> map : list) {
			String devid=map.get("devid").toString();
			double usedchina=(Double)map.get("usedchina");
			// Math.round gives 7.5 → 8.0 and 0.3 → 0.0. Only positive results cause an update.
			double used = Math.round(usedchina);
			if(used>0){
				String sued="update "+ ProjectTools.getTableNameBySN(devid) +" set usednight="+used+" where devid='"+devid+"'";
				log.info(sued);
				DAOHelper.execute("mifidevice", sued);
			}
		}
	}
}
