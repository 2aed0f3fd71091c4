/*
 * Sends package-expiry and package-used-up notices for one organisation. send reads started,
 * unfinished, unflagged usersuit rows from the mifi database and sorts them by packid into two
 * fixed groups with different tests. For each row that qualifies, it resolves the device's app
 * user through the device table chosen by ProjectTools.getTableNameBySN, then the user's openid.
 * It sends a Message.send_template_message_expire notice and sets the row's flag to 1, which keeps
 * the row out of later runs because the query takes only flag=0. getPackName supplies the package
 * names shown.
 */
package com.telnonia.core.task.wx;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.util.ProjectConstants;
import com.telnonia.core.task.util.ProjectTools;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PackageExpire {
	
	private static final Log logger = LogFactory.getLog(PackageExpire.class);
	
	public static void main(String[] args){
		send(3,"YOUR_APP_ID","YOUR_APP_SECRET");
	}

	/**
	 * longtime is the current time from DateTimeUtil.longtime(); intime is the date two days ahead
	 * as yyyyMMdd with "000000" appended, the start of that day.
	 */
	public static void send(int orgid,String appid,String appsec) {
		long longtime = Long.parseLong(DateTimeUtil.longtime());
		long intime = Long.parseLong(DateTimeUtil.addDay(new Date(), 2, "yyyyMMdd")+"000000");
		// effect and invalid are compared to longtime as plain numbers, so they must use the same
		// digit layout.
		String sql = "SELECT id,devid,orgid,effect,invalid,remain,packid FROM usersuit WHERE orgid ="+orgid+"  AND effect<"+longtime+" and invalid>"+longtime+" AND packid>1 and flag=0 ORDER BY invalid DESC";
		System.out.println(sql);
		List<Map<String,Object>> list = DAOHelper.find(ProjectConstants.MIFI_DBNAME, sql);
		if(list==null)
			return;
		for(Map<String,Object> m:list){
			String id = m.get("id").toString();
			String devid = m.get("devid").toString();
			// remain must be a Double and is rounded half-to-even, so 999.5 becomes 1000 and fails
			// the remain<1000 test below; invalid must be a Long and packid an Integer, or the
			// cast throws.
			int remain = (int)Math.rint((Double)m.get("remain"));
			long invalid = (Long)m.get("invalid");
			String effect = m.get("effect").toString();
			int packid = (Integer)m.get("packid");
			switch(packid){
			case 2:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 29:
			case 30:
			case 31:
			case 32:
			case 47:
			case 73:
			case 74:
			case 75:
			case 76:{
				// Packages ending at or after intime are left for a later run.
				if(invalid>=intime)
					continue;
				// Any other packid>1 row of the same device still valid after intime, whatever its
				// org or flag, counts as a renewal and suppresses the notice.
				String u = "SELECT devid FROM usersuit WHERE packid>1 and invalid>"+intime+" and devid='"+devid+"'";
				System.out.println(u);
				List<Map<String,Object>> ulist = DAOHelper.find(ProjectConstants.MIFI_DBNAME, u);
				if(ulist.size()!=0)
					continue;
				// The appuid comes from the device table that getTableNameBySN derives from devid,
				// which must be numeric.
				String uidsql = "select appuid from "+ProjectTools.getTableNameBySN(devid)+" where devid='"+devid+"'";
				List<Map<String,Object>> uidlist = DAOHelper.find("mifidevice", uidsql);
				if(uidlist.size()<=0)
					continue;
				String appuid = uidlist.get(0).get("appuid").toString();
				String user = "SELECT phonenum,openid FROM appuser WHERE id="+appuid;
				List<Map<String,Object>> userlist = DAOHelper.find(ProjectConstants.MIFI_DBNAME, user);
				if(userlist.size()>0&&userlist.get(0).get("openid")!=null){
					logger.info("套餐到期：devid="+devid+",remain="+remain+",effect="+effect+",invalid="+invalid+",packid="+packid+",orgid="+orgid);
					String openid = userlist.get(0).get("openid").toString();
					// The text uses the package name for org 3, while the template argument uses
					// the caller's orgid.
					String content = "尊敬的客户，您购买的上网设备"+devid+","+getPackName(packid,3)+"流量套餐即将到期.";
					logger.info(content);
					Message.send_template_message_expire(appid,appsec,openid,devid,getPackName(packid,orgid),content);
					// The flag is set only after the send; a row whose user has no openid stays at
					// flag 0 and is retried next run.
					String up = "update usersuit set flag=1 where id="+id;
					DAOHelper.execute(ProjectConstants.MIFI_DBNAME, up);
				}
				break;
			}
			case 4:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 36:
			case 87:
			case 88:
			case 89:
			case 90:
			case 147:
			case 148:
			case 153:
			case 156:
			case 195:
			case 197:
			case 213:
			case 214:
			case 215:
			case 216:
			case 217:
			case 218:
			case 219:
			case 220:
			case 221:
			case 225:
			case 226:
			case 227:
			case 228:
			case 229:
			case 249:
			case 250:
			case 251:
				//remain<1G,消息：套餐已经使用完。
				if(remain<1000){
					logger.info("套餐用完：devid="+devid+",remain="+remain+",effect="+effect+",invalid="+invalid+",packid="+packid+",orgid="+orgid);
					String uidsql = "select appuid from "+ProjectTools.getTableNameBySN(devid)+" where devid='"+devid+"'";
					List<Map<String,Object>> uidlist = DAOHelper.find("mifidevice", uidsql);
					if(uidlist.size()>0){
						String appuid = uidlist.get(0).get("appuid").toString();
						String user = "SELECT phonenum,openid FROM appuser WHERE id="+appuid;
						List<Map<String,Object>> userlist = DAOHelper.find(ProjectConstants.MIFI_DBNAME, user);
						if(userlist.size()>0&&userlist.get(0).get("openid")!=null){
							String openid = userlist.get(0).get("openid").toString();
							String content = "尊敬的客户，您购买的上网设备"+devid+","+getPackName(packid,3)+"流量套餐已经使用完.";
							logger.info(content);
							Message.send_template_message_expire(appid, appsec, openid, devid, getPackName(packid,orgid), content);
							String up = "update usersuit set flag=1 where id="+id;
							DAOHelper.execute(ProjectConstants.MIFI_DBNAME, up);
						}
					}
				}
				//invalid<2天，消息：套餐即将到期。A row told above that it is used up is not told again.
				else if(invalid<longtime+2000000&&invalid<intime){
					logger.info("套餐到期：devid="+devid+",remain="+remain+",effect="+effect+",invalid="+invalid+",packid="+packid+",orgid="+orgid);
					String uidsql = "select appuid from "+ProjectTools.getTableNameBySN(devid)+" where devid='"+devid+"'";
					List<Map<String,Object>> uidlist = DAOHelper.find("mifidevice", uidsql);
					if(uidlist.size()>0){
						String appuid = uidlist.get(0).get("appuid").toString();
						String user = "SELECT phonenum,openid FROM appuser WHERE id="+appuid;
						List<Map<String,Object>> userlist = DAOHelper.find(ProjectConstants.MIFI_DBNAME, user);
						if(userlist.size()>0&&userlist.get(0).get("openid")!=null){
							String openid = userlist.get(0).get("openid").toString();
							String content = "尊敬的客户，您购买的上网设备"+devid+","+getPackName(packid,3)+"流量套餐即将到期.";
							logger.info(content);
							Message.send_template_message_expire(appid, appsec, openid, devid, getPackName(packid,orgid), content);
							String up = "update usersuit set flag=1 where id="+id;
							DAOHelper.execute(ProjectConstants.MIFI_DBNAME, up);
						}
					}
				}
				break;
			// Any packid outside the two groups is skipped, and its row stays at flag 0.
			default:
			}
		}
	}
	
	/**
	 * Returns the first pkname listed for that package and organisation, or "" when none is found.
	 */
	public static String getPackName(int packid,int orgid){
		String sql = "SELECT pkname FROM packageview WHERE pkid="+packid+" and orgid="+orgid;
		String packname = "";
		List<Map<String,Object>> list = DAOHelper.find(ProjectConstants.MIFI_DBNAME, sql);
		if(list.size()>0)
			packname = list.get(0).get("pkname").toString();
		return packname;
	}
}
