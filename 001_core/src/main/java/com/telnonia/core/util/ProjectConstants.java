/*
 * Shared constants: the default organisation id, the shard counts that pick device and
 * control-data tables, and database names.
 */
package com.telnonia.core.util;

public class ProjectConstants {

	// 系统默认单位id
	public static final int SYSORG = 1;

	public static final String CHINA_AREA = "100000";

	// DEVICE分表数量
	public static final int CDR_NUM = 32;

	// 管控数据分表数量
	public static final int ACT_NUM = 4;

	public static final String ACT_DBNAME = "action";

	public static final String CDR_DBNAME = "cdr";

	public static final String MIFI_DBNAME = "mifi";

}
