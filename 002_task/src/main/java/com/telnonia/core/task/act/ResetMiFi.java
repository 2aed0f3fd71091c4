/*
 * For each shard table from device0 to device(CDR_NUM-1), switches group 1 devices in mode 1 to
 * mode 2 with devstat 0, waits five minutes, and then sets devstat 1 on all of group 1.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.Tools;
import com.telnonia.core.task.util.ProjectConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResetMiFi {
	private static final Log log = LogFactory.getLog(ResetMiFi.class);
	public static void main(String[] args) {
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set mode=2,devstat=0 where mode=1 and devgrpid=1";
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		try {
			// 5*60*1000 is 300000 ms. An interrupt ends the wait early, and the second pass still
			// runs.
			Thread.sleep(5*60*1000);
		} catch (InterruptedException e) {
			Tools.getExceptionMessage(e);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devstat=1 where devgrpid=1";
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
	}

}
