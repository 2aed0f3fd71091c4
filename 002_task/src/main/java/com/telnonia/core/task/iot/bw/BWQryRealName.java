/*
 * Stores BW.getRealname's answer in iccidtemp.realstate for every card of a kasid that has an
 * access number, one request every two seconds. A failed request stores "未实名".
 */
package com.telnonia.core.task.iot.bw;

import com.nianzai.base.dao.util.DAOHelper;

import java.util.List;
import java.util.Map;

public class BWQryRealName {

	public static void main(String[] args) {
		realname(23, 23);
		realname(25, 25);
		realname(26, 26);
	}

	public static void realname(int kasid, int index) {
		String sql = "select * from iccidtemp where access_number is not null and kasid=" + kasid;
		List<Map<String, Object>> simlist = DAOHelper.find("ufiiccid", sql);

		if (simlist != null && simlist.size() > 0) {

			for (Map<String, Object> m : simlist) {
				String iccid = m.get("iccid").toString();
				String status = BW.getRealname(iccid);
				System.out.println(iccid + "=" + status);
				
				// The status is written even after a failed request, replacing any earlier value.
				String up = "update iccidtemp set realstate='" + status + "' where iccid='" + iccid + "'";
				DAOHelper.execute("ufiiccid", up);
				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
