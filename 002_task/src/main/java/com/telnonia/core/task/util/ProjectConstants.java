package com.telnonia.core.task.util;

/**
 * Shared constants. CDR_NUM also sets how many device and iccid tables ProjectTools hashes into.
 */
public class ProjectConstants {
	//系统组织ID
	public final static int SYSORG = 1;
	
	//中国地区
	public final static String CHINA_AREA = "100000";
	
	//激活数据库数量
	public final static int ACT_NUM = 6;
	
	//激活数据保存时段
	public final static int ACT_SAVE_DAY = 3;

	//流量数据保存时段
	public final static int CDR_SAVE_DAY = 7;

	//每张表单保存条数
	public final static int CDR_SAVE_NUMBER = 10000;
	
	//流量数据库数量
	public final static int CDR_NUM = 32;
	
	//流量数据库名
	public final static String CDR_DBNAME = "cdr";
	
	//流量数据表名
	public final static String CDR_TBNAME = "flowcdr";
	
	//数据库名
	public final static String MIFI_DBNAME = "mifi";
	
	//代理商数据库名
	public final static String SIMP_DBNAME = "simp";
	
	//激活数据库名
	public final static String ACT_DBNAME = "action";
	
	public final static String ACTION_TABLE = "sysaction";
	
	//SIM卡最低价格
	public final static double SIM_LOWEST = 100;
	
	public final static int SESSION_TIMEOUT = 1800000;
}
