/*
 * Notifies app users of one organisation whose devices have devstat 2. Each of the 32 device
 * tables in the mifidevice database is queried, each matching device's appuid is looked up in
 * appuser, and a state template message saying the package has expired is sent to the user's
 * openid. Nothing is written back, so each run messages the same devices again.
 */
package com.telnonia.core.task.wx;

import com.nianzai.base.dao.util.DAOHelper;
import com.telnonia.core.task.util.ProjectConstants;

import java.util.List;
import java.util.Map;

public class DeviceNotFlow {
	
	public static void main(String[] args){
		sms(3,"YOUR_APP_ID","YOUR_APP_SECRET");
	}

	public static void sms(int orgid,String appid,String appsec) {
		for(int i=0;i<ProjectConstants.CDR_NUM;i++){
			String sql = "SELECT devid,appuid FROM device"+i+" WHERE devstat=2 AND orgid="+orgid+" AND appuid>0";
			System.out.println(sql);
			List<Map<String,Object>> list = DAOHelper.find("mifidevice", sql);
			if(list.size()==0)
				continue;
			for(Map<String,Object> m:list){
				// A null devid or appuid throws here and ends the whole run; a user without openid is passed over.
				String devid = m.get("devid").toString();
				String appuid = m.get("appuid").toString();
				String user = "SELECT phonenum,openid FROM appuser WHERE id="+appuid;
				List<Map<String,Object>> userlist = DAOHelper.find(ProjectConstants.MIFI_DBNAME, user);
				// Only the first appuser row is used.
				if(userlist.size()>0&&userlist.get(0).get("openid")!=null){
					String openid = userlist.get(0).get("openid").toString();
					String content = "尊敬的客户，您购买的上网设备"+devid+"套餐已经到期。在微信公众号上给我们留言，可以以1元购买10G套餐，有效期30天。";
					System.out.println(content);
					Message.send_template_message_state(appid,appsec,openid,devid,content);
				}
			}
		}
	}
}
