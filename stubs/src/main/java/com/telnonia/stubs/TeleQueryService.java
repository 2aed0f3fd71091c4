// Stand-in for the telecom query API (TeleTools.host, http://api.ct10649.com:9001/m2m_ec/query.do) as
// ISPuse and TeleTools call it: method queryPakagePlus answers the month's cumulative use of each access
// number, method realNameQueryIot the real-name flag of a card. Accounts and cards come from
// stubs/telequery.json. A call carries user_id, passWord = MD5(secret) and sign = MD5(user_id + method + secret).
package com.telnonia.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nianzai.util.CodecUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public class TeleQueryService implements HttpHandler {

    private final JSONObject data;

    public TeleQueryService() throws IOException {
        data = CmpService.load("telequery.json");
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().endsWith("/query.do")) {
            WebStubs.reply(ex, 404, "");
            return;
        }
        Map<String, String> q = WebStubs.query(ex);
        String method = q.get("method");
        JSONObject acc = CmpService.find(data, "accounts", "user", q.get("user_id"));
        if (acc == null || !CodecUtil.str2md5(acc.getString("secret")).equals(q.get("passWord"))
                || !CodecUtil.str2md5(q.get("user_id") + method + acc.getString("secret")).equals(q.get("sign"))) {
            WebStubs.reply(ex, 200, "<result><IRESULT>1001</IRESULT><RESULT_MSG>user_id, passWord or sign is wrong</RESULT_MSG></result>");
            return;
        }
        StringBuilder sb = new StringBuilder("<result><IRESULT>0</IRESULT>");
        if ("queryPakagePlus".equals(method)) {
            // per number: voice minutes, data in KB and SMS count, before the number, as ISPuse's patterns read them
            for (String number : q.getOrDefault("access_number", "").split(",")) {
                JSONObject card = CmpService.find(data, "cards", "accessNumber", number);
                if (card != null) {
                    sb.append("<web:CurrAcuRsp>");
                    for (Object v : (JSONArray) CmpService.used(card, q.get("monthDate"), JSONArray.parseArray("[0,0,0]"))) {
                        sb.append("<CUMULATION_ALREADY>").append(v).append("</CUMULATION_ALREADY>");
                    }
                    sb.append("<number>").append(number).append("</number></web:CurrAcuRsp>");
                }
            }
        } else if ("realNameQueryIot".equals(method)) {
            JSONObject card = CmpService.find(data, "cards", "iccid", q.get("iccid"));
            if (card == null) {
                sb = new StringBuilder("<result><IRESULT>2001</IRESULT><RESULT_MSG>no such card</RESULT_MSG>");
            } else {
                sb.append("<realNameFlag>").append(card.getString("realName")).append("</realNameFlag>");
            }
        } else {
            sb = new StringBuilder("<result><IRESULT>3001</IRESULT><RESULT_MSG>no such method</RESULT_MSG>");
        }
        WebStubs.reply(ex, 200, sb.append("</result>").toString());
    }
}
