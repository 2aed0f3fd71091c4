package com.telnonia.core.util;

public class ProjectTools {

	public static String getTableNameBySN(String sn) {
		long did = Long.parseLong(sn);
		// Only the remainder mod 32 matters, e.g. 866447060064983 % 32 = 23, giving "device23".
		int k = (int) (did % ProjectConstants.CDR_NUM);
		return "device" + k;
	}

	public static String unicode2String(String unicode) {
		StringBuffer string = new StringBuffer();

		String[] hex = unicode.split("\\\\u");

		for (int i = 1; i < hex.length; i++) {
			// 转换出每一个代码点
			int data = Integer.parseInt(hex[i], 16);
			// 追加成string
			string.append((char) data);
		}
		return string.toString();
	}

	public static String getTableNameByIccid(String iccid) {
		// Uses digits 16 to 18. An ICCID under 19 characters throws here, outside the try.
		String ic = iccid.substring(16, 19);
		int k = 0;
		try {
			long did = Long.parseLong(ic);
			k = (int) (did % ProjectConstants.CDR_NUM);
		} catch (Exception e) {
			// Unparseable digits fall back to table "iccid0".
			k = 0;
		}
		return "iccid" + k;
	}
	
	public static String getOprtStr(String iccid){
		String str = "";
		if(iccid.startsWith("898600")){
			str = "中国移动";
		}else if(iccid.startsWith("898602")){
			str = "中国移动";
		}else if(iccid.startsWith("898604")){
			str = "中国移动";
		}else if(iccid.startsWith("898607")){
			str = "中国移动";
		}else if(iccid.startsWith("898601")){
			str = "中国联通";
		}else if(iccid.startsWith("898606")){
			str = "中国联通";
		}else if(iccid.startsWith("898609")){
			str = "中国联通";
		}else if(iccid.startsWith("898603")){
			str = "中国电信";
		}else if(iccid.startsWith("898611")){
			str = "中国电信";
		}
		
		// Unmatched prefixes give an empty string.
		return str;
	}

	// 转义字符串字面量中的反斜杠和单引号
	public static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		// For example, a'b\c becomes a''b\\c.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	public static void main(String[] args) {
		System.out.println(ProjectTools.getTableNameBySN("866447060064983"));
	}

}
