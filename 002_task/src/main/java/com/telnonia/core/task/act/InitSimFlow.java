/*
 * Resets the remaining allowances of sims and then clears edata on devices. For every simgroup
 * with sctype 1, one update sets restloc and restnet on all its sims to the group's locusage and
 * netusage. After all groups are done, every device row gets edata 0 through MifiBaseDao.
 */
package com.telnonia.core.task.act;

import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.dao.MifiBaseDao;
import com.telnonia.core.task.dao.SimpBaseDao;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitSimFlow {
	private static Logger logger = LoggerFactory.getLogger(InitSimFlow.class.getName());

	public static void main(String[] args) {
		initSimCard();
	}

	public static void initSimCard() {
		String groupsql="select id, locusage, netusage from simgroup where sctype = 1";
		List<Map<String,Object>> groupInfoList = SimpBaseDao.getMapList(groupsql);
		logger.info("INIT SIMCARD: scgroup info>>>>>>"+groupInfoList);
		for(Map<String,Object> gmap : groupInfoList){
			double locusage = Double.parseDouble(String.valueOf(gmap.get("locusage")));
			double netusage = Double.parseDouble(String.valueOf(gmap.get("netusage")));
			String simsql = "SELECT iccid from sim where scgrpid = "+gmap.get("id");
			List<Map<String,Object>> simInfoList = SimpBaseDao.getMapList(simsql);
			// Groups with no sims send no update, which also keeps simbuf.substring(1) off an
			// empty buffer.
			if(simInfoList.size()>0){
				StringBuilder simbuf = new StringBuilder();
				for(Map<String,Object> simap : simInfoList){
					simbuf.append(",'"+simap.get("iccid")+"'");
				}
				// locstat and netstat are reset to 0 only when the matching usage is above zero;
				// e.g. locusage 500 and netusage 0 give 'update sim set restloc = 500.0, locstat =
				// 0, restnet = 0.0 where iccid in (...)'.
				if(locusage > 0){
					simsql = "update sim set restloc = "+locusage+", locstat = 0,";
				} else {
					simsql = "update sim set restloc = "+locusage+",";
				}

				if(netusage > 0){
					simsql += " netstat = 0, restnet = "+netusage+" where iccid in ("+simbuf.substring(1)+")";
				} else {
					simsql += " restnet = "+netusage+" where iccid in ("+simbuf.substring(1)+")";
				}
				logger.info("INIT SIMCARD: sim sql>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+simsql);
				SimpBaseDao.execSql(simsql);
			}
		}
		logger.info("INIT SIMCARD: init simcard successfully, now time>>>>>>"+DateTimeUtil.now());
		// Has no WHERE clause, so every device row gets edata 0.
		String sql = "update device set edata = 0";
		MifiBaseDao.execSql(sql);
		logger.info("RESET EMGSIM DATA: reset emgsim successfully, now time>>>>>>"+DateTimeUtil.now());
	}
}
