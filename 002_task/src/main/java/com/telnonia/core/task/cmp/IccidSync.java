/*
 * Reads the iccidtemp rows with kasid 39 and copies that kasid into the matching row of the iccid
 * shard table that ProjectTools.getTableNameByIccid picks. Rows are matched on the first 19
 * characters of the iccid.
 */
package com.telnonia.core.task.cmp;

import com.nianzai.base.dao.util.DAOHelper;
import com.telnonia.core.task.util.ProjectTools;

import java.util.List;
import java.util.Map;

public class IccidSync {
	public static void main(String[] args) {
		String sf="select * from iccidtemp where kasid=39";
		List<Map<String,Object>> sflist=DAOHelper.find("ufiiccid", sf);
		if(sflist!=null&&sflist.size()>0){
			for(Map<String,Object> m:sflist){
				String kasid=m.get("kasid").toString();
				String iccid=m.get("iccid").toString();
				System.out.println(iccid);
				// Cutting the iccid to 19 characters matches the left(iccid,19) comparison in the
				// update. Shorter values are used as they are.
				if(iccid.length()>19){
					iccid=iccid.substring(0,19);
				}
				String usf="update "+ProjectTools.getTableNameByIccid(iccid)+" set kasid="+kasid+" WHERE left(iccid,19)='"+iccid+"'";
				System.out.println(usf);
				DAOHelper.execute("ufiiccid", usf);
			}
		}
	}
}
