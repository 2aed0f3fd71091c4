/*
 * Recomputes the sysused column of every iccid shard table for the current month. Each shard is
 * reset to 0, then each card updated this month gets the sum of its simflowday useds from day 01
 * to day 31. A one-minute pause follows each shard.
 */
package com.telnonia.core.task.iot;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.util.ProjectConstants;
import com.telnonia.core.task.util.ProjectTools;

import java.util.List;
import java.util.Map;

public class Sysuse {

	public static void main(String[] args) {
		String md = DateTimeUtil.longtime().substring(0,6);
		
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			
			
			// Resetting first leaves 0 for cards with no day records this month, since they get no
			// update below.
			String f = "update iccid"+i+" set sysused=0";
			DAOHelper.execute("ufiiccid", f);
			
			
			String sql = "select * from iccid" + i + " where lastupd>="+md+"01000000";
			System.out.println(sql);
			List<Map<String, Object>> simlist = DAOHelper.find("ufiiccid", sql);
			if (simlist != null && simlist.size() > 0) {
				for (Map<String, Object> m : simlist) {
					String iccid = m.get("iccid").toString();
					System.out.println(iccid);
						String sf = "select sum(useds) as used from simflowday where iccid='" + iccid + "' and calctm>="+md+"01 and calctm<="+md+"31";
						System.out.println(sf);
						List<Map<String, Object>> sflist = DAOHelper.find("ufiiccid", sf);
						// sum() yields null when no rows match, and this check skips those cards.
						if (sflist != null && sflist.size() > 0 && sflist.get(0).get("used")!=null) {
							String used = sflist.get(0).get("used").toString();
							String usf = "update " + ProjectTools.getTableNameByIccid(iccid) + " set sysused=" + used + " WHERE iccid='" + iccid + "'";
							System.out.println(usf);
							DAOHelper.execute("ufiiccid", usf);
						}
				}
			}

			
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		
	}

}
