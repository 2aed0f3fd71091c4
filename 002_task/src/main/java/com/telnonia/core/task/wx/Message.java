/*
 * Each public method picks a template id and a second keyword and calls send. send gets an access
 * token for appid and secret, builds the template with content as first, devid as keyword1 and the
 * keyword as keyword2, and posts it to openid. A new token is requested for every message. Every
 * exception is caught and logged, so callers never receive one.
 */
package com.telnonia.core.task.wx;

import com.alibaba.fastjson.JSONObject;
import com.nianzai.http.HttpUtil;
import com.nianzai.util.Tools;
import com.telnonia.core.task.cmp.HttpUtils;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WeChat template messages to a user's openid: an access token for appid and secret, then the
 * template send. A failure is logged and the message is not sent.
 */
public class Message {
	private static final Logger log = LoggerFactory.getLogger(Message.class);

	private static final String host = "https://api.weixin.qq.com/cgi-bin/";
	private static final String TEMPLATE_STATE = "device_state";
	private static final String TEMPLATE_REALNAME = "device_realname";
	private static final String TEMPLATE_EXPIRE = "package_expire";

	/** Device state notice: no flow, not used. */
	public static void send_template_message_state(String appid, String appsec, String openid, String devid, String content) {
		send(appid, appsec, openid, TEMPLATE_STATE, devid, "设备状态提醒", content);
	}

	/** Real-name notice. */
	public static void send_template_message_realname(String appid, String appsec, String openid, String devid, String content) {
		send(appid, appsec, openid, TEMPLATE_REALNAME, devid, "实名认证提醒", content);
	}

	/** Package notice: packname is the package, content the text. */
	public static void send_template_message_expire(String appid, String appsec, String openid, String devid, String packname, String content) {
		send(appid, appsec, openid, TEMPLATE_EXPIRE, devid, packname, content);
	}

	private static void send(String appid, String appsec, String openid, String template, String devid, String keyword, String content) {
		try {
			JSONObject token = JSONObject.parseObject(HttpUtil.getContent(host + "token?grant_type=client_credential&appid=" + appid + "&secret=" + appsec, "utf-8"));
			String accessToken = token.getString("access_token");
			// A token reply without access_token is logged whole and nothing is posted.
			if (accessToken == null) {
				log.info("wx token refused: " + token);
				return;
			}
			JSONObject data = new JSONObject();
			data.put("first", value(content));
			data.put("keyword1", value(devid));
			data.put("keyword2", value(keyword));
			JSONObject msg = new JSONObject();
			msg.put("touser", openid);
			msg.put("template_id", template);
			msg.put("data", data);
			// The send goes out with no extra headers. The reply is only logged, so a rejected
			// message shows up in the log alone.
			String res = HttpUtils.getContentByPost(host + "message/template/send?access_token=" + accessToken, msg.toJSONString(), new HashMap<String, String>());
			log.info("wx message to " + openid + ": " + res);
		} catch (Exception e) {
			log.info(Tools.getExceptionMessage(e));
		}
	}

	/**
	 * Wraps a text as {"value": text}, the shape that each data field of the template takes here.
	 */
	private static JSONObject value(String v) {
		JSONObject o = new JSONObject();
		o.put("value", v);
		return o;
	}
}
