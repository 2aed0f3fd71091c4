/*
 * Applies the same low-traffic shutdown as Hangup, limited to sims in groups 1, 2, 3, 4 and 6
 * active within the last 900*1000 ms (15 minutes). close builds the current sysaction table name
 * from DateTimeUtil.longtime(). For each device it reads at most the 100 newest update rows. After
 * 50 consecutive reqdata values below 100, it writes devstat 0 through MifiBaseDao and on the
 * mifidevice source.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.dao.ActBaseDao;
import com.telnonia.core.task.dao.MifiBaseDao;
import com.telnonia.core.task.dao.SimpBaseDao;
import com.telnonia.core.task.util.ProjectTools;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hangup51 {
	private static Logger logger = LoggerFactory.getLogger(Hangup51.class.getName());

	public static void main(String[] args) {
		
		long simAcTime = System.currentTimeMillis() - 900*1000;
		
		String sql1="SELECT sim.* FROM sim,simpoolport AS sp WHERE sim.scgrpid IN(1,2,3,4,6) AND sim.iccid=sp.iccid and sp.lastupd>"+simAcTime;
		System.out.println(sql1);
		List<Map<String, Object>> reslst1 = SimpBaseDao.getMapList(sql1);
		close(reslst1);		
	}

	public static void close(List<Map<String, Object>> reslst) {
		String nowtm = DateTimeUtil.longtime();
		// The digits at positions 8–9, divided by 4, give 0–5 (e.g. 22 gives 5), so each value of
		// characters 4–7 spans six tables.
		int tdhour = Integer.parseInt(nowtm.substring(8, 10)) / 4;
		String td = nowtm.substring(4, 8);
		String tbname = "sysaction" + td + tdhour;
		if(reslst==null||reslst.size()==0){
			return;
		}
		for (Map<String, Object> res : reslst) {
			
			// A missing devid or a devid in Monitor.notclose skips the row without any query.
			if(res.get("devid")==null){continue;}
			String devid = res.get("devid").toString();

			if(Monitor.notclose.contains(devid)){
				continue;	
			}
			
			// LIMIT 100 keeps the scan to the newest rows, which still leaves room for the 50-row
			// run.
			String ds = "select * from " + tbname + " WHERE reqact='update' and devid='"
					+ devid + "' ORDER BY id DESC LIMIT 100";
			System.out.println(ds);
			List<Map<String, Object>> dslst = ActBaseDao.getMapList(ds);
			if(dslst != null && dslst.size() > 0){
				int k=0;
				for(Map<String, Object> dsl:dslst){
					
					double data=(double) dsl.get("reqdata");

					// A single reqdata of 100 or more among the newest rows resets k and ends the
					// scan, so the device stays on; reqdata must be a Double or the cast fails.
					if(data<100){
						k++;
					}else{
						k=0;
						break;
					}
					
					if(k>=50){
						String idsup = "UPDATE  device SET devstat=0  WHERE devid='"+ devid + "'";
						System.out.println(idsup);
						logger.info(idsup);
						MifiBaseDao.execSql(idsup);
						idsup = "UPDATE  "+ProjectTools.getTableNameBySN(devid)+" SET devstat=0  WHERE devid='"+ devid + "'";
						System.out.println(idsup);
						logger.info(idsup);
						DAOHelper.execute("mifidevice",idsup);
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns the matching organization ids joined by commas; with no row, the empty buffer makes
	 * substring(1) throw StringIndexOutOfBoundsException.
	 */
	public static String getOrgids(int orgid){
		String sql =  "select id from organize where pids like '%,"+orgid+",%' or id="+orgid;
		List<Map<String,Object>> reslst = MifiBaseDao.getMapList(sql);
		StringBuffer orgbuf = new StringBuffer();
		for(Map<String,Object> map:reslst){
			orgbuf.append(","+map.get("id"));
		}
		return orgbuf.substring(1);
	}
 

}
