/*
 * Totals the order prices of yesterday's orders with ostat above 0 per orgid on the "mifi" source,
 * and inserts one moneyday row per orgid. crttm is bounded by yesterday's yyyyMMdd plus 000000 and
 * 235959, which covers the whole day when crttm holds yyyyMMddHHmmss numbers.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.nianzai.util.Tools;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoneyDay {
	private static final Log log = LogFactory.getLog(MoneyDay.class);
	public static void main(String[] args){
		String day=DateTimeUtil.addDay(new Date(),-1,"yyyyMMdd");
		log.info(day);
		String sql="SELECT SUM(oprice) as money,orgid FROM allorder WHERE ostat>0 and crttm >="+day+"000000 and crttm<="+day+"235959 group by orgid";
		System.out.println(sql);
		log.info(sql);
		List<Map<String,Object>> listca=DAOHelper.find("mifi", sql);
		if(listca!=null&&listca.size()>0){
			for(Map<String,Object> mapca:listca){
				String yes=String.valueOf(mapca.get("money"));
				if(Tools.isEmpty(yes)||yes.equals("null")){
					yes="0";
				}
				// Whole-number division drops the remainder: a sum of 12345 stores 12, and a null
				// sum, which String.valueOf turns into "null", stores 0.
				int money=Integer.parseInt(yes)/1000;
				String orgid=mapca.get("orgid").toString();
				String insql="insert moneyday(orgid,moneys,calctm) values("+orgid+","+money+","+day+")";
				System.out.println(insql);
				log.info(insql);
				DAOHelper.execute("mifi", insql);
			}
		}
	}
}
