/*
 * Empties the devcrond table through MifiBaseDao with one unconditional delete and logs the
 * statement after it runs.
 */
package com.telnonia.core.task.act;

import com.telnonia.core.task.dao.MifiBaseDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearDevCrond {

	private static Logger logger = LoggerFactory.getLogger(ClearDevCrond.class.getName());

	public static void main(String[] args) {
		
		String sql = "delete from devcrond";
		MifiBaseDao.execSql(sql);
		logger.info("ClearDevCrond:"+sql);
	}
}
