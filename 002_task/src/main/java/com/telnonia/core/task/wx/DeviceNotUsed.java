/*
 * Sends an offer message through the state template to app users whose devices in the given
 * organisation have devstat 1 and a reptm below a fixed cutoff. It scans device0 to device31 in
 * mifidevice, looks up each linked user's openid in appuser and skips users without one. No flag
 * is set, so every run repeats the messages.
 */
package com.telnonia.core.task.wx;

import com.nianzai.base.dao.util.DAOHelper;
import com.telnonia.core.task.util.ProjectConstants;

import java.util.List;
import java.util.Map;

public class DeviceNotUsed {
	
	public static void main(String[] args){
		sms(3,"YOUR_APP_ID","YOUR_APP_SECRET");
	}

	public static void sms(int orgid,String appid,String appsec) {
		for(int i=0;i<ProjectConstants.CDR_NUM;i++){
			String sql = "SELECT devid,appuid FROM device"+i+" WHERE reptm<20220401000000 and devstat=1 AND orgid="+orgid+" AND appuid>0";
			System.out.println(sql);
			List<Map<String,Object>> list = DAOHelper.find("mifidevice", sql);
			if(list.size()==0)
				continue;
			for(Map<String,Object> m:list){
				String devid = m.get("devid").toString();
				String appuid = m.get("appuid").toString();
				String user = "SELECT phonenum,openid FROM appuser WHERE id="+appuid;
				List<Map<String,Object>> userlist = DAOHelper.find(ProjectConstants.MIFI_DBNAME, user);
				if(userlist.size()>0&&userlist.get(0).get("openid")!=null){
					String openid = userlist.get(0).get("openid").toString();
					// The two literals join into one price with no gap.
					String content = "尊敬的客户，您购买的上网设备"+devid+"现在可以以3"
							+"99元的超低价购买每月1500G的包年套餐，有效期到7月25日。请在微信公众号联系客服购买。";
					System.out.println(content);
					Message.send_template_message_state(appid,appsec,openid,devid,content);
				}
			}

		}
	}
}
