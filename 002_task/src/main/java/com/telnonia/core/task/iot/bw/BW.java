/*
 * Client for a card platform's open API, with cards always named by ICCID (cardType 0). Each call
 * signs its timestamp as the MD5 of appid, secret and timestamp, and posts a JSON body through
 * Utils.getContentByPost. A respStatus.code of "0000" counts as success, and only then is respBody
 * read. On an IOException the methods return a fallback: "未实名" for real-name status, -1 for
 * monthly flow, false for stop and open, and an empty string for card status.
 */
package com.telnonia.core.task.iot.bw;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nianzai.util.CodecUtil;
import com.nianzai.util.DateTimeUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BW {

	/**
	 * Both values feed every request signature, and appid is also passed to each post.
	 */
	private static String appid = "YOUR_APP_ID";
	private static String secret = "YOUR_APP_SECRET";

	public static void main(String[] args) {
		
		// Prints the card status label for one ICCID.
		System.out.println(BW.cardStatus("8986000000000000001"));
		
	}
	
	
	/**
	 * 实名状态查询
	 * 
	 * @param iccid
	 * @return
	 */
	
	public static String getRealname(String iccid) {
		String f = "未实名";
		String url = "https://ntf-oc.hb-vpc-prod.bwae.org/open-api/handle/auth";
		String timestamp =  DateTimeUtil.longtime();
		// The signature covers the same timestamp that is sent with the request, so both must come
		// from this single call.
		String sign = CodecUtil.str2md5(appid + secret + timestamp);
		Map<String, String> m = new HashMap<>();
		m.put("cardType", "0");// 0 ICCID
		m.put("cardId", iccid);
        String param = JSON.toJSONString(m);
        String content = "";
		
		try {
			content = Utils.getContentByPost(url, param, timestamp, appid, sign);
		} catch (IOException e) {
			e.printStackTrace();
			return f;
		}
		System.out.println(content);

		JSONObject resJson = JSONObject.parseObject(content);
		JSONObject respStatus = JSONObject.parseObject(resJson.getString("respStatus"));
		String resCode = respStatus.getString("code");
		if (resCode.equals("0000")) {
			JSONObject respBody = JSONObject.parseObject(resJson.getString("respBody"));
			// getBooleanValue reads a missing flag as false, so the result stays "未实名" unless the
			// platform sends flag true.
			boolean b = respBody.getBooleanValue("flag");
			if (b) {
				f = "已实名";
			}
		}
		return f;
	}

	/**
	 * 套餐流量查询-通用批量
	 * 
	 * @param iccids
	 */
	
	public static void queryCardFlow(List<String> iccids) {
		// Sends the whole ICCID list in one request and only prints the reply, which is neither
		// parsed nor returned. After an IOException the printed content is empty.
		String url = "https://ntf-oc.hb-vpc-prod.bwae.org/open-api/query/queryCardFlowMonthNowBacth";
		String timestamp =  DateTimeUtil.longtime();
		String sign = CodecUtil.str2md5(appid + secret + timestamp);
		Map<String, Object> m = new HashMap<>();
		m.put("cardType", "0");// 0 ICCID
		m.put("cardIds", iccids);
        String param = JSON.toJSONString(m);
        String content = "";
		try {
			content = Utils.getContentByPost(url, param, timestamp, appid, sign);
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println(content);
	}

	/**
	 * 套餐流量查询-单月
	 * 
	 * @return the MB used this month, or -1 when the platform could not be reached
	 */
	public static double flowMonthNow(String iccid) {
		// b stays 0 when the status code is not "0000", so a platform-side error reads as zero
		// usage, unlike the -1 returned when the post fails.
		double b = 0;
		// The month sent is the first six characters of the current timestamp.
		String monthDate = DateTimeUtil.longtime().substring(0, 6);
		String url = "https://ntf-oc.hb-vpc-prod.bwae.org/open-api/query/flowMonthNow";
		String timestamp =  DateTimeUtil.longtime();
		String sign = CodecUtil.str2md5(appid + secret + timestamp);
		Map<String, Object> m = new HashMap<>();
		m.put("cardType", "0");// 0 ICCID
		m.put("cardId", iccid);
		m.put("month", monthDate);
        String param = JSON.toJSONString(m);
        String content = "";
		try {
			content = Utils.getContentByPost(url, param, timestamp, appid, sign);
		} catch (IOException e) {
			e.printStackTrace();
			// The negative value lets BWQryFlow tell a failed post from a real reading and skip
			// the card.
			return -1;
		}
		System.out.println(content);

		JSONObject resJson = JSONObject.parseObject(content);
		JSONObject respStatus = JSONObject.parseObject(resJson.getString("respStatus"));
		String resCode = respStatus.getString("code");
		if (resCode.equals("0000")) {
			JSONObject respBody = JSONObject.parseObject(resJson.getString("respBody"));
			b = respBody.getDouble("used");
		}

		return b;
	}

	/**
	 * 停机
	 * 
	 * @param iccid
	 * @return
	 */
	
	public static boolean stopDevice(String iccid) {
		// true means only that the platform answered "0000"; the card state itself is not read
		// back.
		boolean f = false;
		String url = "https://ntf-oc.hb-vpc-prod.bwae.org/open-api/handle/stopDevice";
		String timestamp =  DateTimeUtil.longtime();
		String sign = CodecUtil.str2md5(appid + secret + timestamp);
		Map<String, String> m = new HashMap<>();
		m.put("cardType", "0");// 0 ICCID
		m.put("cardId", iccid);
        String param = JSON.toJSONString(m);
        String content = "";
		try {
			content = Utils.getContentByPost(url, param, timestamp, appid, sign);
		} catch (IOException e) {
			e.printStackTrace();
			return f;
		}
		System.out.println(content);

		JSONObject resJson = JSONObject.parseObject(content);
		JSONObject respStatus = JSONObject.parseObject(resJson.getString("respStatus"));
		String resCode = respStatus.getString("code");
		if (resCode.equals("0000")) {
			f = true;
		}

		return f;
	}

	/**
	 * 开机
	 * 
	 * @param iccid
	 * @return
	 */
	
	public static boolean openDevice(String iccid) {
		// Same request and result rule as stopDevice, sent to the openDevice endpoint.
		boolean f = false;
		String url = "https://ntf-oc.hb-vpc-prod.bwae.org/open-api/handle/openDevice";
		String timestamp =  DateTimeUtil.longtime();
		String sign = CodecUtil.str2md5(appid + secret + timestamp);
		Map<String, String> m = new HashMap<>();
		m.put("cardType", "0");// 0 ICCID
		m.put("cardId", iccid);
        String param = JSON.toJSONString(m);
        String content = "";
		try {
			content = Utils.getContentByPost(url, param, timestamp, appid, sign);
		} catch (IOException e) {
			e.printStackTrace();
			return f;
		}
		System.out.println(content);

		JSONObject resJson = JSONObject.parseObject(content);
		JSONObject respStatus = JSONObject.parseObject(resJson.getString("respStatus"));
		String resCode = respStatus.getString("code");
		if (resCode.equals("0000")) {
			f = true;
		}

		return f;
	}

	/**
	 * 卡状态
	 * 
	 * @param iccid
	 * @return
	 */
	
	public static String cardStatus(String iccid) {
		String f = "";
		String url = "https://ntf-oc.hb-vpc-prod.bwae.org/open-api/query/cardStatus";
		String timestamp =  DateTimeUtil.longtime();
		String sign = CodecUtil.str2md5(appid + secret + timestamp);
		Map<String, String> m = new HashMap<>();
		m.put("cardType", "0");// 0 ICCID
		m.put("cardId", iccid);
        String param = JSON.toJSONString(m);
        String content = "";
		try {
			content = Utils.getContentByPost(url, param, timestamp, appid, sign);
		} catch (IOException e) {
			e.printStackTrace();
			return f;
		}
		System.out.println(content);

		JSONObject resJson = JSONObject.parseObject(content);
		JSONObject respStatus = JSONObject.parseObject(resJson.getString("respStatus"));
		String resCode = respStatus.getString("code");
		if (resCode.equals("0000")) {
			JSONObject respBody = JSONObject.parseObject(resJson.getString("respBody"));
			// getIntValue reads a missing status as 0, which maps to "测试". Codes other than 0, 1,
			// 2, 3, 6 and 11 leave f empty.
			int status = respBody.getIntValue("status");
			if (status == 1) {
				f = "待激活";
			}
			if (status == 0) {
				f = "测试";
			}
			if (status == 2) {
				f = "在用";
			}
			if (status == 3) {
				f = "停机";
			}
			if (status == 6) {
				f = "注销";
			}
			if (status == 11) {
				f = "空卡";
			}
		}
		return f;
	}

}
