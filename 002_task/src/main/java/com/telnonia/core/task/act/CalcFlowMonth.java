/*
 * Resets daily counters: sim gets tdnet and tdloc zeroed and tddate set to the first eight
 * characters of DateTimeUtil.longtime(), then each iccid table below CDR_NUM on the ufiiccid
 * source gets tdnet zeroed and the same tddate.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.dao.SimpBaseDao;
import com.telnonia.core.task.util.ProjectConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalcFlowMonth {

	private static Logger logger = LoggerFactory.getLogger(CalcFlowMonth.class.getName());
	public static void main(String[] args) {
		String nowday = DateTimeUtil.longtime().substring(0,8);
		// nowday is appended without quotes, so it is written as a numeric literal.
		String sql = "update sim set tdnet=0 , tdloc=0,tddate = " + nowday;
		logger.info(sql);
		
		SimpBaseDao.execSql(sql);
		
		for(int i=0;i<ProjectConstants.CDR_NUM;i++){
			String sqli = "update iccid" + i + " set tdnet=0 , tddate = " + nowday;
			logger.info(sqli);
			DAOHelper.execute("ufiiccid", sqli);
		}
	}

}
