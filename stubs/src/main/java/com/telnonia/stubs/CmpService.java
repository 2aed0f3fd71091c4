// Stand-in for the telecom card platform (https://cmp-api.ctwing.cn:20164) as TelecomCMP calls it: the
// real-name state of a card and its clearing, the month flow, SIM state and real-name state of access
// numbers, and stopping/resuming a number. Accounts and cards come from stubs/cmp.json. A request carries
// the headers AppKey, Timestamp and Sign = MD5(body, or the query when there is one, + secret + Timestamp).
// The batch queries must name the account's custNumber. Stop, resume and clear change the cards held in memory.
package com.telnonia.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nianzai.util.CodecUtil;
import com.nianzai.util.DateTimeUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public class CmpService implements HttpHandler {

    private final JSONObject data;

    public CmpService() throws IOException {
        data = load("cmp.json");
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = WebStubs.body(ex);
        String timestamp = ex.getRequestHeaders().getFirst("Timestamp");
        JSONObject acc = find(data, "accounts", "appKey", ex.getRequestHeaders().getFirst("AppKey"));
        boolean signed = acc != null && CodecUtil.str2md5((query != null ? query : body) + acc.getString("secret")
                + timestamp).equals(ex.getRequestHeaders().getFirst("Sign"));
        if (path.endsWith("/disabledNumberService")) {
            Map<String, String> q = WebStubs.query(ex);
            JSONObject card = find(data, "cards", "accessNumber", q.get("access_number"));
            int result = !signed ? 1001 : card == null ? 2001 : 0;
            if (result == 0 && "19".equals(q.get("orderTypeId"))) {
                card.put("simStatus", 5);
            } else if (result == 0 && "20".equals(q.get("orderTypeId"))) {
                card.put("simStatus", 4);
            } else if (result == 0) {
                result = 3001;
            }
            WebStubs.reply(ex, 200, "<response><result>" + result + "</result></response>");
            return;
        }
        if (!signed) {
            reply(ex, 1001, "AppKey or Sign is wrong", null);
            return;
        }
        if (path.endsWith("/batchQryFlowByMonth") || path.endsWith("/batchQrySimInfo")) {
            JSONObject req = JSON.parseObject(body);
            if (!acc.getString("custNumber").equals(req.getString("custNumber"))) {
                reply(ex, 1002, "custNumber is not the account's", null);
                return;
            }
            JSONArray list = new JSONArray();
            for (Object n : req.getJSONArray("accessNumbers")) {
                JSONObject card = find(data, "cards", "accessNumber", (String) n);
                JSONObject item = new JSONObject();
                item.put("accessNumber", n);
                if (path.endsWith("/batchQryFlowByMonth") && card != null) {
                    item.put("flowAmount", used(card, req.getString("month"), 0));
                    list.add(item);
                } else if (path.endsWith("/batchQrySimInfo")) {
                    item.put("result", card == null ? "0" : "1");
                    item.put("simStatus", card == null ? null : card.getString("simStatus"));
                    list.add(item);
                }
            }
            reply(ex, 0, "success", path.endsWith("/batchQrySimInfo") ? new JSONObject(Map.of("qrySimInfoList", list)) : list);
        } else if (path.endsWith("/qryRealNameStatus")) {
            JSONArray list = new JSONArray();
            for (Object n : JSON.parseArray(body)) {
                JSONObject card = find(data, "cards", "accessNumber", (String) n);
                if (card != null) {
                    list.add(new JSONObject(Map.of("accessNumber", n, "status", card.getString("realName"))));
                }
            }
            reply(ex, 0, "success", new JSONObject(Map.of("statusList", list)));
        } else if (path.endsWith("/qryAuthStatus") || path.endsWith("/clearAuthInfo")) {
            JSONObject card = find(data, "cards", "iccid", JSON.parseObject(body).getString("iccid"));
            if (card == null) {
                reply(ex, 2001, "no such card", null);
            } else if (path.endsWith("/clearAuthInfo")) {
                card.put("realName", 0);
                reply(ex, 0, "success", null);
            } else {
                // 30005: real-named, as TelecomCMP.AuthStatus reads it; 30001: not
                reply(ex, 0, "success", new JSONObject(Map.of("status", card.getIntValue("realName") == 1 ? 30005 : 30001)));
            }
        } else {
            WebStubs.reply(ex, 404, "");
        }
    }

    private static void reply(HttpExchange ex, int code, String msg, Object body) throws IOException {
        JSONObject res = new JSONObject();
        res.put("code", code);
        res.put("msg", msg);
        res.put("data", body);
        WebStubs.reply(ex, 200, res.toJSONString());
    }

    /** The JSON data file name in stubs/. */
    static JSONObject load(String name) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(WebStubs.stubsDir(name).toPath()), "UTF-8"));
    }

    /** The entry of data's list whose key equals value; an iccid of 19 digits matches the cards it begins. */
    static JSONObject find(JSONObject data, String list, String key, String value) {
        for (Object o : data.getJSONArray(list)) {
            String v = ((JSONObject) o).getString(key);
            if (v != null && value != null && (v.equals(value) || value.length() == 19 && v.startsWith(value))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** The card's use in month (yyyyMM): "used" in the month running, else its entry in "months", else none. */
    static Object used(JSONObject card, String month, Object none) {
        if (DateTimeUtil.longtime().substring(0, 6).equals(month)) {
            return card.get("used");
        }
        JSONObject months = card.getJSONObject("months");
        return months != null && months.containsKey(month) ? months.get(month) : none;
    }
}
