/*
 * Deletes session rows whose lastupdate is older than now minus ProjectConstants.SESSION_TIMEOUT,
 * then logs the statement it ran.
 */
package com.telnonia.core.task.act;

import com.telnonia.core.task.dao.MifiBaseDao;
import com.telnonia.core.task.util.ProjectConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//清除超过30分钟未更新的session
public class SessClear {
	private static Logger logger = LoggerFactory.getLogger(SessClear.class.getName());

	public static void main(String[] args) {
		// lastupdate is compared with System.currentTimeMillis() minus the timeout, so both
		// lastupdate and SESSION_TIMEOUT must be in milliseconds.
		String sql="delete from session where lastupdate<"+(System.currentTimeMillis()-ProjectConstants.SESSION_TIMEOUT);
		MifiBaseDao.execSql(sql);
		logger.info("SESSION CLEAR: sql>>>"+sql);
	}
	
}
