/*
 * Stores BW.cardStatus's label in iccidtemp.cardstate for every card of a kasid that has an access
 * number, with a two-second pause between requests.
 */
package com.telnonia.core.task.iot.bw;

import com.nianzai.base.dao.util.DAOHelper;

import java.util.List;
import java.util.Map;

public class BWQrySimInfo {

	public static void main(String[] args) {
		siminfo(23, 23);
		siminfo(25, 25);
		siminfo(26, 26);
	}

	public static void siminfo(int kasid, int index) {
		String sql = "select * from iccidtemp where access_number is not null and kasid=" + kasid;
		List<Map<String, Object>> simlist = DAOHelper.find("ufiiccid", sql);

		if (simlist != null && simlist.size() > 0) {

			for (Map<String, Object> m : simlist) {
				String iccid = m.get("iccid").toString();
				String status = BW.cardStatus(iccid);
				System.out.println(iccid + "=" + status);
				
				// BWQryFlow only meters cards whose cardstate is "在用", so this value decides which
				// cards it reads. The empty label from a failed request also removes a card from
				// that set.
				String up = "update iccidtemp set cardstate='" + status + "' where iccid='" + iccid + "'";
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
