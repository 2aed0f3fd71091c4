/*
 * Syncs real-name status into iccidtemp for each kasid given on the command line. Each argument is
 * parsed as an int and used as both kasid and index. realname pages that kasid's access numbers in
 * groups of 100 through TelecomCMP.qryRealNameStatus and writes each returned status into
 * realstate.
 */
package com.telnonia.core.task.cmp;

import com.nianzai.base.dao.util.DAOHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//实名状态同步
public class QryRealName {
	public static void main(String[] args) {
		for (String c:args) {
			// A non-numeric argument throws NumberFormatException, so any later arguments are not
			// processed.
			int k =Integer.parseInt(c);
			System.out.println("index="+k);
			realname(k,k);
		}
	}
	
	public static void realname(int kasid,int index){
		List<String> lst=new ArrayList<String>();
		String sql="select * from iccidtemp where access_number is not null and kasid="+kasid;
		List<Map<String,Object>> simlist=DAOHelper.find("ufiiccid", sql);
		if(simlist!=null&&simlist.size()>0){
			for(Map<String,Object> m:simlist){
				String access_num=m.get("access_number").toString();
				lst.add(access_num);
			}
		}
		if(lst.size()>0){
			
			int pageSize=100;
			
			int curPage=0;
			while(lst.size()>pageSize*curPage){
				List<String> ans=ISPQryFlow.getaccess_number100(pageSize,curPage,lst);
				
				List<Map<String,String>> resu=TelecomCMP.qryRealNameStatus(index,ans);
				for (Map<String, String> m : resu) {
					String accessNumber=m.get("accessNumber");
					String status=m.get("status");
					System.out.println(accessNumber+"="+status);
					// Rows are matched by the accessNumber in the reply. Numbers absent from the
					// reply keep their previous realstate.
					String up="update iccidtemp set realstate='"+status+"' where access_number='"+accessNumber+"'";
					DAOHelper.execute("ufiiccid", up);
				}
				curPage++;
				try {
					// Pauses one minute after each page, the last included, so a run takes at
					// least one minute per 100 numbers.
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
