/*
 * Copies monthly usage per card into the ispused column for one kasid. flow reads the access
 * numbers from each iccid shard table and sends them in pages of 20, cut by getaccess_number20, as
 * one comma-separated string per call to syc. syc parses each reply into a map from number to
 * value. flow then divides each value by 1024 and writes it into the table ProjectTools picks for
 * the card's iccid.
 */
package com.telnonia.core.task.iot;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.http.HttpUtil;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.iot.telecom.Enc;
import com.telnonia.core.task.iot.telecom.TeleTools;
import com.telnonia.core.task.util.ProjectConstants;
import com.telnonia.core.task.util.ProjectTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ISPuse {

	public static void main(String[] args) {
		flow(1,2);
		flow(6,4);
		flow(8,5);
	}

	public static void flow(int kasid,int index) {

		// This map is never cleared between shards, so it also holds numbers from earlier tables.
		// A duplicate access number keeps the iccid of the row read last.
		Map<String, String> iccidByAccessNumber = new TreeMap<>();

		String monthDate = DateTimeUtil.longtime().substring(0, 6);
		
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			List<String> lst = new ArrayList<>();
			String sql = "select * from iccid" + i + " where access_number is not null and kasid=" + kasid;
			List<Map<String, Object>> simlist = DAOHelper.find("ufiiccid", sql);
			if (simlist != null && simlist.size() > 0) {
				for (Map<String, Object> m : simlist) {
					String access_num = m.get("access_number").toString();
					String iccid = m.get("iccid").toString();
					lst.add(access_num);
					System.out.println(access_num);
					iccidByAccessNumber.put(access_num, iccid);
				}
			}
		
			if (lst.size() > 0) {
				int pageSize = 20;
				int curPage = 0;
				// The page count rounds up. 45 numbers give pages 0, 1 and 2 of 20, 20 and 5, and
				// at curPage 3 the test 45 > 60 fails.
				while (lst.size() > pageSize * curPage) {
					List<String> ans = getaccess_number20(pageSize,curPage,lst);
					String ss = "";
					for (String s : ans) {
						ss += s + ",";
					}
					// Drops the trailing comma, so "a,b," becomes "a,b"; pages inside this loop
					// are never empty.
					if (ss.length() > 1) {
						ss = ss.substring(0, ss.length() - 1);
					}
					Map<String, String> resu = syc(index, ss, monthDate);
					for (Map.Entry<String, String> entry : resu.entrySet()) {
						String an = entry.getKey();
						// Numbers in the reply that were not read from the database are skipped,
						// so no update targets an unknown card.
						if (!iccidByAccessNumber.containsKey(an)) {
							continue;
						}
						String v = entry.getValue();
						// Integer division truncates, so 3000 becomes 2. A non-numeric value
						// throws NumberFormatException and ends the run.
						v = String.valueOf(Long.parseLong(v) / 1024);
						System.out.println("key = " + an + ", value = " + v);
						String usf = "update " + ProjectTools.getTableNameByIccid(iccidByAccessNumber.get(an)) + " set ispused=" + v
								+ " WHERE access_number='" + an + "'";
						System.out.println(usf);
						DAOHelper.execute("ufiiccid", usf);
					}
					curPage++;
				}
			}
		
		}

		

	}

	/**
	 * Builds one query URL from the values Enc returns for index, fetches it as UTF-8 and pulls
	 * one usage value per access number from the reply, sorted by number.
	 */
	public static Map<String, String> syc(int index, String access_number, String monthDate) {
		Map<String, String> resu = new TreeMap<>();

		Map<String, String> para = Enc.getQueryEnc(index, "queryPakagePlus");

		String url = TeleTools.host + "query.do?method=queryPakagePlus" +
				"&user_id=" + para.get("user_id") +
				"&access_number=" + access_number +
				"&passWord=" + para.get("passwordEnc") +
				"&sign=" + para.get("sign") +
				"&monthDate=" + monthDate;

		String content = HttpUtil.getContent(url, "utf-8");

		// Without DOTALL, '.' stops at line breaks, so a segment and its number tag must lie on
		// one line to match. Group 1 is the text before <number> and group 2 is the number.
		Pattern r = Pattern.compile("<web:CurrAcuRsp.*?>(.*?)<number>(.*?)</number>");
		Matcher m = r.matcher(content);

		// 一次遍历，取出每个接入号码的响应段和号码
		while (m.find()) {
			String rsp = m.group(1);
			// 从获取的字符串中再次循环，获取其中需要标签的内容
			Pattern rr = Pattern.compile("<CUMULATION_ALREADY>(.*?)</CUMULATION_ALREADY>");
			Matcher mm = rr.matcher(rsp);

			List<String> list = new ArrayList<>();

			// 二次遍历，取出所有CUMULATION_ALREADY的值
			while (mm.find()) {
				String value = mm.group(1);
				list.add(value);
			}
			String uv = "0";
			// Only a segment with exactly three CUMULATION_ALREADY values yields one, the second;
			// any other count records "0".
			if (list.size() == 3) {
				uv = list.get(1);
			}
			String acn = m.group(2);
			resu.put(acn, uv);
		}
		return resu;
	}

	/**
	 * Returns the items from pageSize*curPage up to the next page start, clipped to the list size.
	 * For 45 items, page 2 of 20 holds indices 40 to 44, and a page past the end is empty.
	 */
	public static List<String> getaccess_number20(int pageSize,int curPage, List<String> accessNumbers) {
		List<String> page = new ArrayList<>();

		// 起始行数
		int begin = pageSize * curPage;
		// 终止行数
		int end = Math.min(begin + pageSize, accessNumbers.size());
		for (int i = begin; i < end; i++) {
			page.add(accessNumbers.get(i));
		}

		return page;
	}

}
