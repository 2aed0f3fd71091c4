/*
 * Sets usersuit.limitval for active suits of the listed packages, based on consumption computed as
 * 40000 minus the rounded remain. main first runs pack, which takes the device group from a join
 * with device on the mifi source. It then runs pack32, which reads the group from the device's
 * numbered table on mifidevice and adds separate thresholds for group 28. Both write limitval by
 * suit id, so where both touch a row, pack32's value is left. ufipack applies a two-level rule to
 * suits whose devid starts with 86.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.util.ProjectTools;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调整特殊套餐使用流量
 * 
 */
public class LimitPackage {
	
	private static Logger logger = LoggerFactory.getLogger(LimitPackage.class.getName());

	public static void main(String[] args) {
		pack();
		pack32();
	}
	
	public static void pack(){
		int original=40000;
		// A suit counts as active when effect is below DateTimeUtil.longtime() and invalid is
		// above it; longtime is called once for each bound.
		String sql="SELECT usersuit.devid,usersuit.id,"+
				"usersuit.remain,device.devgrpid FROM usersuit,device WHERE device.devid=usersuit.devid AND usersuit.packid in(2,9,10,11,12,13,26,27,29,30,31,32,42,43,44,45,47,112,113,114,115,116,117,"+
				"39,56,99,100,101,102,103,104,105,106,107,108,109,110,122,123,124,125,126,127,128,129,130,21,71,8) and usersuit.effect<"+DateTimeUtil.longtime()+" "
						+"and usersuit.invalid>"+DateTimeUtil.longtime();
				
		System.out.println(sql);
		List<Map<String, Object>> list=DAOHelper.find("mifi",sql);
		if(list!=null){
			for(Map<String, Object> map:list){
				String devid=map.get("devid").toString();
				if(devid.equals("12012030187297")){
					System.out.print(devid);
				}
				// remain must be a Double; Math.rint rounds half to even before the int cast, e.g.
				// remain 39999.5 gives 40000 and consume 0.
				int remain=(int) Math.rint((double) map.get("remain"));
				int consume=original-remain;
				// devgrpid must be an Integer for the cast; group 1 suits keep their current
				// limitval.
				int devgrpid=(int) map.get("devgrpid");
				if(devgrpid==1){
					continue;
				}
				// Checked from the top: consume above 240000 gets 320, above 200000 gets 640,
				// anything else gets 1875. E.g. remain -170000 gives consume 210000 and limitval
				// 640.
				if(consume>240000){
					String up="update usersuit set limitval=320 where id="+map.get("id").toString();
					logger.info(devid+consume+":"+up);
					DAOHelper.execute("mifi",up);
				}else if(consume>200000){
					String up="update usersuit set limitval=640 where id="+map.get("id").toString();
					logger.info(devid+consume+":"+up);
					DAOHelper.execute("mifi",up);
				}else{
					String up="update usersuit set limitval=1875 where id="+map.get("id").toString();
					logger.info(devid+consume+":"+up);
					DAOHelper.execute("mifi",up);
				}
			}
		}
	}
	
	public static void ufipack(){
		int original=40000;
		String sql="SELECT usersuit.devid,usersuit.id,usersuit.remain FROM usersuit "+
				"WHERE (devid like '86%') and usersuit.packid in(2,9,10,11,12,13,"+
				"29,30,31,32,42,43,44,45,47) and usersuit.effect<"+DateTimeUtil.longtime()+" "
				+"and usersuit.invalid>"+DateTimeUtil.longtime();
		System.out.println(sql);
		List<Map<String, Object>> list=DAOHelper.find("mifi",sql);
		if(list!=null){
			for(Map<String, Object> map:list){
				String devid=map.get("devid").toString();
				int remain=(int) Math.rint((double) map.get("remain"));
				int consume=original-remain;
				// Has no group check and only one threshold: consume above 160000 gets 640,
				// otherwise 1875.
				if(consume>160000){
					String up="update usersuit set limitval=640 where id="+map.get("id").toString();
					logger.info(devid+consume+":"+up);
					DAOHelper.execute("mifi",up);
				}else{
					String up="update usersuit set limitval=1875 where id="+map.get("id").toString();
					logger.info(devid+consume+":"+up);
					DAOHelper.execute("mifi",up);
				}
			}
		}
	}
	
	public static void pack32(){
		int original=40000;
		String sql="SELECT usersuit.devid,usersuit.id,"+
				"usersuit.remain FROM usersuit "
						+"WHERE usersuit.packid in(2,9,10,11,12,13,26,27,29,30,31,32,42,43,44,45,47,112,113,114,115,116,117,"
						+"39,56,99,100,101,102,103,104,105,106,107,108,109,110,122,123,124,125,126,127,128,129,130,21,71,8) and usersuit.effect<"+DateTimeUtil.longtime()+" "
						+"and usersuit.invalid>"+DateTimeUtil.longtime();
		System.out.println(sql);
		List<Map<String, Object>> list=DAOHelper.find("mifi",sql);
		if(list!=null){
			for(Map<String, Object> map:list){
				String devid=map.get("devid").toString();
				int remain=(int) Math.rint((double) map.get("remain"));
				int consume=original-remain;
				// The group comes from the device's numbered table; suits whose device has no row
				// there are left unchanged.
				String grpidsql="select devgrpid from "+ProjectTools.getTableNameBySN(devid)+" where devid='"+devid+"'";
				List<Object> listgrpid = DAOHelper.findOneFiled("mifidevice",grpidsql);			
				if(listgrpid!=null&&listgrpid.size()>0){
					int devgrpid=(int) listgrpid.get(0);
					// Group 28 has a single threshold of 300000, giving 1875 above it and 5120
					// otherwise. Group 1 is skipped, and other groups follow pack's three tiers.
					if(devgrpid==28){
						if(consume>300000){
							String up="update usersuit set limitval=1875 where id="+map.get("id").toString();
							logger.info("MiFi联通"+devid+":"+up);
							DAOHelper.execute("mifi",up);
						}else{
							String up="update usersuit set limitval=5120 where id="+map.get("id").toString();
							logger.info("MiFi联通"+devid+":"+up);
							DAOHelper.execute("mifi",up);
						}
					}else if(devgrpid==1){
						continue;
					}else if(consume>240000){
						String up="update usersuit set limitval=320 where id="+map.get("id").toString();
						logger.info("MiFi:"+devid+consume+":"+up);
						DAOHelper.execute("mifi",up);
					}else if(consume>200000){
						String up="update usersuit set limitval=640 where id="+map.get("id").toString();
						logger.info("MiFi:"+devid+consume+":"+up);
						DAOHelper.execute("mifi",up);
					}else{
						String up="update usersuit set limitval=1875 where id="+map.get("id").toString();
						logger.info("MiFi:"+devid+consume+":"+up);
						DAOHelper.execute("mifi",up);
					}
				}
			}
		}
	}
}
