/*
 * Copies each sim's positive traffic for the current day into simflowday. For every numbered iccid
 * table on the ufiiccid source, rows with tdnet above zero are selected when their tddate equals
 * the first eight characters of DateTimeUtil.longtime() read as an integer. Each selected row
 * becomes one insert, and each table's inserts go out as one batch.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.util.ProjectConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成流量数据
 * 
 */
public class IccidFlowDay {
	private static Logger logger = LoggerFactory.getLogger(IccidFlowDay.class.getName());

	public static void main(String[] args) {
		int tdate=Integer.parseInt(DateTimeUtil.longtime().substring(0, 8));
		for(int i=0;i<ProjectConstants.CDR_NUM;i++){
			String sql="select * from iccid"+i+" where tdnet>0 and tddate="+tdate;
			List<Map<String, Object>> simlist=DAOHelper.find("ufiiccid", sql);
			if(simlist!=null&&simlist.size()>0){
				 List<String> sqllst=new ArrayList<String>();
				for(Map<String, Object> map:simlist){
					String iccid=map.get("iccid").toString();
					String orgid=map.get("orgid").toString();
					double tdnet=Double.parseDouble(String.valueOf(map.get("tdnet")));
					// A null kasid is written as 0; a null iccid or orgid makes toString throw and
					// stops the run.
					String kasid="0";
					if(map.get("kasid")!=null){
						kasid=map.get("kasid").toString();
					}
					String sqli="insert into simflowday (iccid,kasid,useds,calctm,orgid) values ("
							+ "'"+iccid+"',"+kasid+","+tdnet+","+tdate+","+orgid+")";
					logger.info(sqli);
					sqllst.add(sqli);
				}
				DAOHelper.executeBatch("ufiiccid", sqllst);
			}
		}
	}
	
}
