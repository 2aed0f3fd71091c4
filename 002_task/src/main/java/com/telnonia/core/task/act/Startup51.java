/*
 * Sets devstat from 0 to 1 in the device table through MifiBaseDao. It then does the same in each
 * split table device0 through device(CDR_NUM-1) on the mifidevice source.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.telnonia.core.task.dao.MifiBaseDao;
import com.telnonia.core.task.util.ProjectConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Startup51 {
	private static Logger logger = LoggerFactory.getLogger(Startup51.class.getName());
	public static void main(String[] args) {
		String idsup="UPDATE  device SET devstat=1  WHERE devstat=0";
		logger.info(idsup);
		MifiBaseDao.execSql(idsup);
		
		for(int i=0;i<ProjectConstants.CDR_NUM;i++){
			String sql = "UPDATE  device"+i+" SET devstat=1  WHERE devstat=0";
			logger.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
	}
	
}
