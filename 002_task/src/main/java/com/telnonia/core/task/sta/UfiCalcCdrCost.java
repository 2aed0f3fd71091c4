/*
 * Charges data-usage records that are still in state 0, reading them 1000 rows at a time from
 * flowcdr tables named by four characters of the current timestamp plus a table number.
 * flowCdrCharge sums each batch into per-SIM-and-area and per-device maps, then hands them to
 * rmtSimCharge, which updates SIM counters, and to deviceCharge, which deducts usage from active
 * user suits and changes device limit status. Charged rows go to state -1 before any charging and
 * to state 1 only after deviceCharge has run its suit batch. Zero-usage rows go straight to state
 * 1. deviceCharge clears the device map it is given.
 */
package com.telnonia.core.task.sta;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.dao.MifiBaseDao;
import com.telnonia.core.task.entity.DevCost;
import com.telnonia.core.task.entity.SimCost;
import com.telnonia.core.task.entity.SimInfo;
import com.telnonia.core.task.entity.SuitInfo;
import com.telnonia.core.task.util.ProjectConstants;
import com.telnonia.core.task.util.ProjectTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UFI话单收费处理
 */
public class UfiCalcCdrCost {
    private static Logger       logger = LoggerFactory.getLogger(UfiCalcCdrCost.class.getName());

    /**
     * 扫描主函数，参数为要扫描的表号
     * 
     * @param args
     */
    public static void main(String[] args) {
        // The table suffix is characters 4 to 7 of longtime() followed by the argument, so
        // argument "3" targets flowcdr plus those four characters plus "3".
        String nowtm = DateTimeUtil.longtime().substring(4, 8);
        for (String c : args) {
            flowCdrCharge(nowtm + c);
        }
    }

    /**
     * 扫描所有话单表
     * 
     */
    public static void scanAllCdr() {
        logger.info("Start UFICalcCdrCost!");

        String nowtm = DateTimeUtil.longtime().substring(4, 8);
        // Covers table numbers 0 to CDR_NUM-1 for the current timestamp prefix.
        for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
            flowCdrCharge(nowtm + i);
        }

        logger.info("FINISHED UFICalcCdrCost!");
    }

    /**
     * 按日期和表号遍历进行收费处理
     * 
     * @param tbnum
     */
    public static void flowCdrCharge(String tbnum) {
        // 初始化变量
        Map<String, DevCost> devcost = new HashMap<String, DevCost>();
        // Both maps are reused for every batch of the loop. devcost is emptied inside deviceCharge
        // and simcost at the end of each pass.
        Map<String, SimCost> simcost = new HashMap<String, SimCost>();

        String cdrTableName = "flowcdr" + tbnum;
        // The loop below re-runs this same query. It ends only because every fetched row leaves
        // state 0, either through the zero-usage update or the -1 update, before the next fetch.
        String cdrsql = "select id,appuid,devid,devgrpid,scid,scgrpid,areaid,flowmd,ctype,datause,devdur,orgid from " + cdrTableName + " where state = 0 limit 1000";
        logger.info("UfiCdr:" + cdrsql);

        List<Map<String, Object>> cdrMapList = DAOHelper.find("uficdr", cdrsql);
        while (cdrMapList != null && cdrMapList.size() > 0) {
            StringBuilder nodatacdr = new StringBuilder();
            StringBuilder cdrids = new StringBuilder();
            StringBuilder alldev = new StringBuilder();
            StringBuilder lcScids = new StringBuilder();

            for (Map<String, Object> cdrmap : cdrMapList) {
                int orgid = Integer.parseInt(cdrmap.get("orgid").toString());
                double datause = Double.parseDouble(String.valueOf(cdrmap.get("datause")));
                String cdrid = String.valueOf(cdrmap.get("id"));
                // Zero-usage rows are only collected for the state 1 update. They skip the id,
                // device and SIM lists and both maps.
                if (0 == datause) {
                    nodatacdr.append("," + cdrid);
                    continue;
                }
                  
                String devid = String.valueOf(cdrmap.get("devid"));
                String scid = String.valueOf(cdrmap.get("scid"));
                // The threshold and all sums use this divided value. For example, a raw datause of
                // 1536000 becomes 1500, which is above 1450. Unless orgid is 372, that row still
                // gets state -1 but enters neither map, so it never reaches the later state 1
                // update and stays at -1.
                datause = datause / 1024;

                cdrids.append("," + cdrid);
                // 处理所有设备id
                String quotedDevid = "'" + escapeSqlLiteral(devid) + "'";
                // Ids are kept quoted and escaped with a leading comma, ready for an IN list. The
                // quotes stop one id from matching inside a longer one during this substring
                // de-duplication.
                if (alldev.indexOf(quotedDevid) < 0) {
                    alldev.append("," + quotedDevid);
                }

                // 如果没超过流量上限，统计使用的sim卡和流量
                if (!(datause > 1450) || orgid == 372) {
                    // 处理所有sim卡iccid
                    String quotedScid = "'" + escapeSqlLiteral(scid) + "'";
                    if (lcScids.indexOf(quotedScid) < 0) {
                        lcScids.append("," + quotedScid);
                    }

                    // 按sim卡和区域累计流量
                    String costkey = scid + "#" + cdrmap.get("areaid");
                    if (simcost.containsKey(costkey)) {
                        SimCost costinfo = simcost.get(costkey);
                        costinfo.setDtuse(costinfo.getDtuse() + datause);
                        simcost.put(costkey, costinfo);
                    }
                    else {
                        SimCost costinfo = new SimCost(scid, datause, "", String.valueOf(cdrmap.get("scgrpid")), Integer.parseInt(String.valueOf(cdrmap.get("flowmd"))));
                        simcost.put(costkey, costinfo);
                    }
                }

                // 处理设备流量收费，大于流量上限的话单不收设备流量
                if (datause > 1450 && orgid != 372) {
                    continue;
                }
                // cdrids is kept as a comma-joined list so deviceCharge can put it straight into
                // an IN clause for the state 1 update.
                if (devcost.containsKey(devid)) {
                    DevCost costinfo = devcost.get(devid);
                    costinfo.setDtuse(costinfo.getDtuse() + datause);
                    costinfo.setCdrids(costinfo.getCdrids() + "," + cdrid);
                    devcost.put(devid, costinfo);
                }
                else {
                    DevCost costinfo = new DevCost(devid, datause, cdrid);
                    devcost.put(devid, costinfo);
                }
            }
            
            // 处理0流量话单
            if (nodatacdr.length() > 1) {
                String sql = "update " + cdrTableName + " set state = 1 where id in (" + nodatacdr.substring(1) + ")";
                DAOHelper.execute("uficdr", sql);
            }

            // If every row in the batch had zero usage, this list is empty and no charging runs.
            if (cdrids.length() > 1) {
                // 更新话单表标志
                String sql = "update " + cdrTableName + " set state = -1 where id in (" + cdrids.substring(1) + ")";
                DAOHelper.execute("uficdr", sql);

                // 扣SIM卡流量
                if (simcost.size() > 0) {
                    // The size check matters because when every charged row was over the
                    // threshold, lcScids is empty and rmtSimCharge's substring(1) would have
                    // nothing to strip. alldev is never empty here, because each charged row adds
                    // its device before the threshold test.
                    rmtSimCharge(simcost, lcScids.toString());
                }

                // 查询订单扣流量
                deviceCharge(alldev.toString(), cdrTableName, devcost);
            }

            // 清空数据
            devcost.clear();
            simcost.clear();
            
            // 重新获取下次话单
            cdrMapList = DAOHelper.find("uficdr", cdrsql);
        }
    }

    private static void rmtSimCharge(Map<String, SimCost> simcost, String scids) {
        Map<String, SimInfo> simMap = new HashMap<String, SimInfo>();

        // The first 8 characters of the timestamp as an int. A value above the stored tddate
        // resets the day counter instead of adding to it. Only tdnet is kept, so a local entry
        // that moves tddate restarts tdnet at 0.
        int tdate = Integer.parseInt(DateTimeUtil.longtime().substring(0, 8));

        for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
            // The batch's SIMs are looked up in every iccid table, and a later table overwrites an
            // earlier hit for the same iccid. SIMs found in none are skipped in the loop below.
            String sql = "select id,iccid,tdnet,tddate,tnet from iccid" + i + " where iccid in (" + scids.substring(1) + ") ";
            List<Map<String, Object>> scMapList = DAOHelper.find("ufiiccid", sql);
            for (Map<String, Object> smap : scMapList) {
                String iccid = String.valueOf(smap.get("iccid"));
                // Only id, iccid, tnet, tdnet and tddate are loaded; the other counters start at
                // 0.
                SimInfo simInfo = new SimInfo(Integer.parseInt(String.valueOf(smap.get("id"))), iccid, 0.0, 0, 0.0, 0, 0.0, Double.parseDouble(String.valueOf(smap.get("tnet"))), 0.0, Double.parseDouble(String.valueOf(smap.get("tdnet"))), Integer.parseInt(String.valueOf(smap.get("tddate"))));
                simMap.put(iccid, simInfo);
            }
        }

        for (Map.Entry<String, SimCost> entry : simcost.entrySet()) {
            // cinfo[0] is the iccid and cinfo[1] the area id taken from the record.
            String[] cinfo = entry.getKey().split("#");
            String simiccid = cinfo[0];
            SimCost costInfo = entry.getValue();
            double simdtuse = costInfo.getDtuse();
            if (simMap.containsKey(simiccid)) {
                SimInfo simInfo = simMap.get(simiccid);
                // calcDate is read per entry. Once one entry of a SIM moves tddate to today, later
                // entries of that SIM add to today's counters.
                int calcDate = simInfo.getTddate();

                if (cinfo[1].equals(ProjectConstants.CHINA_AREA)) {
                    simInfo.setRestnet(simInfo.getRestnet() - simdtuse);
                    // With stored tddate D, a tdate of D+1 replaces tdnet with this entry's use
                    // and moves tddate. A tdate equal to or below D adds the use to tdnet.
                    if (tdate > calcDate) {
                        simInfo.setTddate(tdate);
                        simInfo.setTdnet(simdtuse);
                    }
                    else {
                        simInfo.setTdnet(simInfo.getTdnet() + simdtuse);
                    }
                    simInfo.setTnet(simInfo.getTnet() + simdtuse);
                }
                else {
                    simInfo.setRestloc(simInfo.getRestloc() - simdtuse);
                    if (tdate > calcDate) {
                        simInfo.setTddate(tdate);
                        simInfo.setTdloc(simdtuse);
                        simInfo.setTdnet(0);
                    }
                    else {
                        simInfo.setTdloc(simInfo.getTdloc() + simdtuse);
                    }
                    simInfo.setTloc(simInfo.getTloc() + simdtuse);
                }
            }
        }

        for (Map.Entry<String, SimInfo> entry : simMap.entrySet()) {
            SimInfo simInfo = entry.getValue();
            // The row is found through getTableNameByIccid and the escaped iccid. lastupd gets the
            // full timestamp, while tddate keeps only its first eight characters.
            String sqli = "update " + ProjectTools.getTableNameByIccid(simInfo.getIccid()) + " set tdnet=" + simInfo.getTdnet() + ",tddate=" + simInfo.getTddate() + ",tnet=" + simInfo.getTnet() + ",lastupd=" + DateTimeUtil.longtime() + " where iccid = '" + escapeSqlLiteral(simInfo.getIccid()) + "'";
            DAOHelper.execute("ufiiccid", sqli);
        }

        simMap.clear();
    }

    private static void deviceCharge(String alldev, String cdrTableName, Map<String, DevCost> devcost) {
        // The full timestamp is compared numerically with effect and invalid, so a suit counts as
        // active only strictly between the two.
        String nowtm = DateTimeUtil.longtime();

        List<String> mifilst = new ArrayList<String>();
        List<String> cdrlst = new ArrayList<String>();

        Map<String, Integer> devlmt = new HashMap<String, Integer>();
        Map<String, List<SuitInfo>> fixsuit = new HashMap<String, List<SuitInfo>>();
        Map<String, List<SuitInfo>> lmtsuit = new HashMap<String, List<SuitInfo>>();

        // 查询设备当前限速状态
        for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
            // iflimt is collected from every device table. A device found in several tables keeps
            // the value from the highest-numbered one.
            String limtsql = "select devid,iflimt from device" + i + " where devid in (" + alldev.substring(1) + ")";
            List<Map<String, Object>> limtlst = DAOHelper.find("mifidevice", limtsql);
            for (Map<String, Object> resmap : limtlst) {
                devlmt.put(String.valueOf(resmap.get("devid")),
                           Integer.parseInt(String.valueOf(resmap.get("iflimt"))));
            }
        }

        // 查询有效订单，按定额和限速分组
        String suitsql = "select id,devid,remain,limitval from usersuit where effect<" + nowtm + " and invalid>" + nowtm + " and devid in (" + alldev.substring(1) + ") order by invalid ";
        List<Map<String, Object>> suitlst = MifiBaseDao.getMapList(suitsql);
        for (Map<String, Object> resmap : suitlst) {
            int suitid = Integer.parseInt(String.valueOf(resmap.get("id")));
            String devid = String.valueOf(resmap.get("devid"));
            double remain = Double.parseDouble(String.valueOf(resmap.get("remain")));
            int limtval = Integer.parseInt(String.valueOf(resmap.get("limitval")));

            // A limitval of 0 puts a suit in the fixed-amount group; any other value puts it in
            // the limited group.
            if (0 == limtval) {
                if (fixsuit.containsKey(devid)) {
                    SuitInfo suit = new SuitInfo(suitid, devid, remain, limtval);
                    fixsuit.get(devid).add(suit);
                }
                else {
                    SuitInfo suit = new SuitInfo(suitid, devid, remain, limtval);
                    List<SuitInfo> devsuitlst = new ArrayList<SuitInfo>();
                    devsuitlst.add(suit);
                    fixsuit.put(devid, devsuitlst);
                }
            }
            else {
                if (lmtsuit.containsKey(devid)) {
                    SuitInfo suit = new SuitInfo(suitid, devid, remain, limtval);
                    lmtsuit.get(devid).add(suit);
                }
                else {
                    SuitInfo suit = new SuitInfo(suitid, devid, remain, limtval);
                    List<SuitInfo> devsuitlst = new ArrayList<SuitInfo>();
                    devsuitlst.add(suit);
                    lmtsuit.put(devid, devsuitlst);
                }
            }
        }

        // 逐设备先扣定额订单
        for (Map.Entry<String, DevCost> entry : devcost.entrySet()) {
            String devid = entry.getKey();
            DevCost dcost = entry.getValue();
            double costval = dcost.getDtuse();
            // Placeholder for the first fixed suit. Later, getSuitid() > 0 decides whether overage
            // is booked on a fixed suit when no limited suit exists.
            SuitInfo firstSuit = new SuitInfo();
            if (fixsuit.containsKey(devid)) {
                // scanDevSuit queues absolute remain updates and returns the usage those suits
                // could not cover.
                costval = scanDevSuit(fixsuit, devid, costval, mifilst);
                firstSuit = fixsuit.get(devid).get(0);
            }

            // 如果还有剩余流量继续扣限速订单
            if (costval > 0) {
                if (lmtsuit.containsKey(devid)) {
                    costval = scanDevSuit(lmtsuit, devid, costval, mifilst);
                    // Example: limited suits with remain 2 and no other credit, leftover 5.
                    // scanDevSuit queues remain=0, then this queues remain-3, so the first limited
                    // suit ends at -3.
                    if (costval > 0) {
                        // 订单都耗尽时，把剩余要扣的量记在第一个限速订单上
                        firstSuit = lmtsuit.get(devid).get(0);
                        String sql = "update usersuit set remain = remain-" + costval + " where id = " + firstSuit.getSuitid();
                        mifilst.add(sql);

                        // Only a device with iflimt 0 is switched to iflimt 1 with the first
                        // limited suit's limitval. This device update runs immediately, while the
                        // suit updates wait for the batch.
                        if (devlmt.get(devid).intValue() == 0) {
                          String sqlu = "update " + ProjectTools.getTableNameBySN(devid) + " set iflimt=1, limtval=" + firstSuit.getLimtval() + ", devstat = 1 where devid = '" + escapeSqlLiteral(devid) + "'";
                          DAOHelper.execute("mifidevice", sqlu);
                        }
                    }
                    else {
                        // 撞线限速
                        if (devlmt.get(devid).intValue() == 2) {
                            String sqlu = "update " + ProjectTools.getTableNameBySN(devid) + " set iflimt=3, limtval=0, devstat = 1 where devid = '" + escapeSqlLiteral(devid) + "'";
                            DAOHelper.execute("mifidevice", sqlu);
                        }
                    }
                }
                else {
                    // 没有订单可扣费
                    // 如果有定额，把超出的量记在定额订单上
                    if (firstSuit.getSuitid() > 0) {
                        // This relative update lands after any update scanDevSuit queued for the
                        // fixed suit earlier in the batch. E.g. fixed remain 5, use 8, no limited
                        // suits: first 0, then -3; a fixed suit already at -2 with use 3 goes to -5.
                        String sqlu = "update usersuit set remain = remain-" + costval + " where id = " + firstSuit.getSuitid();
                        mifilst.add(sqlu);
                    }

                    // 正常超流量
                    String sqlu = "update " + ProjectTools.getTableNameBySN(devid) + " set devstat = 2 where devid = '" + escapeSqlLiteral(devid) + "'";
                    DAOHelper.execute("mifidevice", sqlu);

                    // 检测kas的卡类型
                    Map<String, String> simtypemap = getSimType(devid);
                    // simtype is only present when every lookup in getSimType found a row, so
                    // iccid, kasid and access_number are also set here.
                    if (simtypemap.get("simtype") != null) {
                    	String simtype = simtypemap.get("simtype");
                    	String iccid = simtypemap.get("iccid");
                    	String kasid = simtypemap.get("kasid");
                    	String accessNumber = simtypemap.get("access_number");
                    	
                    	// 卡类型为1时生成sim卡任务
                        if (simtype.equals("1")) {
                        	logger.info("simtype devid="+devid);
                        	// kasid is inserted unquoted as a number; the string values are
                        	// escaped inside quotes.
                        	String simtasksql = "insert into simtask(iccid,optask,crttm,kasid,devid,accessNumber) values ('"+escapeSqlLiteral(iccid)+"',1,"+DateTimeUtil.longtime()+","+kasid+",'"+escapeSqlLiteral(devid)+"','"+escapeSqlLiteral(accessNumber)+"')";
                        	logger.info(simtasksql);
                        	DAOHelper.execute("mifi", simtasksql);
                        }
                    	
                    }
                    
                }
            }
            else {
                // 撞线限速
                if (devlmt.get(devid).intValue() == 2) {
                    // Fixed suits covered everything, and the same iflimt 2 to 3 change applies.
                    String sqlu = "update " + ProjectTools.getTableNameBySN(devid) + " set iflimt=3, limtval=0, devstat = 1 where devid = '" + escapeSqlLiteral(devid) + "'";
                    DAOHelper.execute("mifidevice", sqlu);
                }
            }

            // 话单状态置为1
            String sqlu = "update " + cdrTableName + " set state = 1 where id in (" + dcost.getCdrids() + ")";
            cdrlst.add(sqlu);
        }

        // 执行订单批处理
        MifiBaseDao.execBatch(mifilst);
        // 执行话单批处理
        if (cdrTableName.contains("flowcdr")) {
            // flowcdr tables go through the uficdr connection; any other name goes through
            // MifiBaseDao.
            DAOHelper.executeBatch("uficdr", cdrlst);
        }
        else {
            MifiBaseDao.execBatch(cdrlst);
        }

        devlmt.clear();
        // This also empties the caller's devcost map.
        devcost.clear();
        fixsuit.clear();
        lmtsuit.clear();
        mifilst.clear();
        cdrlst.clear();
    }

    /**
     * Walks a device's suits in list order, taking usage from each suit with positive remain, and
     * returns the part still unpaid. Example: remains 3 and 10 with cost 5 queue remain=0, then
     * remain=8, and return 0.
     */
    private static double scanDevSuit(Map<String, List<SuitInfo>> suitlst, String devid, double costval, List<String> mifilst) {
        List<SuitInfo> dsuitlst = suitlst.get(devid);
        for (SuitInfo dsuit : dsuitlst) {
            // Suits at or below zero, including those pushed negative by overage, are skipped.
            if (!(dsuit.getRemain() > 0)) {
                continue;
            }

            double srem = dsuit.getRemain() - costval;
            if (!(srem < 0)) {
                // 订单流量足够
                String sqlu = "update usersuit set remain = " + srem + " where id = " + dsuit.getSuitid();
                mifilst.add(sqlu);
                costval = 0;
                break;
            }
            else {
                // 订单流量不够
                costval = -srem;
                String sqlu = "update usersuit set remain = 0 where id = " + dsuit.getSuitid();
                mifilst.add(sqlu);
            }
        }

        return costval;
    }

    private static String escapeSqlLiteral(String value) {
        // A null result still gets concatenated into the quotes by the callers, giving the text
        // 'null'.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, then single quotes, so the value can sit inside a
        // single-quoted SQL literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    
    /**
    *
    * 获取行业kas的相关信息
    * @param devid
    * @return 
    */
    public static Map<String, String> getSimType(String devid) {
    	// The map always holds devid. The other keys are added only as each lookup in the chain
    	// finds a row.
    	Map<String,String> mp = new HashMap<String,String>();
    	
    	mp.put("devid", devid);
        // Only the first row with reptm=0 supplies mode, which is then used unquoted to pick the
        // card from smd.
        String sql = "select mode from "+ProjectTools.getTableNameBySN(devid)+" where reptm=0 and devid = '"+escapeSqlLiteral(devid)+"'";
        List<Map<String, Object>> dl = DAOHelper.find("mifidevice", sql);
        if (dl!=null && dl.size()>0) {
        	String mode = dl.get(0).get("mode").toString();
        	mp.put("mode", mode);
        	
        	// 查询卡
            String icsql = "SELECT iccid FROM smd WHERE sn='"+escapeSqlLiteral(devid)+"' AND rmode="+mode;
            List<Map<String, Object>> sl = DAOHelper.find("mifi", icsql);
            if (sl!=null && sl.size()>0) {
            	String iccid = sl.get(0).get("iccid").toString();
            	mp.put("iccid", iccid);
            	
            	// 查kasid
            	String ksql = "SELECT kasid,access_number FROM iccidtemp WHERE iccid='"+escapeSqlLiteral(iccid)+"'";
            	List<Map<String, Object>> kl = DAOHelper.find("ufiiccid", ksql);
            	if (kl!=null && kl.size()>0) {
            		String kasid = kl.get(0).get("kasid").toString();
            		String access_number = kl.get(0).get("access_number").toString();
            		mp.put("kasid", kasid);
            		mp.put("access_number",access_number);
            		
            		// 查simtype
            		String ks = "SELECT simtype FROM kas WHERE id="+kasid;
            		List<Map<String, Object>> kkl = DAOHelper.find("mifi", ks);
            		if (kkl!=null && kkl.size()>0 ) {
            			String simtype = kkl.get(0).get("simtype").toString();
            			mp.put("simtype", simtype);
            		}
            		
            	}
            }
        }
        
        return mp;
    }
}
