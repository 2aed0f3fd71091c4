/*
 * Static helpers: an emptiness test for strings, two functions that choose a shard table name by
 * taking a number modulo ProjectConstants.CDR_NUM (32), and a lookup from ICCID prefix to a fixed
 * code string.
 */
package com.telnonia.core.task.util;

public class ProjectTools {
	
	public static void main(String[] args){
		System.out.println(getTableNameBySN("861323160007039"));
	}
	
	/**
	 * Treats null, the literal text "null" and "" as empty; a string of spaces is not empty.
	 */
	public static boolean isEmptyStr(String str){
		if(null==str)
			return true;
		if("null".equals(str))
			return true;
		if("".equals(str))
			return true;
		return false;
	}
	
	/**
	 * The serial must parse as a long; for 861323160007039, 861323160007039 % 32 = 31, giving
	 * "device31".
	 */
	public static String getTableNameBySN(String sn){
		long did = Long.parseLong(sn);
		int k = (int)(did%ProjectConstants.CDR_NUM);
		return "device"+k;
	}
	
	public static String getTableNameByIccid(String iccid){
		// Only characters 16 to 18 are hashed; "123" gives 123 % 32 = 27, so "iccid27", and a
		// non-numeric slice falls back to "iccid0".
		String ic = iccid.substring(16, 19);
		int k = 0;
		try{
			long did = Long.parseLong(ic);
			k = (int)(did%ProjectConstants.CDR_NUM);
		}catch(Exception e){
			k = 0;
		}
		return "iccid"+k;
	}

	public static String getOprtStr(String iccid) {
		// An unmatched prefix returns the empty string.
		String str = "";
		if(iccid.startsWith("898600")){
		//中国移动    
			str = "46000";
		}else if (iccid.startsWith("898602")){
		//中国移动    
			str = "46000";
		}else if (iccid.startsWith("898604")){
		//中国移动    
			str = "46000";
		}else if (iccid.startsWith("898607")){
		//未知：G or T     
			str = "46000";
		}else if (iccid.startsWith("898601")){
		//中国联通
			str="46001";
		}else if (iccid.startsWith("898606")){
		//未知：W or C
			str="46001";
		}else if (iccid.startsWith("898609")){
		//未知：W or C
			str="46001";
		}else if (iccid.startsWith("898603")){
		//中国电信
			str="46003";			
		}else if (iccid.startsWith("898611")){
		//中国电信
			str="46003";			
		}
		return str;
	}
}
