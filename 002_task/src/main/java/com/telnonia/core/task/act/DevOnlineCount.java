/*
 * Counts online and total devices per organisation and appends one row per organisation to
 * devonline. devMonitor reads lastcntm and orgid from the device table through MifiBaseDao and
 * from each deviceN table below CDR_NUM on the mifidevice source, merging all rows into onMap
 * keyed by orgid. A device is online when lastcntm is later than three minutes before the run
 * started. All rows share one longtime() stamp and go in a single multi-row INSERT; main only logs
 * the time and calls devMonitor.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.dao.MifiBaseDao;
import com.telnonia.core.task.util.ProjectConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DevOnlineCount {

	private static final Log log = LogFactory.getLog(DevOnlineCount.class);

	public static void devMonitor() {
		String onSql = "INSERT INTO devonline (orgid,crttm,devnum,onnum) VALUES ";
		String longTime = DateTimeUtil.longtime();
		// Read once, so every device in every table is measured against the same instant.
		long nowTime = System.currentTimeMillis();
		String onlSql = "SELECT lastcntm,orgid FROM device WHERE 1=1 ";
		List<Map<String, Object>> devList = MifiBaseDao.getMapList(onlSql);
		// Each value is a map holding on and total counts; the shard loop adds to entries made
		// earlier, so an orgid in several tables ends with one summed entry.
		Map<Integer, Object> onMap = new HashMap<Integer, Object>();
		if (devList != null && devList.size() > 0) {
			for (int i = 0; i < devList.size(); i++) {
				Map<String, Object> devMap = devList.get(i);
				int orgid = Integer.parseInt(String.valueOf(devMap.get("orgid")));
				int upTime = 3*60*1000;//離綫時間3分鐘
				// Compared against System.currentTimeMillis(), so lastcntm is read as epoch
				// milliseconds; 3*60*1000 is 180000 ms.
				long lastcntm = Long.parseLong(String.valueOf(devMap.get("lastcntm")));
				long acTime = nowTime - upTime;
				if (!onMap.containsKey(orgid)) {
					Map<String, Object> devs = new HashMap<String, Object>();
					// Example: nowTime 1000000 gives acTime 820000; lastcntm 900000 counts as
					// online, while 820000 does not because the test is strict.
					if (lastcntm > acTime) {
						devs.put("on", 1);
					} else {
						devs.put("on", 0);
					}
					devs.put("total", 1);
					onMap.put(orgid, devs);
				} else {
					Map<String, Object> online = (Map<String, Object>) onMap.get(orgid);
					int onNum = Integer.parseInt(String.valueOf(online.get("on")));
					int total = Integer.parseInt(String.valueOf(online.get("total")));
					if (lastcntm > acTime) {
						online.put("on", onNum + 1);
					}
					online.put("total", total + 1);
					onMap.put(orgid, online);
				}
			}
		}
		for(int p = 0; p < ProjectConstants.CDR_NUM; p++){
			onlSql = "SELECT lastcntm,orgid FROM device" + p + " WHERE 1=1 ";
			devList = DAOHelper.find("mifidevice", onlSql);
			if (devList != null && devList.size() > 0) {
				for (int i = 0; i < devList.size(); i++) {
					Map<String, Object> devMap = devList.get(i);
					int orgid = Integer.parseInt(String.valueOf(devMap.get("orgid")));
					int upTime = 3*60*1000;//離綫時間
					long lastcntm = Long.parseLong(String.valueOf(devMap.get("lastcntm")));
					long acTime = nowTime - upTime;
					if (!onMap.containsKey(orgid)) {
						Map<String, Object> devs = new HashMap<String, Object>();
						if (lastcntm > acTime) {
							devs.put("on", 1);
						} else {
							devs.put("on", 0);
						}
						devs.put("total", 1);
						onMap.put(orgid, devs);
					} else {
						Map<String, Object> online = (Map<String, Object>) onMap.get(orgid);
						int onNum = Integer.parseInt(String.valueOf(online.get("on")));
						int total = Integer.parseInt(String.valueOf(online.get("total")));
						if (lastcntm > acTime) {
							online.put("on", onNum + 1);
						}
						online.put("total", total + 1);
						onMap.put(orgid, online);
					}
				}
			}
		}

		// nothing to insert without any device
		if (onMap.isEmpty()) {
			// Without this, trimming the last character below would leave the statement ending at
			// VALUES with no rows.
			return;
		}
		for (Map.Entry<Integer, Object> dev : onMap.entrySet()) {
			Map<String, Object> map = (Map<String, Object>) dev.getValue();
			int onNum = Integer.parseInt(String.valueOf(map.get("on")));
			int total = Integer.parseInt(String.valueOf(map.get("total")));
			// Each orgid adds one tuple plus a trailing comma, e.g. ('1','t',5,2), ('2','t',3,0),
			// and the next line drops that final comma.
			onSql += " ('" + dev.getKey() + "','" + longTime + "'," + total + "," + onNum + "),";
		}
		onSql = onSql.substring(0, onSql.length() - 1);
		MifiBaseDao.execSql(onSql);
	}

	public static void main(String[] args) {
		String currentDate = DateTimeUtil.now();
		log.info("监测设备在线情况：" + currentDate);
		devMonitor();
	}

}
