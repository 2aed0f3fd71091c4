/*
 * Counts, per organization, the devices whose last connect time is at or after midnight of the day
 * before the run. It reads the sharded tables device0 to device(CDR_NUM-1) and the unsuffixed
 * device table, sums the counts per orgid and writes one devactive row per organization in a
 * single INSERT. main logs the start time and runs only devActive; scanAllCdr separately charges
 * the previous day's flow CDR tables through CalcCdrCost.
 */
package com.telnonia.core.task.sta;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.nianzai.util.Tools;
import com.telnonia.core.task.dao.MifiBaseDao;
import com.telnonia.core.task.util.ProjectConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 设备活跃数监测类;
 * 统计昨日起在线设备数目，按组织写入devactive表；
 * 
 */
public class DevActiveCount {
	private static final Log logger = LogFactory.getLog(DevActiveCount.class);
	
	public static void main(String[] args) {
		String currentDate = DateTimeUtil.now();
		logger.info("监测设备活跃情况及昨日未结CDR计费："+ currentDate);
		
		//统计在线设备数目
		devActive();
	}
	
	/** 统计设备活跃量：昨日零点以来有连接的设备数 */
	public static void devActive() {
		// Accumulates counts per orgid over every table read, so an organization found in several
		// shards and in the plain table gets the sum of all its counts.
		Map<Integer, Integer> devcountmap = new HashMap<Integer, Integer>();
		String onSql = "INSERT INTO devactive (orgid,actnum,calcday,crttm) VALUES ";
		String longTime = DateTimeUtil.longtime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");			//设置日期格式
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
		Date time = DateTimeUtil.addDay(new Date(), -1);
		String timeStart = sdf.format(time)+" 00:00:00";
		String calcDay = sdf2.format(time);
		// begin is the epoch milliseconds of yesterday 00:00:00 in the default time zone, and
		// every query compares lastcntm with that number directly.
		long begin = dateToStamp(timeStart);
		
		for(int p = 0; p < ProjectConstants.CDR_NUM; p++){
			String onlSql = "SELECT COUNT(1) AS num,orgid FROM device" + p + " WHERE lastcntm >=" + begin + " GROUP BY orgid";
			logger.info(onlSql);
			List<Map<String, Object>> devList = DAOHelper.find("mifidevice",onlSql);
			if(devList == null || devList.size() <=0) 
				continue;
			for(int i=0;i<devList.size();i++){
				Map<String,Object> devMap = devList.get(i);
				// Values arrive as Objects; String.valueOf then parseInt accepts any numeric
				// column type, but a null orgid becomes the text null and throws
				// NumberFormatException.
				int orgid = Integer.parseInt(String.valueOf(devMap.get("orgid")));
				int num = Integer.parseInt(String.valueOf(devMap.get("num")));
				if (devcountmap.containsKey(orgid)) {
					devcountmap.put(orgid, num + devcountmap.get(orgid));
				} else {
					devcountmap.put(orgid, num);
				}
			}
		}
		
		String onlSql = "SELECT COUNT(1) AS num,orgid FROM device WHERE lastcntm >=" + begin + " GROUP BY orgid";
		logger.info(onlSql);
		List<Map<String, Object>> devList = MifiBaseDao.getMapList(onlSql);
		if(devList != null && devList.size() >0){
			for(int i=0;i<devList.size();i++){
				Map<String,Object> devMap = devList.get(i);
				int orgid = Integer.parseInt(String.valueOf(devMap.get("orgid")));
				int num = Integer.parseInt(String.valueOf(devMap.get("num")));
				if (devcountmap.containsKey(orgid)) {
					num += devcountmap.get(orgid);
					devcountmap.put(orgid, num);
				} else {
					devcountmap.put(orgid, num);
				}
			}
		}
		// 无活跃设备时不写入
		if (devcountmap.isEmpty()) {
			return;
		}
		for (Map.Entry<Integer, Integer> dev : devcountmap.entrySet()) {
			int orgid = dev.getKey();
			int num   = dev.getValue();
			onSql += "(" + orgid + "," + num + ",'" + calcDay + "','" + longTime + "'),";
		}
		// Drops the comma after the last tuple; the isEmpty return guarantees at least one tuple,
		// e.g. org 5 with 3 devices and org 7 with 1 give VALUES (5,3,...),(7,1,...).
		onSql = onSql.substring(0, onSql.length() - 1);
		logger.info(onSql);
		MifiBaseDao.execSql(onSql);
	}

	/**
	 * 统计日历史流量话单;
	 */
	public static void scanAllCdr() {
		SimpleDateFormat sdf = new SimpleDateFormat("MMdd");			//设置日期格式
		String ystday = sdf.format(DateTimeUtil.addDay(new Date(),-1));
		for(int i=0;i<ProjectConstants.CDR_NUM;i++){	//扫描所有CDR话单
			// Each call gets yesterday's MMdd string followed by the shard index, so there is one
			// table suffix per shard.
			CalcCdrCost.flowCdrCharge(ystday+i);	//计费所有流量话单
		}
		logger.info("FINISHED Yesterday CalcCdrCost!");
	}
	
	/** 将时间转换为时间戳 */     
	public static long dateToStamp(String s){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		    
		Date date = new Date();
		try {            
		    // On a parse failure the exception only goes to Tools and date keeps its new Date()
		    // value, so the current time is returned.
		    date = simpleDateFormat.parse(s);
		} catch (ParseException e) {            
		    Tools.getExceptionMessage(e);
		}
		return date.getTime();
	}
}
