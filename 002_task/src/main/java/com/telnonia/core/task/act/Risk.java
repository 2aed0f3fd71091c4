/*
 * Moves devices into fixed group ids by where their cell address lies, and flags matching
 * stations, by building SQL UPDATE text and running it through DAOHelper on three named data
 * sources. Device updates go to a single device table on "mifi" and to the shard tables device0 to
 * device(CDR_NUM-1) on "mifidevice"; station flags go to the station table on "tools". main runs
 * checkMiFi, then isrisk for the four flag columns, then risk, and that order matters because risk
 * can pick up rows that checkMiFi has just moved. Every statement is printed and logged before it
 * runs.
 */
package com.telnonia.core.task.act;

import com.nianzai.base.dao.util.DAOHelper;
import com.telnonia.core.task.util.ProjectConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Risk {
	private static final Log log = LogFactory.getLog(Risk.class);
	/**
	 * checkMiFi runs first, so risk, which runs last, also catches shard rows that checkMiFi just
	 * moved into group 220. Group 220 is not in risk's exclusion list, so a row moved from group
	 * 221 whose address starts with one of the hrs names ends up in group 72.
	 */
	public static void main(String[] args) {
		checkMiFi();
		// The four arrays hold the same two region names. Each isrisk call sets a different
		// station column, chosen by its index, and only hrs is later passed to risk.
		String []hrs={"西藏自治区","新疆维吾尔自治区"};
		String []hrs1={"西藏自治区","新疆维吾尔自治区"};
		String []hrs2={"西藏自治区","新疆维吾尔自治区"};
		String []hrs3={"西藏自治区","新疆维吾尔自治区"};
		isrisk(hrs,0);
		isrisk(hrs1,1);
		isrisk(hrs2,2);
		isrisk(hrs3,3);
		risk(hrs);
	}
	/**
	 * Moves every device whose celladdress starts with one of the given names to group 72 with
	 * devstat 0: first in the single device table on "mifi", then in each shard on "mifidevice".
	 * It runs hrs.length times (1 + CDR_NUM) statements; with two names and a CDR_NUM of 10, that
	 * is 22. An empty array runs none.
	 */
	public static void risk(String []hrs){
		for(String hr:hrs){
			// The devgrpid <> 72 test leaves rows that are already in group 72 untouched, so a
			// second run changes nothing new. Rows with a null celladdress never match LIKE and
			// stay as they are.
			String upu="update device set devgrpid=72,devstat=0 WHERE celladdress like '"+hr+"%' and devgrpid <>72";
			System.out.println(upu);
			log.info(upu);
			DAOHelper.execute("mifi", upu);
		}
		// The shard loop is outer and the name loop is inner, so both names are applied to device0
		// before device1 is touched.
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			for(String hr:hrs){
				// On the shards, groups 166, 167 and 239 are left alone as well as 72, unlike in
				// the single-table update above.
				String upu="update device"+i+" set devgrpid=72,devstat=0 WHERE celladdress like '"+hr+"%' and devgrpid not in(72,166,167,239)";
				System.out.println(upu);
				log.info(upu);
				DAOHelper.execute("mifidevice", upu);
			}
		}
	}
	/**
	 * Runs only the single-table half of risk: the same update on the "mifi" device table, with no
	 * shard tables.
	 */
	public static void risk1(String []hrs){
		for(String hr:hrs){
			String upu="update device set devgrpid=72,devstat=0 WHERE celladdress like '"+hr+"%' and devgrpid <>72";
			System.out.println(upu);
			log.info(upu);
			DAOHelper.execute("mifi", upu);
		}
	}
	/**
	 * Runs the same statements as risk1, on the same table.
	 */
	public static void risk2(String []hrs){
		for(String hr:hrs){
			String upu="update device set devgrpid=72,devstat=0 WHERE celladdress like '"+hr+"%' and devgrpid <>72";
			System.out.println(upu);
			log.info(upu);
			DAOHelper.execute("mifi", upu);
		}
	}
	/**
	 * Runs the same statements as risk1 and risk2.
	 */
	public static void risk3(String []hrs){
		for(String hr:hrs){
			String upu="update device set devgrpid=72,devstat=0 WHERE celladdress like '"+hr+"%' and devgrpid <>72";
			System.out.println(upu);
			log.info(upu);
			DAOHelper.execute("mifi", upu);
		}
	}
	/**
	 * Sets a flag column to 1 on every station whose address contains any of the given names, on
	 * the "tools" source. index picks the column: 1, 2 and 3 give isrisk1, isrisk2 and isrisk3,
	 * while 0 and any other value, negatives included, give isrisk.
	 */
	public static void isrisk(String []hrs,int index){
		for(String hr:hrs){
			String isrisk="isrisk";
			// The column is chosen again on each pass of the loop, but index does not change, so
			// every name in one call sets the same column.
			switch (index) {
			case 1:
				isrisk="isrisk1";
				break;
			case 2:
				isrisk="isrisk2";
				break;
			case 3:
				isrisk="isrisk3";
				break;
			default:
				isrisk="isrisk";
				break;
			}
			// The pattern '%name%' matches the name anywhere in address, not only at the start as
			// in the device updates, so a station whose address mentions the name later in the
			// text is flagged too.
			String upu="update station set "+isrisk+"=1 WHERE address like '%"+hr+"%'";
			System.out.println(upu);
			log.info(upu);
			DAOHelper.execute("tools", upu);
		}
	}
	/**
	 * For each of 26 group-id sets, moves devices in the "mifi" device table whose celladdress
	 * does not start with that set's region name to group 25. Group 25 is in none of the IN lists,
	 * so a row moved by one statement is never matched by a later one, and the order of the
	 * statements does not change the outcome.
	 */
	public static void check(){
		// Rows with a null celladdress give NULL for NOT LIKE, so they are never moved.
		String sql="";
		sql="update device set devgrpid=25 WHERE devgrpid IN(5,189) AND  celladdress NOT LIKE '河北省%'";//只移动不释放
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(47,205) AND  celladdress NOT LIKE '北京市%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(22,202) AND  celladdress NOT LIKE '山西省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		// Groups 2 and 187 have two allowed prefixes. A device stays if its address starts with
		// either one and moves only if it starts with neither.
		sql="update device set devgrpid=25 WHERE devgrpid IN(2,187) AND  (celladdress NOT LIKE '青海省%' and celladdress NOT LIKE '宁夏回族自治区%')";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(30,203) AND  celladdress NOT LIKE '甘肃省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(11,193) AND  celladdress NOT LIKE '天津市%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(9,192) AND  celladdress NOT LIKE '江苏省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(40,204) AND  celladdress NOT LIKE '浙江省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		// Group 7 is the only entry here with a single id in its list.
		sql="update device set devgrpid=25 WHERE devgrpid IN(7) AND  celladdress NOT LIKE '广东省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(6,190) AND  celladdress NOT LIKE '四川省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(14,196) AND  celladdress NOT LIKE '重庆市%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(20,201) AND  celladdress NOT LIKE '贵州省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(49,207) AND  celladdress NOT LIKE '辽宁省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(13,195) AND  celladdress NOT LIKE '吉林省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(154,210) AND  celladdress NOT LIKE '黑龙江省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(153,209) AND  celladdress NOT LIKE '内蒙古自治区%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(156,211) AND  celladdress NOT LIKE '山东省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(18,199) AND  celladdress NOT LIKE '安徽省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(162,212) AND  celladdress NOT LIKE '河南省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(15,197) AND  celladdress NOT LIKE '湖南省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(17,198) AND  celladdress NOT LIKE '海南省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(12,194) AND  celladdress NOT LIKE '江西省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(50,208) AND  celladdress NOT LIKE '湖北省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(19,200) AND  celladdress NOT LIKE '陕西省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(48,206) AND  celladdress NOT LIKE '上海市%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
		sql="update device set devgrpid=25 WHERE devgrpid IN(3,188) AND  celladdress NOT LIKE '福建省%'";
		System.out.println(sql);
		log.info(sql);
		DAOHelper.execute("mifi", sql);
	}
	/**
	 * Across every shard table on "mifidevice", moves devices from 28 source groups to group 220
	 * when celladdress starts with none of that group's allowed region names. Each loop finishes
	 * all shards for one group before the next group starts, which gives 28 times CDR_NUM
	 * statements. Group 220 is in none of the source lists, so moved rows are not picked up again,
	 * and the loops can run in any order.
	 */
	public static void checkMiFi(){
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			// The two prefixes are joined by AND, so a group 221 device stays if its address
			// starts with either one. An address that starts with neither name moves the device to
			// 220.
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(221) AND  (celladdress NOT LIKE '河北省%' AND  celladdress NOT LIKE '天津市%') and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(22) AND  (celladdress NOT LIKE '山西省%' AND  celladdress NOT LIKE '陕西省%') and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			// Group 30 allows three prefixes, and all three NOT LIKE tests must hold before a row
			// moves.
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(30) AND  (celladdress NOT LIKE '青海省%' and celladdress NOT LIKE '宁夏回族自治区%' and  celladdress NOT LIKE '甘肃省%') and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(7) AND  celladdress NOT LIKE '甘肃省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(205) AND  celladdress NOT LIKE '北京市%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(11) AND  celladdress NOT LIKE '天津市%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(10) AND  (celladdress NOT LIKE '江苏省%' AND  celladdress NOT LIKE '上海市%') and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(204) AND  celladdress NOT LIKE '浙江省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(27) AND  celladdress NOT LIKE '广东省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(190) AND  (celladdress NOT LIKE '四川省%' and celladdress NOT LIKE '重庆市%') and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(12) AND  celladdress NOT LIKE '重庆市%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(216) AND  celladdress NOT LIKE '贵州省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(207) AND  celladdress NOT LIKE '辽宁省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(13) AND  celladdress NOT LIKE '吉林省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(210) AND  (celladdress NOT LIKE '黑龙江省%') and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(189) AND  celladdress NOT LIKE '内蒙古自治区%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(211) AND  celladdress NOT LIKE '山东省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(199) AND  celladdress NOT LIKE '安徽省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(222) AND  celladdress NOT LIKE '河南省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(197) AND  celladdress NOT LIKE '湖南省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(17) AND  celladdress NOT LIKE '海南省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(194) AND  (celladdress NOT LIKE '江西省%' AND  celladdress NOT LIKE '湖南省%') and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(208) AND  celladdress NOT LIKE '湖北省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(200) AND  celladdress NOT LIKE '陕西省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(31) AND  celladdress NOT LIKE '上海市%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(26) AND  celladdress NOT LIKE '福建省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(214) AND  celladdress NOT LIKE '广西壮族自治区%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			// As in every statement here, rows with a null celladdress fail NOT LIKE and are never
			// moved.
			String sql="update device"+i+" set devgrpid=220 WHERE devgrpid IN(238) AND  celladdress NOT LIKE '云南省%' and devgrpid not in(166,167)";
			System.out.println(sql);
			log.info(sql);
			DAOHelper.execute("mifidevice", sql);
		}
	}
}
