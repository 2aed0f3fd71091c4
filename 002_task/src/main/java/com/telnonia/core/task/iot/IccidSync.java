/*
 * Fills shard iccid rows from iccidtemp in two passes over all shards. The first pass sets kasid
 * where it is 0 or null; the second sets access_number where it is empty or null. Each iccid is
 * cut to its first 19 characters for the iccidtemp lookup. The update then matches every row with
 * the same first 19 characters, in the table ProjectTools picks for the cut iccid.
 */
package com.telnonia.core.task.iot;

import com.nianzai.base.dao.util.DAOHelper;
import com.telnonia.core.task.util.ProjectConstants;
import com.telnonia.core.task.util.ProjectTools;

import java.util.List;
import java.util.Map;

public class IccidSync {

	public static void main(String[] args) {

		
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql = "select * from iccid" + i + " where (kasid=0 or kasid is null)";
			List<Map<String, Object>> simlist = DAOHelper.find("ufiiccid", sql);
			if (simlist != null && simlist.size() > 0) {
				for (Map<String, Object> m : simlist) {
					String iccid = m.get("iccid").toString();
					System.out.println(iccid);
					// Cutting to 19 characters lets iccids stored with extra trailing characters
					// match the iccidtemp key.
					if (iccid.length()>19) {
						iccid = iccid.substring(0, 19);
					}
						String sf = "select * from iccidtemp where iccid='" + iccid + "'";
						List<Map<String, Object>> sflist = DAOHelper.find("ufiiccid", sf);
						if (sflist != null && sflist.size() > 0) {
							// Only the first matching iccidtemp row is used; with no match the
							// shard row stays unchanged.
							String kasid = sflist.get(0).get("kasid").toString();
							String usf = "update " + ProjectTools.getTableNameByIccid(iccid) + " set kasid=" + kasid + " WHERE left(iccid,19)='" + iccid + "'";
							System.out.println(usf);
							DAOHelper.execute("ufiiccid", usf);
						}
				}
			}
		}
		
		
		// Same lookup and cut as the first pass, but copying access_number, written quoted because
		// it is text.
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql = "select * from iccid" + i + " where (access_number='' or access_number is null)";
			List<Map<String, Object>> simlist = DAOHelper.find("ufiiccid", sql);
			if (simlist != null && simlist.size() > 0) {
				for (Map<String, Object> m : simlist) {
					String iccid = m.get("iccid").toString();
					System.out.println(iccid);
					if (iccid.length()>19) {
						iccid = iccid.substring(0, 19);
					}
						String sf = "select * from iccidtemp where iccid='" + iccid + "'";
						List<Map<String, Object>> sflist = DAOHelper.find("ufiiccid", sf);
						if (sflist != null && sflist.size() > 0) {
							String access_number = sflist.get(0).get("access_number").toString();
							String usf = "update " + ProjectTools.getTableNameByIccid(iccid) + " set access_number='" + access_number + "' WHERE left(iccid,19)='" + iccid + "'";
							System.out.println(usf);
							DAOHelper.execute("ufiiccid", usf);
						}
				}
			}
		}
		
		
	}

}
