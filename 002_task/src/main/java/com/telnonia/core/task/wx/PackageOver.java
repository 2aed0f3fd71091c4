/*
 * Sends an expire template message with the fixed package name "流量不足" to app users of the given
 * organisation whose devices have devstat 2, the same rows DeviceNotFlow selects. It walks device0
 * to device31 in mifidevice and resolves each appuid to an openid in appuser. It writes nothing
 * back, so each run sends again.
 */
package com.telnonia.core.task.wx;

import com.nianzai.base.dao.util.DAOHelper;
import com.telnonia.core.task.util.ProjectConstants;

import java.util.List;
import java.util.Map;

public class PackageOver {
	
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
				String devid = m.get("devid").toString();
				String appuid = m.get("appuid").toString();
				String user = "SELECT phonenum,openid FROM appuser WHERE id="+appuid;
				List<Map<String,Object>> userlist = DAOHelper.find(ProjectConstants.MIFI_DBNAME, user);
				// A user whose first appuser row has no openid is skipped.
				if(userlist.size()>0&&userlist.get(0).get("openid")!=null){
					String openid = userlist.get(0).get("openid").toString();
					String content = "尊敬的客户，您购买的上网设备"+devid+"流量不足。";
					System.out.println(content);
					Message.send_template_message_expire(appid,appsec,openid,devid,"流量不足",content);
				}
			}
		}
	}
}
