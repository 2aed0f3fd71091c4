/*
 * Runs the real-name check on appusericcid rows with uid 320, state3 0, a set iccid3 and a devid.
 * Each row calls TeleTools.getrealName with the first 19 characters of iccid3 and gets state3 1
 * when the call returns 1. Other rows stay at 0 and are checked again on the next run.
 */
package com.telnonia.core.task.iot;

import com.nianzai.base.dao.util.DAOHelper;
import com.telnonia.core.task.iot.telecom.TeleTools;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimRealNameCheck {

	private static final Logger log = LoggerFactory.getLogger(SimRealNameCheck.class);
		
	public static void main(String[] args) {

		log.info("电信实名检查开始...");
		
		String q = "SELECT * FROM `appusericcid`  WHERE iccid3 is not null and state3=0 and uid=320 and devid is not null";
		List<Map<String, Object>> l = DAOHelper.find("mifi", q);

		if (l != null && l.size() != 0) {

			for (Map<String, Object> m : l) {
				String id = m.get("id").toString();
				String iccid3 = m.get("iccid3").toString();
				// An iccid3 shorter than 19 characters throws StringIndexOutOfBoundsException and
				// stops the run.
				String iccid = iccid3.substring(0, 19);
				int k = TeleTools.getrealName(10, iccid);

				if (k == 1) {
					System.out.println(iccid3 + "实名成功");
					log.info(iccid3 + "实名成功");
					String u = "UPDATE appusericcid SET state3=1 WHERE id=" + id;
					DAOHelper.execute("mifi", u);
				} else {
					System.out.println(iccid3 + "未实名");
					log.info(iccid3 + "未实名");
				}

			}
			
			log.info("电信实名检查结束");

		}
	}
}
