/*
 * Turns monthly flow totals reported through TelecomCMP into per-day CDR rows. For each kasid in
 * TelecomCMP.simact, flow loads that kasid's access numbers from iccidtemp and queries
 * batchQryFlowByMonth in pages of 100. For each returned number it finds the device via smd and
 * inserts or updates the iccid shard row. It then writes the growth since the flowAmount stored in
 * iccidtemp into a flowcdr table and stores the new amount. That stored amount links one run to
 * the next.
 */
package com.telnonia.core.task.cmp;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.util.ProjectConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

//流量同步
public class ISPQryFlow {

	public static void main(String[] args) {
		// Each kasid is also passed as the index argument of the TelecomCMP call.
		for (int kasid : TelecomCMP.simact) {
			flow(kasid,kasid);
		}
	}
	
	public static void flow(int kasid,int index){
		// Maps access number to ICCID so that results keyed by access number can be traced back.
		// If an access number appears twice, the ICCID read last wins.
		Map<String, String> iccidByAccessNumber=new TreeMap<String, String>();
		String monthDate=DateTimeUtil.longtime().substring(0,6);
		List<String> lst=new ArrayList<String>();
		String sql="select * from iccidtemp where access_number is not null and kasid="+kasid;
		List<Map<String,Object>> simlist=DAOHelper.find("ufiiccid", sql);
		if(simlist!=null&&simlist.size()>0){
			for(Map<String,Object> m:simlist){
				String access_num=m.get("access_number").toString();
				String iccid=m.get("iccid").toString();
				lst.add(access_num);
				iccidByAccessNumber.put(access_num, iccid);
			}
		}
		
		if(lst.size()>0){
			
			int pageSize=100;
			
			int curPage=0;
			// The loop continues while unread entries remain. For example, 250 numbers give pages
			// 0, 1 and 2 holding 100, 100 and 50.
			while(lst.size()>pageSize*curPage){
				List<String> ans=getaccess_number100(pageSize,curPage,lst);
				
				List<Map<String,String>> resu=TelecomCMP.batchQryFlowByMonth(index,ans, monthDate);
				for (Map<String, String> m : resu) {
					String accessNumber=m.get("accessNumber");
					double flowAmount=0d;
					// A reply with no flowAmount counts as 0.
					if(m.get("flowAmount")!=null)
						flowAmount=Double.parseDouble(m.get("flowAmount"));
					System.out.println(accessNumber+"="+flowAmount);
					//接入号对应的ICCID
					String repiccid=iccidByAccessNumber.get(accessNumber);
					//通过ICCID查找设备ID
					String smd="select * from smd where iccid='"+repiccid+"'";
					System.out.println(smd);
					List<Map<String,Object>> smdlist=DAOHelper.find("mifi", smd);
					// A result whose ICCID has no smd row is skipped entirely, so its stored
					// flowAmount in iccidtemp stays unchanged.
					if(smdlist!=null&&smdlist.size()!=0){
						String devid=smdlist.get(0).get("sn").toString();
						String sqld="select orgid,devgrpid,appuid,lastcntm,lastdata,reptm,iflimt,limtval,devstat  from "+ getTableNameBySN(devid) +" where devid = '"+ devid+"'";
						List<Map<String, Object>> devlst=DAOHelper.find("mifidevice", sqld);
						// A device missing from its shard table is also skipped before iccidtemp
						// is updated.
						if(devlst.size()==0){
							continue;
						}
						Map<String, Object> devinfo=devlst.get(0);
						
						int orgid=Integer.parseInt(String.valueOf(devinfo.get("orgid")));
						// did is the last eight characters of devid parsed as a long. devid
						// therefore needs at least eight characters with a numeric tail. did picks
						// the flowcdr shard below.
						long did=Long.parseLong(devid.substring(devid.length()-8, devid.length()));

						int devgrpid=Integer.parseInt(String.valueOf(devinfo.get("devgrpid")));
						
						//iccid关联设备同步
						String sqlic="SELECT * FROM "+getTableNameByIccid(repiccid)+" WHERE iccid='"+ repiccid +"'";
						System.out.println(sqlic);
						List<Map<String,Object>> iclist=DAOHelper.find("ufiiccid", sqlic);
						if(iclist.size()==0){
							String insertSql="INSERT INTO "+getTableNameByIccid(repiccid)+"(iccid, orgid,devid,kasid) VALUES (" +
									"'"+repiccid+"'," +
									""+orgid+"," +
									"'"+devid+"'," +
									""+kasid+"" +
									");";
							DAOHelper.execute("ufiiccid", insertSql);
						}else{
							String updateSql="update "+getTableNameByIccid(repiccid)+" set orgid="+orgid+",devid='"+devid+"',kasid="+kasid+" where iccid='"+repiccid+"'";
							DAOHelper.execute("ufiiccid", updateSql);
						}
						
						//本次用量=当前用量-上次用量
						double lastdata=0d;
						// Reads the cumulative amount stored by the previous run. A missing row or
						// null value counts as 0.
						String last="select flowAmount from iccidtemp where access_number='"+accessNumber+"'";
						List<Map<String,Object>> lastlist=DAOHelper.find("ufiiccid", last);
						if(lastlist!=null&&lastlist.size()>0&&lastlist.get(0).get("flowAmount")!=null){
							lastdata=Double.parseDouble(String.valueOf(lastlist.get(0).get("flowAmount")));
						}
						
						String nowtm=DateTimeUtil.longtime();
						// Characters 4 to 7 of longtime() plus tablenum name the target table,
						// which must already exist. For example, with CDR_NUM 10, did 12345678
						// gives tablenum 8.
						String td=nowtm.substring(4, 8);
						
						long tablenum=did%ProjectConstants.CDR_NUM;
						
						// If the stored amount is 300 and the reply is 450, the growth is 150. If
						// the reply is 120, below the stored 300, the whole 120 is used. The
						// result is then multiplied by 1024, so 150 becomes 153600.
						double flowcost=flowAmount-lastdata<0?flowAmount:flowAmount-lastdata;
						flowcost=flowcost*1024;
						
						// When the growth is zero no CDR is written, but flowAmount is still
						// stored below.
						if(flowcost>0d){
							// The ICCID goes into scid. The other columns without a source value
							// get fixed constants, and reptm takes the full longtime() string.
							String cdrSql="insert into flowcdr"+td+tablenum+" (orgid, " +
									"sessid, " +
									"appuid, " +
									"devid, " +
									"devgrpid, " +
									"scid, " +
									"scgrpid, " +
									"spname, " +
									"custnum, " +
									"areaid, " +
									"flowmd, " +
									"ctype, " +
									"pubip, " +
									"lastdata, " +
									"datause, " +
									"devdur, " +
									"reptm, " +
									"imsi) values" +
									" " +
									"(" +
									orgid+
									"," +
									0+
									"," +
									0+
									",'" +
									devid+
									"'," +
									devgrpid+
									",'" +
									repiccid+
									"'," +
									0+
									",'"+
									""+
									"','"+
									""+
									"'," +
									100000+
									"," +
									0+
									"," +
									0+
									",'db:"+
									0+
									"',"+
									lastdata+
									","+
									flowcost+
									","+
									0+
									","+
									nowtm+
									",'"+
									0+
									"')";
							System.out.println(cdrSql);
							DAOHelper.execute("uficdr", cdrSql);
						}
						// Storing the new cumulative amount means the next run records only the
						// difference from this value.
						String up="update iccidtemp set flowAmount="+flowAmount+" where access_number='"+accessNumber+"'";
						DAOHelper.execute("ufiiccid", up);
					}
				}
				curPage++;
				try {
					// Waits one minute after each page, including the last.
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the elements from pageSize*curPage up to, but not including, the smaller of
	 * begin+pageSize and the list size. If begin is at or past the end, the result is empty.
	 */
	public static List<String> getaccess_number100(int pageSize,int curPage,List<String> accessNumbers ){
		List<String> page=new ArrayList<String>();
		int begin=pageSize*curPage;
		int end= Math.min(begin+pageSize, accessNumbers.size());
		for(int i=begin;i<end;i++){
			page.add(accessNumbers.get(i));
		}
		return page;
	}
	
	/**
	 * 根据设备的SN取得设备表名
	 * 
	 * @param sn
	 * @return
	 */
	public static String getTableNameBySN(String sn) {
		// sn must be all digits within long range, or parseLong throws. For example, 1007 with
		// CDR_NUM 10 gives device7.
		long did = Long.parseLong(sn);
		int k = (int) (did % ProjectConstants.CDR_NUM);
		return "device" + k;
	}
	
	/**
	 * 根据iccid取得表名
	 * 
	 * @param iccid
	 * @return
	 */
	public static String getTableNameByIccid(String iccid) {
		// Characters 16 to 18 of the iccid pick the shard. The substring call is outside the try,
		// so iccid needs at least 19 characters. A non-numeric slice falls back to iccid0, and 123
		// with CDR_NUM 10 gives iccid3.
		String ic=iccid.substring(16,19);
		int k = 0;
		try {
			long did = Long.parseLong(ic);
			k = (int) (did % ProjectConstants.CDR_NUM);
		} catch (Exception e) {
			k = 0;
		}
		
		return "iccid" + k;
	}
	
}
