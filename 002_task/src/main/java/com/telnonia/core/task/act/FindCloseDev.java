/*
 * Queues a devcrond row (operate 0, state 0, current time) for recently connected devices under
 * organization 11, skipping ids in Monitor.notclose. main runs hz, which reads the single device
 * table through MifiBaseDao. It then runs mifi, which reads each numbered device table on the
 * mifidevice source. Both send their inserts through MifiBaseDao.execBatch, and getOrgids supplies
 * their organization lists.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.dao.MifiBaseDao;
import com.telnonia.core.task.util.ProjectConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindCloseDev {

	private static Logger logger = LoggerFactory.getLogger(FindCloseDev.class.getName());

	public static void main(String[] args) {
		hz();
		mifi();
	}
	
	public static void hz(){
		List<String> sqllst = new ArrayList<String>();
		// Takes at most 2000 devices with lastcntm above zero, newest contact first, outside the
		// listed groups.
		String sql = "SELECT devid FROM device WHERE devgrpid not IN(1,4,10,187,188,189,190,191,192,193,194,195,196,197,198,199,200,201,202,203,204,205,206,207,208,209,210,211,212) and orgid in("+getOrgids(11)+") and lastcntm>0 order by lastcntm desc limit 2000";
		logger.info("sql>>>"+sql);
		List<Map<String,Object>> reslst = MifiBaseDao.getMapList(sql);
		for(Map<String,Object> resmap:reslst){
			String devid=String.valueOf(resmap.get("devid"));
			// Every id not in Monitor.notclose gets one insert, each stamped by its own
			// DateTimeUtil.longtime() call.
			if(Monitor.notclose.contains(devid)){
				continue;
			}else{
				sqllst.add("insert into devcrond (devid,operate,assist,state,crttm)  values ('"+devid
						+"',0,'',0,"+DateTimeUtil.longtime()+")");
			}
		}
		logger.info("FindCloseDev sqllst>>>" + sqllst);
		MifiBaseDao.execBatch(sqllst);
	}

	public static void mifi() {
		// Tables device0 to device(CDR_NUM-1) are handled one at a time, each with its own batch
		// sent before the next table is queried.
		for(int i = 0;i<ProjectConstants.CDR_NUM;i++){
			List<String> sqllst = new ArrayList<String>();
			// Same filter as hz plus group 214, capped at 1000 rows per table; getOrgids queries
			// organize again on every pass.
			String sql = "SELECT devid FROM device"+ i +" WHERE devgrpid not IN(1,4,10,187,188,189,190,191,192,193,194,195,196,197,198,199,200,201,202,203,204,205,206,207,208,209,210,211,212,214) and orgid in("+getOrgids(11)+") and lastcntm>0 order by lastcntm desc limit 1000";
			logger.info("sql>>>"+sql);
			List<Map<String, Object>> reslst = DAOHelper.find("mifidevice",sql);
			for (Map<String, Object> resmap : reslst) {
				String devid = String.valueOf(resmap.get("devid"));
				if(Monitor.notclose.contains(devid)){
					continue;
				}else{
					sqllst.add("insert into devcrond (devid,operate,assist,state,crttm)  values ('"+devid+"',0,'',0,"+DateTimeUtil.longtime()+")");
				}
			}
			logger.info("FindMiFiCloseDev sqllst>>>" + sqllst);
			MifiBaseDao.execBatch(sqllst);
		}
	}
	
	public static String getOrgids(int orgid){
		// Matches the given id and any row whose pids holds it between commas, e.g. 11 matches
		// pids ',3,11,20,'.
		String sql =  "select id from organize where pids like '%,"+orgid+",%' or id="+orgid;
		List<Map<String,Object>> reslst = MifiBaseDao.getMapList(sql);
		StringBuffer orgbuf = new StringBuffer();
		for(Map<String,Object> map:reslst){
			orgbuf.append(","+map.get("id"));
		}
		// Drops the leading comma, so ids 11, 23, 40 give '11,23,40'; with no matching row,
		// substring(1) on the empty buffer throws StringIndexOutOfBoundsException.
		return orgbuf.substring(1);
	}
}
